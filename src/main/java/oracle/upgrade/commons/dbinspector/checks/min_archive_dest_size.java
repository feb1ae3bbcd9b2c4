package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.ArchiveInfo;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "mlee", fixable = false, lastModified = "02/28/19")
public class min_archive_dest_size extends Check {

  public min_archive_dest_size(ChecksEngine engine) {
    super(engine);
    // Not run per PDB, since archive destinations belong to the whole database.
    PDBCompatible = false;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    
    ArchiveInfo archiveInfo = engine.getArchiveInfo();

    logger.info(conName + " " + archiveInfo.toString());

    long min_archivelog_gen = archiveInfo.getMinArchiveGen();
    String dest_name = archiveInfo.getDestName();

    /**
     * Do not proceed if _min_archive_gen <= 0
     * as it indicates this db cannot provide
     * an accurate archivelog size.
     * This is a failsafe strategy.
     * We do not have a fixup for this, we exit.
     * 
     * We also do not proceed if no archive dest_n found.
     */
    if (min_archivelog_gen > 0 && !dest_name.isEmpty()) {

      // :minArchive is replaced as plain text. Each returned row is '#'-separated, with field 1
      // the destination and field 2 the status. A row with fewer than three fields throws.
      String checkStmt1 = engine.val("C_CHECK_ALL_ARCH_DEST_STMT")
          .replace(":minArchive", String.valueOf(min_archivelog_gen)) + ";";

      // Compares '+' plus the disk group name, ignoring case, so "+data" matches group DATA.
      // :destination is substituted inside the quotes for each row.
      String checkStmt2 = String.join("",
          "SELECT usable_file_mb ",
          "FROM sys.v$asm_diskgroup ",
          "WHERE upper(concat('+', name)) = upper(':destination');"
      );

      List<String> queryList = sql.quickSQL(conName, checkStmt1);

      StringBuilder arch_info = new StringBuilder();

      for (String row : queryList) {
        String[] cols = row.split("#");
        String destination = cols[1];
        String status = cols[2];
        long usable_space_mb;

        /**
         * We obtain the usable space of the destination.
         * If we cannot obtain it by querying the ASM instance,
         * that indicates it is not on ASM.
         */
        try {
          String result = sql.simpleQuery(conName, checkStmt2.replace(":destination", destination));
          logger.info("checkStmt2 [" + result + "]");
          // Any SQL error, or a result that is not a whole number, leads to -1, the sentinel for
          // "not on ASM".
          usable_space_mb = Long.parseLong(result);
        } catch (SQLException | NumberFormatException e) {
          /**
           * We cannot obtain the value of usable_space_mb via querying
           * the ASM disk group, *try* getting it from the file system.
           * If we cannot obtain that, we just return UNKNOWN
           */
          usable_space_mb = -1L;
          logger.info(e.getMessage(), e);
        }

        String is_asm_text;
        String usable_space_text;

        /**
         * Something went wrong whilst obtaining ASM disk usage,
         * attempt to get file system usage.
         * If that fails, we alert the user about this with
         * a usable_space_text of UNKNOWN
         * 
         * If we are able to obtain disk space usage, continue with checking.
         */
        if (usable_space_mb == -1L) {
          is_asm_text = "NO";
          // The file-system fallback also returns -1 for a blank path or an IOException, which
          // then shows as UNKNOWN.
          usable_space_mb = getUsableSpaceFromPath(archiveInfo);
          if (usable_space_mb == -1L) {
            usable_space_text = "UNKNOWN";
          } else {
            // usable_space_mb is in megabytes, so it is multiplied by c_kb twice to give bytes for
            // displayBytes.
            usable_space_text = engine.displayBytes(usable_space_mb * Constants.c_kb * Constants.c_kb);
          }
        } else {
          is_asm_text = "YES";
          usable_space_text = engine.displayBytes(usable_space_mb * Constants.c_kb * Constants.c_kb);
        }

        // min_archivelog_gen is in bytes and positive here, so a destination with unknown space
        // (-1) is always reported.
        if (usable_space_mb * Constants.c_mb < min_archivelog_gen) {

          arch_info.append("<br>")
              .append("<br> Parameter    : ").append(dest_name)
              .append("<br> Destination  : ").append(destination)
              .append("<br> Status       : ").append(status)
              .append("<br> On ASM       : ").append(is_asm_text)
              .append("<br> Usable Space : ").append(usable_space_text);
        }
      } /** end-for */

      // The result is the collected blocks, '#', then the minimum size. It is SUCCESS when every
      // destination has enough space.
      if (arch_info.length() > 0) {
          return Action.newJavaResult(arch_info.toString() + "#"
              + engine.displayBytes(min_archivelog_gen));
      }
    }
    return Action.newJavaResult("SUCCESS");
  }

  /**
   * Returns the usable space in megabytes, or -1 when the destination path is null, blank, or
   * unreadable.
   */
  private long getUsableSpaceFromPath(ArchiveInfo archiveInfo) {
    String path = archiveInfo.getDestination();

    if (path != null && !path.trim().isEmpty()) {
      try {
        return Utilities.getUsableSpace(engine.getUpgradeConfig()
            .getDbName(), path, sql, logger) / Constants.c_mb;
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
        return -1;
      }
    } else {
      return -1;
    }
  }

}
