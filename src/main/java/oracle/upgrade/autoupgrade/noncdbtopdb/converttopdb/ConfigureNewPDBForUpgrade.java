/*
 * Reads the target PDB's status in the target CDB and opens it in upgrade mode. A PDB already in
 * OPEN_MIGRATE is left as it is, an OPEN one is closed immediate first, and any other status goes
 * straight to open upgrade. A SQLException is logged with its error code and rethrown as an
 * AutoUpgException holding ERROR3000. executeStep only calls action, so run as a drain step it
 * behaves the same.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.pojos.DBStatus;

/**
 * noncdb20: opens the new PDB of the target CDB in upgrade mode, for the DBUPGRADE stage.
 */
public class ConfigureNewPDBForUpgrade extends AbstractNonCDBToPDB implements DrainStep {

    public ConfigureNewPDBForUpgrade(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    @Override
    public void action() throws AutoUpgException {
        final String targetPdbName = getNonCDBToPDBProperties().getTargetPdbName();
        updateMessageAndDetails(getMessage(), lang.txt("CONFIGURE_PDB", targetPdbName, upgcfg.getTargetCdb()));
        upgLogger.info(lang.entxt("CONFIGURE_PDB", targetPdbName, upgcfg.getTargetCdb()));
        DBStatus pdbStatus = Database.useTargetCDB(upgLogger, upgcfg, getNonCDBToPDBProperties().getStage().name())
                .getDbStatus(targetPdbName);
        // A rerun after the PDB reached upgrade mode ends here, skipping the SQL and the closing
        // details and log.
        if (pdbStatus == DBStatus.OPEN_MIGRATE) {
            upgLogger.info(lang.entxt("CONFIGURE_PDB_DONE", targetPdbName, pdbStatus.getColumnVal()));
            return;
        }
        try {
            // An open PDB has to be closed before it can be opened in upgrade mode; a PDB in any
            // other state goes straight to the open upgrade below.
            if (pdbStatus == DBStatus.OPEN) {
                // The name is in double quotes, so Oracle matches it with its exact case: pdb1
                // refers to a PDB named pdb1, not PDB1.
                getExecuteSql(true).quickSQL(null, "alter pluggable database \"" + targetPdbName + "\" close immediate;");
            }
            getExecuteSql(true).quickSQL(null, "alter pluggable database \"" + targetPdbName + "\" open upgrade;");
        } catch (SQLException e) {
            upgLogger.error(lang.entxt("DATABASE_ERROR", e.getErrorCode()), e);
            throw new AutoUpgException(Constants.ERROR3000 + "#" + e.getMessage());
        }
        updateDetails(lang.txt("END_CONFIGURE_PDB"));
        upgLogger.info(lang.entxt("END_CONFIGURE_PDB"));
    }

    @Override
    public void executeStep() throws AutoUpgException {
        action();
    }

    @Override
    public String getMessage() {
        return lang.txt("CONFIGURE_PDB_MSG");
    }
}
