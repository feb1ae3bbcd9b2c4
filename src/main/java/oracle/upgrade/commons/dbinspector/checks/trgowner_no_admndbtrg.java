/*
 * Prechecks for database-level triggers whose owners lack the ADMINISTER DATABASE TRIGGER system
 * privilege, and offers a fixup that grants it. Both methods build PL/SQL over the same
 * DBA_TRIGGERS and DBA_SYS_PRIVS condition, so the fixup acts on the owners the check counts. The
 * check prints FAILURE while any such trigger remains, and the fixup prints FAILURE if any grant
 * fails.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "MJONES", fixable = true, lastModified = "04/04/18")
public class trgowner_no_admndbtrg extends Check {

    /**
     * Applies to every source version and runs in PDBs; a finding is only a recommendation.
     */
    public trgowner_no_admndbtrg(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = true;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.stage = Stage.PRECHECKS;
        this.severity = Check.Severity.RECOMMEND;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {

        // COUNT(OWNER) counts triggers, not owners, so three triggers of one owner give 3, and
        // only zero versus nonzero matters. An owner counts as holding the privilege only when its
        // own name appears as a GRANTEE of it in DBA_SYS_PRIVS.
        String checkCode =
                engine.assemble("DECLARE",
                        "    TRG_EXISTS     NUMBER := 0;",
                        "    TRGADM_QUERY   VARCHAR2(300) :='';",
                        "BEGIN",
                        "    TRGADM_QUERY:= 'SELECT COUNT(OWNER) TRG_EXISTS FROM SYS.DBA_TRIGGERS ",
                        "                    WHERE TRIM(BASE_OBJECT_TYPE)=''DATABASE'' AND ",
                        "                    OWNER NOT IN (SELECT GRANTEE FROM SYS.DBA_SYS_PRIVS ",
                        "                    WHERE PRIVILEGE=''ADMINISTER DATABASE TRIGGER'')';",
                        "    EXECUTE IMMEDIATE TRGADM_QUERY INTO TRG_EXISTS; ",
                        "    IF TRG_EXISTS = 0 THEN",
                        "       DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                        "    ELSE",
                        "       DBMS_OUTPUT.PUT_LINE('FAILURE');",
                        "    END IF;",
                        "END;",
                        "/");
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName,  boolean run) throws Exception {
        // Each owner's grant runs in its own nested block, so a failed GRANT only increments
        // error_cnt and the loop goes on; for example, two owners with one failing grant print
        // FAILURE.
        String fixCode =
                engine.assemble("DECLARE",
                        "    error_cnt NUMBER :=0;",
                        "    CURSOR c_grant IS",
                        "        SELECT distinct OWNER as grant_to_owner",
                        "        FROM SYS.DBA_TRIGGERS",
                        "        WHERE TRIM(BASE_OBJECT_TYPE)='DATABASE'",
                        "          AND OWNER NOT IN  (SELECT GRANTEE FROM SYS.DBA_SYS_PRIVS WHERE PRIVILEGE='ADMINISTER DATABASE TRIGGER');",
                        "BEGIN",
                        "    FOR owng IN c_grant LOOP",
                        " \tBEGIN",
                        " \t  EXECUTE IMMEDIATE 'GRANT ADMINISTER DATABASE TRIGGER TO '|| owng.grant_to_owner;",
                        " \t  EXCEPTION WHEN OTHERS THEN",
                        " \t\terror_cnt:= error_cnt + 1;",
                        " \tEND;",
                        "    END LOOP;",
                        "",
                        "    IF (error_cnt=0) THEN",
                        "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                        "    ELSE",
                        "        DBMS_OUTPUT.PUT_LINE('FAILURE');",
                        "    END IF;",
                        " END trgowner_no_admndbtrg_fixup;",
                        "/");
        // run does not change the result; the same block is returned either way.
        return Action.newPlSqlAction(fixCode);
    }
}
