package oracle.upgrade.autoupgrade.utils.rollback;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The job's guaranteed restore point, named from the SID and the source version: created before
 * the upgrade, dropped after it, or flashed back to when a failed upgrade is restored.
 */
public final class Grp {
    private final UpgLogger logger;
    private final int jobId;
    private final String name;
    private final ExecuteSql sql;

    /**
     * @param fromSource whether the database runs from the source home (before the upgrade, or
     *                   mounted for a restore) rather than the target home
     */
    public Grp(UpgradeConfig uc, UpgLogger logger, int jobId, boolean fromSource) {
        this.logger = logger;
        this.jobId = jobId;
        this.name = (Constants.GRP_PREFIX + uc.getSID() + uc.getSourceVersion().replace(".", "")).toUpperCase();
        this.sql = fromSource ? ExecuteSql.execFromSource(logger, uc) : ExecuteSql.execFromTarget(logger, uc);
    }

    public String getName() {
        return name;
    }

    public void createGRP(String conName) throws AutoUpgException {
        run(conName, "create restore point " + name + " guarantee flashback database;");
    }

    public void dropGRP(String conName) throws AutoUpgException {
        run(conName, "drop restore point " + name + ";");
        AutoUpgMain.jobsTable.get(jobId).getContext().put(ContextValues.grpDropped.name(), name);
    }

    public void restoreGRP(String conName) throws AutoUpgException {
        run(conName, "flashback database to restore point " + name + ";");
    }

    private void run(String conName, String statement) throws AutoUpgException {
        logger.info("Job " + jobId + ": " + statement);
        try {
            sql.quickSQL(conName, statement);
        } catch (SQLException e) {
            throw new AutoUpgException(oracle.upgrade.commons.context.Constants.ERROR1500 + "#" + e.getMessage());
        }
    }
}
