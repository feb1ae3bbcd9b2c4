package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * A Java implementation of an AutoUpgrade Check.
 *
 */
@CheckInfo(contact = "USER_G",
    fixable = true, lastModified = "05/14/17")
public class em_present extends Check {

  /**
   * Constructor copied from Superclass, with its comments.
   * 
   * @param engine The engine running this instance of the check. The engine
   *          will encapsulate itself, which is everything needed for the check
   *          to perform.
   */
  public em_present(ChecksEngine engine) {
    super(engine);

    PDBCompatible = true; // Flag to indicate if check is PDB compatible
    fixable = true; // Set to false if there is no fix up
    minIncVersion = Constants.NONE; // Minimum 'from' version to run on
    // The bound is exclusive, so only sources below V12101 run this check.
    maxExcVersion = Version.V12101; // Max version (exclusive) - None is no
                                    // limit.
    stage = Stage.PRECHECKS; // Default stages
    severity = Severity.WARNING; // Default is a warning
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    // Counts EM registry rows whose status is neither 99 nor 8. Any such row prints the report
    // token and version joined by '#' instead of SUCCESS.
    String checkCode = engine.assemble("DECLARE",
        "rows number;",
        "BEGIN",
        "  SELECT count(1) into rows FROM sys.registry$ WHERE cid='EM'",
        "  AND status NOT IN (99,8);",
        "  IF rows = 0 THEN",
        "    -- EM not here.",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT#DB_VERSION_4_DOTS');",
        "  END IF;",
        "END;",
        "/");

    return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) 
       throws SQLException {
    // When run is false, the action carries this literal script path. When run is true, it becomes
    // a SQL*Plus '@@' call on the resolved fix-up path.
    String emremove = "<JOB_TMP_DIRECTORY>/emremove.sql";
    if (run) {
        emremove = "@@" + engine.getPathToFixUpScript("emremove.sql");
    }
    return Action.newPlSqlAction(emremove);
  }

}
