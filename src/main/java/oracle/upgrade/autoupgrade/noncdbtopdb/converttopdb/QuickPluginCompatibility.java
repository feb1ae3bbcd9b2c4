package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.sql.SQLException;
import java.util.List;
import java.util.function.BiPredicate;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Quick check, before the non-CDB is touched, that the target CDB can take it: the target CDB is
 * up, is a CDB and has no PDB of the target PDB name yet. As a precheck it describes the non-CDB
 * as it runs and reports the plug-in violations.
 */
public class QuickPluginCompatibility extends CheckPluginCompatibility {

    public QuickPluginCompatibility(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    public QuickPluginCompatibility(NonCDBToPDBProperties nonCDBToPDBProperties,
                                    BiPredicate<PluginViolation, UpgradeConfig> compatibilityPredicate) {
        super(nonCDBToPDBProperties, compatibilityPredicate);
    }

    @Override
    public void action() throws AutoUpgException {
        final String targetCdb = upgcfg.getTargetCdb();
        final String targetPdbName = getNonCDBToPDBProperties().getTargetPdbName();
        final String sid = upgcfg.getSID();
        updateMessageAndDetails(getMessage(), lang.txt("QUICK_PLUG_IN", targetCdb));
        upgLogger.info(lang.entxt("QUICK_PLUG_IN", targetCdb));
        Database cdb = Database.useTargetCDB(upgLogger, upgcfg, getNonCDBToPDBProperties().getStage().name());
        if (cdb.getDbStatus() == DBStatus.CLOSED) {
            fail("TCA_M1", targetCdb, sid);
        }
        if (!"YES".equalsIgnoreCase(getExecuteSql(true).simpleQueryNoError("select CDB from sys.v$database;"))) {
            fail("TCA_M2", targetCdb, sid);
        }
        // No row for the name gives CLOSED
        if (cdb.getDbStatus(targetPdbName) != DBStatus.CLOSED) {
            fail("TCA_M3", targetCdb, targetPdbName, sid);
        }
        updateDetails(lang.txt("END_QUICK_PLUG_IN"));
        upgLogger.info(lang.entxt("END_QUICK_PLUG_IN"));
    }

    private void fail(String key, Object... args) throws AutoUpgException {
        upgLogger.error(lang.entxt(key, args), lang.txt(key, args));
        throw new AutoUpgException(Constants.ERROR3001 + "#" + lang.txt(key, args));
    }

    /**
     * Describes the non-CDB as it runs (ORA-65081 when it is not read only), then checks the
     * description against the target CDB.
     */
    @Override
    public List<PluginViolation> getReportableViolations() throws SQLException {
        PerformDescribe.describe(getExecuteSql(false), getNonCDBToPDBProperties().getXmlDescFullPath());
        return super.getReportableViolations();
    }

    @Override
    public String getMessage() {
        return lang.txt("QUICK_PLUG_IN_MSG");
    }
}
