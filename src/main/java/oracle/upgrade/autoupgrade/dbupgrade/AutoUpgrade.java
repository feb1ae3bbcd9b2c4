/*
 * Runs the DBUPGRADE stage of a job in one pass. It starts the database in upgrade mode unless it
 * is already there, hands the upgrade itself to DbUpgThreads, runs utlrp in each container when
 * run_utlrp is on, and restarts the database. The stage's StageDBUpgradeProgress from
 * ManageProgress is shared: DbUpgThreads fills it with phase percentages, and this class marks
 * each container's compile at 100. With the noncdb20 deploy option only the new PDB in the running
 * CDB is touched, so the startup, the root container and the restart are skipped.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.StageDBUpgradeProgress;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.autoupgrade.utils.threads.CheckThreads;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The DBUPGRADE stage: starts the database in upgrade mode from the target home with the during
 * upgrade pfile, runs and follows the upgrade script, compiles the invalid objects when run_utlrp
 * is on, and restarts the database with the after upgrade pfile.
 */
public class AutoUpgrade extends BackBone {
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public AutoUpgrade(UpgradeConfig uc, UpgLogger logger, int jobId) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    public void upgrade() throws AutoUpgException {
        Database db = Database.useTarget(logger, uc, Stage.DBUPGRADE.name());
        // The during upgrade pfile sits in the job's temp folder and serves both the upgrade mode
        // startup and a normal open before utlrp.
        String duringPfile = uc.path(Directories.TEMP_DIR.name()) + File.separator
                + PFileScope.DURING_UPGRADE.getFileName(uc.getSID());
        // noncdb20: the new PDB, opened in upgrade mode in the drain, is upgraded in the running CDB
        boolean pdbOnly = uc.getDeployOption() == DeployOption.noncdb20;
        // A database already in OPEN_MIGRATE is not started again, so a run that finds it in
        // upgrade mode goes straight to the script.
        if (!pdbOnly && db.getDbStatus() != DBStatus.OPEN_MIGRATE) {
            db.startupUpgrade(duringPfile);
        }
        StageDBUpgradeProgress progress = (StageDBUpgradeProgress) ManageProgress.getInstance()
                .getJob(uc.getSID()).getStageProgress(Stage.DBUPGRADE.name());
        updateMessage(DbUpgThreads.UPGRADE_RUNNING);
        DbUpgThreads threads = new DbUpgThreads(uc, logger, progress, uc.path(Directories.DBUPGRADE_DIR.name()));
        CheckThreads.areDbUpgradThreadsDead(threads.start(), logger);
        // checkResult reads values the two threads record, so it follows the call that is handed
        // their ids.
        threads.checkResult();

        ExecuteSql sql = ExecuteSql.execFromTarget(logger, uc);
        if (uc.isRunUtlrp()) {
            updateMessage(DbUpgThreads.COMPILE_RUNNING);
            // utlrp needs an open database. If the upgrade left it CLOSED, it is opened normally
            // with the same pfile, and a non-zero return ends the stage with ERROR1600.
            if (!pdbOnly && db.getDbStatus() == DBStatus.CLOSED && db.dbOpenNormal(duringPfile) != 0) {
                throw new AutoUpgException(Constants.ERROR1600 + "#" + db);
            }
            // A non-CDB gets one null entry, which runs utlrp with no container named and reports
            // progress under the database name. A CDB gets the root first, then its PDBs in list
            // order.
            List<String> containers = new ArrayList<>();
            if (uc.isCdb()) {
                if (!pdbOnly) {
                    containers.add("CDB$ROOT");
                }
                containers.addAll(uc.getPdbNamesList());
            } else {
                containers.add(null);
            }
            for (String con : containers) {
                try {
                    // In noncdb20 each PDB is opened from the root before its compile.
                    if (pdbOnly) {
                        sql.quickSQL(null, "alter pluggable database " + con + " open;");
                    }
                    sql.quickSQL(con, "@" + uc.getTargetHome() + File.separator + "rdbms" + File.separator + "admin"
                            + File.separator + "utlrp.sql");
                } catch (SQLException e) {
                    throw new AutoUpgException(Constants.ERROR1600 + "#" + e.getMessage());
                }
                progress.updatePDB(con == null ? uc.getDbName() : con, DbUpgThreads.COMPILE_RUNNING, "utlrp", 100, "");
            }
        }
        // The restart is skipped with noncdb20, which leaves the running CDB as it is.
        if (!pdbOnly) {
            db.restartDB(Stage.DBUPGRADE);
        }
        // Clears the UPGRADE or COMPILE message set above.
        updateMessage("");
    }
}
