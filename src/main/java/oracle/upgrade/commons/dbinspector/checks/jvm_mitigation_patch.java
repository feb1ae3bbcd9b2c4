/*
 * Looks for an enabled SYS trigger named DBMS_JAVA_DEV_TRG, skipping the check when JAVAVM is
 * absent from dba_registry, and offers a corrective block that calls SYS.DBMS_JAVA_DEV.ENABLE.
 * checkCode runs the registry count first and builds the trigger-counting PL/SQL only when Java
 * may be installed.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "bjones", fixable = true, lastModified = "08/29/18")
public class jvm_mitigation_patch extends Check {

  public jvm_mitigation_patch(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = true;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  }

  public Action checkCode(String oh, String conName) throws SQLException {

    String query = "SELECT count(COMP_ID) FROM SYS.DBA_REGISTRY WHERE COMP_ID in ('JAVAVM');";

    List<String> comps = sql.quickSQL(conName, query);
    // Java counts as absent only when the count row exists and reads exactly 0. An empty result
    // does not pass; it falls through to the trigger check.
    boolean javaIsNotPresent = !comps.isEmpty() && comps.get(0).equals("0");

    if (javaIsNotPresent) {
      return Action.newJavaResult("SUCCESS");
    }

    // Any enabled matching trigger makes the block print the two tokens joined by '#' instead of
    // SUCCESS.
    return Action.newPlSqlAction(
        engine.assemble(
            "DECLARE",
            "ROWS NUMBER;",
            "BEGIN",
            "  select COUNT(1) INTO ROWS from sys.dba_triggers",
            "  where trigger_name='DBMS_JAVA_DEV_TRG' and owner='SYS'",
            "  and status='ENABLED';",
            "  ",
            "   IF ROWS = 0 THEN",
            "     DBMS_OUTPUT.PUT_LINE('SUCCESS');",
            "   ELSE",
            "     -- Java development is not allowed",
            "     DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS#C_ORACLE_VERSION_REPORT');",
            "   END IF;",
            "END;",
            "/"));
  }

  /**
   * Returns the enabling block whatever the run flag holds; the flag is not consulted here.
   */
  public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {

    return Action.newPlSqlAction(
        engine.assemble(
            "declare",
            "BEGIN",
            "    SYS.DBMS_JAVA_DEV.ENABLE;",
            "END;",
            "/"));
  }
}
