package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * A Java implementation of an AutoUpgrade Check.
 *
 */
@CheckInfo(contact = "user_e",
    fixable = false, lastModified = "12/11/19")
public class duplicate_db_hashes extends Check {

  /**
   * Constructor copied from Superclass, with its comments.
   * 
   * @param engine The engine running this instance of the check. The engine will encapsulate itself,
   *        which is everything needed for the check to perform.
   */
  public duplicate_db_hashes(ChecksEngine engine) {
    super(engine);
    PDBCompatible = false; // Check can only be run in the root.
    fixable = false; // Set to false if there is no fix up
    minIncVersion = Version.V12101; // Minimum 'from' version to run on
    maxExcVersion = Constants.NONE; // Max version (exclusive) - None is no upper bound
    introducedInRelease = Version.V122; // Set to version that check was introduced
    stage = Stage.PRECHECKS; // Default stages
    severity = Severity.ERROR; // error
    runScope = RunScope.AUTOUPGRADE; // Which scope of run will the check execute.
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {

    // Only deploy options other than normal compare against the target CDB.
    if (uc.getDeployOption() == DeployOption.normal) {
      return Action.newJavaResult("SUCCESS");
    }

    if (engine.ignoreTargetCdbUnavailable()) {
      return Action.newJavaResult("SUCCESS");
    }

    ExecuteSql sqlTarget = ExecuteSql.execFromTargetCDB(logger, uc);
    String dbname;

    // Names longer than 8 characters are cut to their first 8 before matching v$containers, e.g.
    // 'SALESPROD01' becomes 'SALESPRO'.
    if (conName.length() > 8) {
      dbname = conName.substring(0, 8);
    } else {
      dbname = conName;
    }

    // '#' joins dbid and guid so each row splits into exactly two parts. The source query matches
    // the name without regard to case.
    String sourceQuery =
      String.format("select dbid||'%s'||guid from v$containers where upper(name)=upper('%s');", "#", dbname);
    String targetQuery = String.format("select dbid||'%s'||guid from v$containers;", "#");
    String[] parts;
    List<String> source = sql.quickSQL(conName, sourceQuery);
    // With no source row, a warning is logged and the check passes instead of failing.
    if (source.isEmpty()) {
      logger.warn(lang.entxt("DUPLICATE_DB_HASHES_CHECK", conName),
                            lang.txt("DUPLICATE_DB_HASHES_CHECK", conName));
      return Action.newJavaResult("SUCCESS");
    }
    parts = source.get(0).split("#");
    String sDBID = parts[0];
    String sGUID = parts[1];
    String dbid;
    String guid;
    List<String> target = sqlTarget.quickSQL("CDB$ROOT", targetQuery);
    if (target.isEmpty()) {
      return Action.newJavaResult("SUCCESS");
    }
    for (String row : target) {
      parts = row.split("#");
      dbid = parts[0];
      guid = parts[1];
      // A match on either dbid or guid alone counts as a clash. The result names the container and
      // the target CDB.
      if (sDBID.equals(dbid) || sGUID.equals(guid)) {
        return Action.newJavaResult(conName + "#" + uc.getTargetCdb());
      }
    }

    return Action.newJavaResult("SUCCESS");
  }
}
