/*
 * Warns when unified audit records are still held in operating-system spillover files, and offers
 * a fixup that loads them into the database audit trail through
 * DBMS_AUDIT_MGMT.LOAD_UNIFIED_AUDIT_FILES. Both methods return inline PL/SQL for the engine; the
 * check prints FAILURE when records remain, otherwise SUCCESS.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "jdoe", fixable = true, lastModified = "11/14/2018")
public class uniaud_records_in_file extends Check {

    public uniaud_records_in_file(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = true;
        this.minIncVersion = Version.V12201;
        this.maxExcVersion = Constants.NONE;
        this.introducedInRelease = Version.V192;
        this.stage = Stage.PRECHECKS;
        this.severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // db_version holds the first four characters of the CATPROC version and is compared as a
        // string, so '12.2' and '19.0' pass while '12.1' does not. A missing CATPROC row raises
        // NO_DATA_FOUND, which is caught at the end as SUCCESS. The early return after FAILURE
        // stops the final SUCCESS line from also printing.
        String checkCode =
                engine.assemble("DECLARE",
                        "  aud_recs     NUMBER := 0;",
                        "  db_version   VARCHAR2(5);",
                        "",
                        "BEGIN",
                        "",
                        "  -- Get the current db version",
                        "  SELECT SUBSTR(version,1,4) INTO db_version FROM sys.registry$",
                        "  WHERE cid = 'CATPROC';",
                        "",
                        "  -- GV$UNIFIED_AUDIT_TRAIL gets us the number of unified audit records",
                        "  -- present in the OS spillover audit files starting RDBMS 12.2 release.",
                        "  -- Thus, this check should be restricted to db version >= 12.2.",
                        "  -- For other db versions < 12.2, we can recommend it through documentation.",
                        "  IF db_version >= ('12.2') THEN",
                        "",
                        "    -- Get the number of unified audit records present in OS Spillover",
                        "    -- audit files (.bin format)",
                        "    SELECT count(*) into aud_recs from gv$unified_audit_trail;",
                        "",
                        "    IF (aud_recs > 0) THEN -- records not yet loaded to DB audit table",
                        "      DBMS_OUTPUT.PUT_LINE('FAILURE');",
                        "      return;",
                        "    END IF;",
                        "  END IF;",
                        "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                        "EXCEPTION",
                        "  WHEN NO_DATA_FOUND THEN DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                        "END;",
                        "/");
        // Errors other than NO_DATA_FOUND are not handled inside the block and propagate out of
        // it.
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        // run does not change the result; the same block, which prints nothing, is returned either
        // way.
        String fixCode =
                engine.assemble("BEGIN",
                        "  SYS.DBMS_AUDIT_MGMT.LOAD_UNIFIED_AUDIT_FILES;",
                        "END;",
                        "/");
        return Action.newPlSqlAction(fixCode);
    }
}
