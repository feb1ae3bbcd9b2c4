/*
 * Precheck that, when the engine values C_ORACLE_HIGH_VERSION_4_DOTS and DB_VERSION_4_DOTS differ,
 * lists the SERVER-namespace entries in sys.registry$ whose ids are not among the components the
 * engine reports for the container. It builds a quoted, comma-separated id list from the engine's
 * component map, runs the query and returns the matching names joined by commas, or SUCCESS when
 * the versions match or nothing is found.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact = "upgdev",
        fixable = false,
        lastModified = "02/20/19")
public class upg_by_std_upgrd extends Check {

    public upg_by_std_upgrd(ChecksEngine pEngine) {
        super(pEngine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        stage = Stage.PRECHECKS;
        severity = Severity.INFO;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // Equal versions end the check at once with SUCCESS, so no query runs.
        if (engine.val("C_ORACLE_HIGH_VERSION_4_DOTS").equals(engine.val("DB_VERSION_4_DOTS"))) {
            return Action.newJavaResult("SUCCESS");
        }
        
        Map<String, Component> mapComps = engine.getComponents(conName);
        StringBuilder myComponentList = new StringBuilder();
        StringBuilder notMyComponentsList = new StringBuilder();

        // MISC and empty keys never enter the exclusion list; keys CATALOG and MISC give
        // 'CATALOG', before the trailing comma is cut.
        for (String comp : mapComps.keySet()) {
            if (comp.equals("MISC")) {
                continue;
            }

            if (comp.length() == 0) {
                continue;
            }

            myComponentList.append("'").append(comp).append("'").append(",");
        }

        String query = "SELECT cname FROM sys.registry$ WHERE namespace='SERVER'";
        
        // With no ids the NOT IN clause is left off, so every SERVER entry is returned; otherwise
        // the trailing comma is dropped first.
        if (myComponentList.length() > 0) {
            myComponentList.deleteCharAt(myComponentList.length() - 1);
            query += " and cid not in (" + myComponentList + ")";
        }
        
        List<String> notMyComps  = sql.quickSQL(conName, query + ";");

        for (String notMyComp : notMyComps) {
            notMyComponentsList.append(notMyComp).append(", ");
        }

        if (notMyComponentsList.length() > 0) {
            // Deleting the character two from the end removes the final comma and keeps the space,
            // so names A and B give "A, B ".
            notMyComponentsList.deleteCharAt(notMyComponentsList.length() - 2);
            return Action.newJavaResult(notMyComponentsList.toString());
        }
        return Action.newJavaResult("SUCCESS");
    }
}
