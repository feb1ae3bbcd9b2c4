/*
 * Takes a RAC database out of cluster control on the source side. It stops the database with
 * srvctl, disables it, and strips the spfile parameter from the during-upgrade temporary pfile. It
 * then restarts the database on the current node through the Database helper. These steps run in
 * that order inside action(), and a failure in any one stops the rest.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class ShutdownDisableStartRAC extends RACWork {
  private final DispatcherHelper dispatcherHelper;

  public ShutdownDisableStartRAC(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
      super(dispatcherHelper, selectDB);
      this.dispatcherHelper = dispatcherHelper;
  }

  @Override
  public void action() throws AutoUpgException {
    // homeBin is joined without a separator, so it must already end with one.
    String command = homeBin + "srvctl";
    stopRac(command);
    disableRac(command);
    try {
      removeSpfileParameter();
    } catch (Exception e) {
      // Any failure while editing the pfile is reported as ERROR3004, and the original cause is
      // dropped.
      throw new AutoUpgException("ERROR3004#");
    }
    startCurrentNode();
  }

  private void stopRac(String command) throws AutoUpgException {
    // Output saying the database was already stopped is matched in any letter case, so a repeated
    // stop is not treated as an error.
    var pattern = Pattern.compile(".*was\\salready\\sstopped.*", Pattern.CASE_INSENSITIVE);

    logger.info(lang.entxt("START"));
    List<String> commands = new ArrayList<>(Arrays.asList(command, "stop",
            "database", dbFlag, dispatcherHelper.getUc().getDbName()));
    logger.info(lang.entxt("RAC_COMMAND", commands));
    logger.info(lang.entxt("RAC_COMMAND", process(commands, "", Constants.ERROR3102 + "#", pattern)));
    logger.info(lang.entxt("STOP"));
  }

  private void disableRac(String command) throws AutoUpgException {
    // In the same way, a database that is already disabled does not fail this step.
    var pattern = Pattern.compile(".*is\\salready\\sdisabled.*", Pattern.CASE_INSENSITIVE);

    List<String> commands = new ArrayList<>(Arrays.asList(command, "disable", "database", dbFlag, dispatcherHelper.getUc().getDbName()));
    logger.info(lang.entxt("RAC_COMMAND", commands));
    logger.info(lang.entxt("RAC_COMMAND", process(commands, "", Constants.ERROR3103 + "#", pattern)));

  }

  private void startCurrentNode() throws AutoUpgException {
    try {
      logger.info(lang.entxt("START"));
      logger.info(lang.entxt("RAC_COMMAND", "restart"));
      // Restarts with the PREUPGRADE stage; errors are logged and rethrown unchanged.
      dispatcherHelper.getDb().restartDB(Stage.PREUPGRADE);
      logger.info(lang.entxt("STOP"));
    } catch (AutoUpgException exc) {
      logger.error(lang.entxt("RAC_COMMAND_ERROR", exc.getMessage()), exc);
      throw exc;
    }
  }

  private void removeSpfileParameter() throws Exception {
    // The path is TEMP_DIR, a separator, the during-upgrade prefix, the SID and ".ora".
    File duringUpgradePfile = new File(
            dispatcherHelper.getUc().path(Directories.TEMP_DIR.name()) + Constants.FILE_SEP + PFileScope.DURING_UPGRADE.getFileNamePrefix() + dispatcherHelper.getUc().getSID() + ".ora"
    );
    logger.info(lang.entxt("RAC_COMMAND", "removing spfile parameter from temporary pfiles"));
    PFileManager pfm = PFileManager.newInstanceWithoutInstanceName(duringUpgradePfile, logger);
    pfm.removeParameter("spfile");
  }

}
