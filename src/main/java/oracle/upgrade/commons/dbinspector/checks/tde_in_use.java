/*
 * Prechecks whether Transparent Data Encryption is in use by building a PL/SQL block for the
 * engine to run, and warns rather than fails when it is. The block prints SUCCESS when it counts
 * no encrypted data, otherwise a line that names the guide section on configuring encryption.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "asmith", fixable = false, lastModified = "07/24/18")
public class tde_in_use extends Check {

    /**
     * Runs in PDBs too, has no fixup, and only raises a warning.
     */
    public tde_in_use(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        // [11.2.0.4 , ...[
        this.minIncVersion = Version.V11204;
        this.maxExcVersion = Constants.NONE;
        this.introducedInRelease = Version.V19;
        this.stage = Stage.PRECHECKS;
        this.severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // enc_cnt adds three counts: tablespaces whose ENCRYPTED value is YES in any case, rows of
        // DBA_ENCRYPTED_COLUMNS, and ENC$ rows for the two listed owner numbers; for example 1
        // tablespace, 0 columns and 2 rows give 3. The query runs in its own block that swallows
        // every error, so a missing view or denied access leaves enc_cnt at 0 and the check
        // reports SUCCESS.
        String checkCode =
                engine.assemble(
                        "DECLARE",
                        "  enc_cnt   NUMBER := 0;",
                        "  doc_name  VARCHAR2(200) := ''; -- holds the name of the doc that points to",
                        "                                 -- the section on configuring TDE.",
                        "BEGIN",
                        "  BEGIN",
                        "    EXECUTE IMMEDIATE",
                        "    'SELECT (T1.A + T2.B + T3.C)",
                        "    FROM   (SELECT count(*) A",
                        "            FROM SYS.DBA_TABLESPACES",
                        "            WHERE UPPER(ENCRYPTED) = ''YES'') T1,",
                        "           (SELECT count(*) B",
                        "            FROM SYS.DBA_ENCRYPTED_COLUMNS) T2,",
                        "           (SELECT count(*) C",
                        "           FROM SYS.ENC$ WHERE OWNER# IN (100,101)) T3' INTO enc_cnt;",
                        "  EXCEPTION",
                        "    WHEN OTHERS THEN NULL;",
                        "  END;",
                        "  ",
                        "  IF (enc_cnt = 0) THEN",
                        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                        "  ELSE",
                        "    doc_name := 'DB_VERSION_1_DOT';",
                        "    IF ('DB_VERSION_1_DOT' = '11.2') THEN",
                        "      doc_name := doc_name ||",
                        "        ' Oracle Database Advanced Security Administrator''s Guide,' ||",
                        "        ' Section 8: Securing Stored Data Using Transparent Data Encryption';",
                        "    ELSE",
                        "      doc_name := doc_name || ' Oracle Database Advanced Security Guide,' ||",
                        "        ' Section 3: Configuring Transparent Data Encryption';",
                        "    END IF;",
                        "    DBMS_OUTPUT.PUT_LINE(doc_name);",
                        "  END IF;",
                        "END;",
                        "/");
        // doc_name starts as NULL, because Oracle treats '' as NULL. The printed line is therefore
        // the token DB_VERSION_1_DOT followed by a guide title, and the 11.2 title is chosen only
        // when that token equals '11.2'.
        return Action.newPlSqlAction(checkCode);
    }
}
