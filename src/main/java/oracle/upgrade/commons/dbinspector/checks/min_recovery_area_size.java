/*
 * Verifies that the fast recovery area is large enough for upgrade when the database runs in
 * ARCHIVELOG mode, and can raise db_recovery_file_dest_size in the pfiles. checkCode reads
 * RecoveryInfo and the log and flashback state from the engine, then returns SUCCESS or a
 * '#'-separated report. fixUpCode rereads the same RecoveryInfo and compares free disk space with
 * the growth needed. It then writes a new size into the pfile for both the during-upgrade and
 * after-upgrade scopes.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.RecoveryInfo;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "mlee", fixable = true, lastModified = "02/28/19")
public class min_recovery_area_size extends Check {

  /**
   * Supplies the localized messages that are logged and thrown when disk space runs short.
   */
  private final Language lang = Language.getInstance();

  public min_recovery_area_size(ChecksEngine engine) {
    super(engine);
    PDBCompatible = false;
    fixable = true;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  }

  @Override
  public Action checkCode(String oh, String conName) throws Exception {
    RecoveryInfo ri = engine.getRecoveryInfo();

    /*
     * Do not proceed if db_recovery_file_dest is not set.
     */
    if (!ri.get_db_fra_set()) {
      return Action.newJavaResult("SUCCESS");
    }

    /*
     * Do not proceed if the DB in noarchivelog mode.
     */
    String db_log_mode = engine.db_log_mode();

    if (db_log_mode.equalsIgnoreCase("ARCHIVELOG")) {

      String db_recovery_modes = "archivelog mode";
      String db_recovery_logs;

      if (ri.get_is_archivelog_in_fra()) {
        db_recovery_logs = "archived logs";
      } else {
        db_recovery_logs = "";
      }

      /*
       * Modify recovery logging message if flashback is on.
       */
      if (!engine.db_flashback_on()
          .equalsIgnoreCase("0")) {

        // Reached when db_flashback_on returns anything other than "0", compared
        // case-insensitively. The wording then names flashback logs even when the archived logs
        // are kept elsewhere.
        db_recovery_modes = "archivelog and flashback";

        if (ri.get_is_archivelog_in_fra()) {
          db_recovery_logs = "archived and flashback logs";
        } else {
          db_recovery_logs = "flashback logs";
        }
      }

      String pFileParamValue =
          engine.getParamFromPFile("db_recovery_file_dest_size", PFileScope.DURING_UPGRADE);
      boolean paramInpFile = (pFileParamValue != null);

      // The (long) cast drops any fractional megabyte, so a converted 10240.7 becomes "10240M".
      // This string is the threshold an existing pfile value is compared against.
      String newSizeMB =
          (long) engine.convertUnits(ChecksEngine.Unit.Bytes, ri.getMinFraSize(), ChecksEngine.Unit.MB) + "M";

      /**
       * No need to fail if parameter already exists in pFile AND
       * the value is greater than the recommended size
       */
      if (paramInpFile
          && engine.convertToBytes(pFileParamValue) >= engine.convertToBytes(newSizeMB)) {
        return Action.newJavaResult("SUCCESS");
      }

      /**
       * DO not fail if no additional fra size is needed and the
       * minimal fra size fits within the current limit
       */
      if (ri.getAdditionalSize() <= 0 && ri.getMinFraSize() <= ri.getLimit()) {
        // Both conditions must hold. For example, a 6 GB minimum against an 8 GB limit still fails
        // when getAdditionalSize reports 1 GB.
        return Action.newJavaResult("SUCCESS");
      } else {
        // Seven fields, each ending in '#': modes, log kinds (which may be empty), area name, then
        // limit, used, available and minimum size as display strings.
        return Action.newJavaResult(db_recovery_modes + "#"
            + db_recovery_logs + "#"
            + ri.getName() + "#"
            + engine.displayBytes(ri.getLimit()) + "#"
            + engine.displayBytes(ri.getUsed()) + "#"
            + engine.displayBytes(ri.getAvail()) + "#"
            + engine.displayBytes(ri.getMinFraSize()) + "#");
      }
    } else {
      return Action.newJavaResult("SUCCESS");
    }
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
    if (run) {
      RecoveryInfo ri = engine.getRecoveryInfo();

      Long usableSpace =
          Utilities.getUsableSpace(engine.getUpgradeConfig()
              .getDbName(), ri.getName(), sql, logger);

      // This is the growth the disk must absorb. With a 10 GB minimum and 6 GB used, 4 GB must be
      // free at the area's path; if only 3 GB is usable, both message variants are logged and an
      // IOException is thrown.
      Long new_spacelimit = ri.getMinFraSize() - ri.getUsed();
      if (usableSpace < new_spacelimit) {
        logger.error(
            lang.entxt("MIN_RECOVERY_SIZE_UNAVAILABLE", new_spacelimit,
                ri.getName(),
                usableSpace),
            lang.txt("MIN_RECOVERY_SIZE_UNAVAILABLE", new_spacelimit,
                ri.getName(),
                usableSpace));
        throw new IOException(lang.entxt("MIN_RECOVERY_SIZE_UNAVAILABLE", new_spacelimit,
            ri.getName(),
            usableSpace));
      }

      // A limit of 8 GB plus 3 GB additional gives 11 GB,
      // which beats a 10 GB minimum.
      long newLimitBytes = Math.max(ri.getMinFraSize(), ri.getLimit() + ri.getAdditionalSize());
      String newSizeMB = (long) engine.convertUnits(ChecksEngine.Unit.Bytes, newLimitBytes, ChecksEngine.Unit.MB) + "M";

      engine.fixUpPfile("db_recovery_file_dest_size",
              newSizeMB,
              PFileOperation.UPDATE_OR_ADD,
              PFileScope.DURING_UPGRADE);
      
      // The same value also goes to the after-upgrade pfile scope, not only to the one used during
      // upgrade.
      engine.fixUpPfile("db_recovery_file_dest_size",
              newSizeMB,
              PFileOperation.UPDATE_OR_ADD,
              PFileScope.AFTER_UPGRADE);
    }
    // Also reached when run is false, returning the same Java action with no pfile change.
    return Action.newJavaFix();
  }
}
