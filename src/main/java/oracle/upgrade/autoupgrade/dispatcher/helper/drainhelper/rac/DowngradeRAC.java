/*
 * Runs srvctl downgrade database -d with the database name, the source home after -o and the
 * source version after -t. It logs the command line first and then what the command printed.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Registers the cluster database back with the source home and version, after a restore.
 */
public class DowngradeRAC extends RACWork {

    public DowngradeRAC(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
    }

    @Override
    public void action() throws AutoUpgException {
        List<String> commands = Arrays.asList(homeBin + "srvctl", "downgrade", "database", dbFlag, uc.getDbName(),
                "-o", uc.getSourceHome(), "-t", uc.getSourceVersion());
        logger.info(lang.entxt("RAC_COMMAND", commands));
        // A failed command is reported as ERROR3107; the empty token and the null ignore pattern
        // are passed on as they are.
        logger.info(lang.entxt("RAC_COMMAND", process(commands, "", Constants.ERROR3107, null)));
    }
}
