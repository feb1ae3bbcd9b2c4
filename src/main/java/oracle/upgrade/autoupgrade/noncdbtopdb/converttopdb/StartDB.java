package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.DBStatus;

/**
 * noncdb2pdb: opens the upgraded non-CDB from the target home, unless it is open already.
 */
public class StartDB extends AbstractNonCDBToPDB {

    public StartDB(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    @Override
    public void action() throws AutoUpgException {
        updateMessageAndDetails(lang.txt("START_DB_MSG"), lang.txt("START_DB", upgcfg.getSID()));
        Database db = getDatabase();
        DBStatus dbStatus = db.getDbStatus();
        if (dbStatus == DBStatus.OPEN) {
            upgLogger.info(lang.entxt("ANCP_M2", db.toString(), dbStatus.getColumnVal()));
            return;
        }
        upgLogger.info(lang.entxt("START_DB", upgcfg.getSID()));
        // Shuts it down first when it is only mounted or started
        db.restartDB(getNonCDBToPDBProperties().getStage());
        upgLogger.info(lang.entxt("END_START_DB", upgcfg.getSID()));
    }
}
