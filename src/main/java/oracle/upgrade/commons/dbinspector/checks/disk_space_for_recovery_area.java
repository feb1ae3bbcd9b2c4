package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.RecoveryInfo;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * A Java implementation of an AutoUpgrade Check.
 *
 */
@CheckInfo(contact = "user_d",
    fixable = false,
    lastModified = "07/26/19")
public class disk_space_for_recovery_area extends Check {
  
  private final Language lang  = Language.getInstance();

  public disk_space_for_recovery_area(ChecksEngine engine) {
    super(engine);
    PDBCompatible = false;                  // Set if check is PDB compatible, false if it is NOT.  Hence, policy is to be PDB compatible unless there is a reason to not be
    fixable = false;                       // No fix up for this check
    minIncVersion = Constants.NONE;        // Min version for check to run
    maxExcVersion = Constants.NONE;        // Max version (exclusive) for check to run,  - None is no upper bound

    stage = Stage.PRECHECKS;                // Which stages does the check run in.
    severity = Severity.ERROR;              // Error
    runScope = RunScope.AUTOUPGRADE;
  }

  @Override
  public Action checkCode(String oh, String conName) throws Exception {
    // The check passes unless a recovery area is set and the database is in ARCHIVELOG mode.
    RecoveryInfo ri = engine.getRecoveryInfo();
    
    if (!ri.get_db_fra_set()) {
      return Action.newJavaResult("SUCCESS");
    }
    
    // Get database log mode and flashback_on
    String db_log_mode = engine.db_log_mode();
    if(!db_log_mode.equalsIgnoreCase("ARCHIVELOG")) {
      return Action.newJavaResult("SUCCESS");
    }
    
    String db_recovery_modes = "archivelog mode";
    String db_recovery_logs = "";
    
    if(ri.get_is_archivelog_in_fra()){
      db_recovery_logs = "archived logs";
    }
    
    // Any flashback value other than '0' counts as flashback on. The mode and log texts only feed
    // the message fields below.
    if(!engine.db_flashback_on().equalsIgnoreCase("0")) {
      db_recovery_modes = "archivelog and flashback";
      if(ri.get_is_archivelog_in_fra()){
        db_recovery_logs = "archived and flashback logs";
      }else{
        db_recovery_logs = "flashback logs";
      }
    }
    
    String pFileParamValue = engine.getParamFromPFile("db_recovery_file_dest_size", PFileScope.DURING_UPGRADE);

    boolean paramInpFile= pFileParamValue!=null;   
    // The minimum size is turned into whole MB with an 'M' suffix; the cast truncates, e.g. 2048.7
    // MB gives '2048M'.
    String newSizeMB = (long) engine.convertUnits(ChecksEngine.Unit.Bytes, ri.getMinFraSize(), ChecksEngine.Unit.MB) + "M";
    Boolean minRecoveryAreaSizeCheckWillSucceed = null;
    // A db_recovery_file_dest_size in the upgrade pfile at least that large settles success. If
    // the value is missing or smaller, current sizes decide: no additional size needed and the
    // minimum within the limit.
    if (paramInpFile) {
      if (engine.convertToBytes(pFileParamValue) >= engine.convertToBytes(newSizeMB)) {
        minRecoveryAreaSizeCheckWillSucceed = true;
      }
    }
    if (minRecoveryAreaSizeCheckWillSucceed == null) { // Haven't figured out yet
      if (ri.getAdditionalSize() <= 0 && ri.getMinFraSize() <= ri.getLimit()) {
        minRecoveryAreaSizeCheckWillSucceed = true;
      } else {
        minRecoveryAreaSizeCheckWillSucceed = false;
      }
    }

    long usableSpace = Utilities.getUsableSpace(engine.getUpgradeConfig().getDbName(),ri.getName(), sql, logger);
    boolean usableSpaceNotSufficient = usableSpace < ri.getMinFreespaceReqd(); 
    
    // A failure is returned only when the size test passes and usable disk space is below the
    // required free space.
    if (minRecoveryAreaSizeCheckWillSucceed) {
      // Recovery area is large enough, but there is not enough free space
      if (usableSpaceNotSufficient) {
        // Ten '#'-separated fields with a trailing '#': modes, logs, name, limit, used, available,
        // minimum size, usable space, required free space, shortfall. E.g. 10 GB required with 4
        // GB usable gives a 6 GB shortfall.
        return Action.newJavaResult(db_recovery_modes + "#" + db_recovery_logs + "#" + 
                                    ri.getName() + "#" + 
                                    engine.displayBytes(ri.getLimit()) + "#" + 
                                    engine.displayBytes(ri.getUsed()) + "#" + 
                                    engine.displayBytes(ri.getAvail()) + "#" + 
                                    engine.displayBytes(ri.getMinFraSize()) + "#" + 
                                    engine.displayBytes(usableSpace) + "#" + 
                                    engine.displayBytes(ri.getMinFreespaceReqd()) + "#" +
                                    engine.displayBytes(ri.getMinFreespaceReqd() - usableSpace) + "#");
      }
    }
    
    return Action.newJavaResult("SUCCESS");
  }

}
