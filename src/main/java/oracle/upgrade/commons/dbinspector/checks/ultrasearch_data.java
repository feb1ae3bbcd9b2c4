/*
 * Prechecks whether Ultra Search holds instance data, and offers a fixup that runs a removal
 * script. checkCode builds a PL/SQL block that counts rows in wksys.wk$instance and prints SUCCESS
 * or the C_ORACLE_VERSION_REPORT token. fixUpCode returns a script reference instead of inline
 * PL/SQL.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "tlee", fixable = true, lastModified = "08/29/18")
public class ultrasearch_data extends Check {

    /**
     * Applies only to sources below 11.2, runs in PDBs, and fails as an error.
     */
    public ultrasearch_data(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = true;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Version.V112;
        this.stage = Stage.PRECHECKS;
        this.severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // Any error from the count, including a missing table, is swallowed and leaves status at
        // 0, so an absent install and an empty table both give SUCCESS; one or more rows set
        // status to 1.
        String checkCode =
                engine.assemble("declare",
                        "  status  NUMBER := 0;",
                        "  i_count INTEGER;",
                        "BEGIN",
                        "  --",
                        "  -- Once Ultra Search instance is created, wk$instance table is populated.",
                        "  -- The logic determines if Ultra Search has data or not by looking up",
                        "  -- wk$instance table. WKSYS.WK$INSTANCE table exists when Ultra Search is",
                        "  -- installed. If it\'s not installed, WKSYS.WK$INSTANCE doesn\'t exist and the",
                        "  -- pl/sql block raises exception.",
                        "  --",
                        "  BEGIN",
                        "    EXECUTE IMMEDIATE \'SELECT COUNT(*) FROM wksys.wk$instance\'",
                        "      INTO i_count;",
                        "    -- count will be 0 when there are no rows in wksys.wk$instance",
                        "    -- Otherwise there is at least one row in",
                        "    -- and an ultra search warning should be displayed",
                        "    IF (i_count != 0) THEN",
                        "       status := 1;",
                        "    END IF;",
                        "    EXCEPTION WHEN OTHERS THEN NULL;",
                        "  END;",
                        "",
                        "  IF (status = 0) THEN",
                        "    dbms_output.put_line(\'SUCCESS\');",
                        "  ELSE",
                        "    dbms_output.put_line(\'C_ORACLE_VERSION_REPORT\');",
                        "   END IF;",
                        "END;",
                        "/");
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {

        // Without run, the result names the script under the job temporary directory token. With
        // run, it becomes '@@' followed by the engine's path to wkremov.sql, which is the SQL*Plus
        // form for running a script file.
        String script = "<JOB_TMP_DIRECTORY>/wkremov.sql";
        if (run) {
            script = "@@" + engine.getPathToFixUpScript("wkremov.sql");
        }
        return Action.newPlSqlAction(script);
    }
}
