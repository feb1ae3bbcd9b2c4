package oracle.upgrade.autoupgrade.utils.schema;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * A job's database as one of its homes runs it: its status, and its startup and shutdown, through
 * the home's sqlplus.
 */
public final class Database {
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final String stage;
    private final String name;
    private final ExecuteSql sql;

    private Database(UpgLogger logger, UpgradeConfig uc, String stage, String name, ExecuteSql sql) {
        this.logger = logger;
        this.uc = uc;
        this.stage = stage;
        this.name = name;
        this.sql = sql;
    }

    public static Database useSource(UpgLogger logger, UpgradeConfig uc, String stage) {
        return new Database(logger, uc, stage, uc.getSID() + "@" + uc.getSourceHome(), ExecuteSql.execFromSource(logger, uc));
    }

    public static Database useTarget(UpgLogger logger, UpgradeConfig uc, String stage) {
        return new Database(logger, uc, stage, uc.getSID() + "@" + uc.getTargetHome(), ExecuteSql.execFromTarget(logger, uc));
    }

    /**
     * The CDB that target_cdb names, from the target home.
     */
    public static Database useTargetCDB(UpgLogger logger, UpgradeConfig uc, String stage) {
        return new Database(logger, uc, stage, uc.getTargetCdb() + "@" + uc.getTargetHome(), ExecuteSql.execFromTargetCDB(logger, uc));
    }

    /**
     * @return the instance's status; CLOSED when it cannot be reached
     */
    public DBStatus getDbStatus() {
        String status = sql.simpleQueryNoError("SELECT STATUS FROM SYS.V$INSTANCE;");
        return status == null ? DBStatus.CLOSED : DBStatus.getStatus(status);
    }

    /**
     * @return the status of a PDB of this CDB: OPEN when read write, OPEN_MIGRATE in upgrade mode,
     * MOUNTED when closed
     */
    public DBStatus getDbStatus(String pdbName) throws AutoUpgException {
        try {
            String mode = sql.simpleQuery(null, "select open_mode from sys.v$pdbs where upper(name) = upper('"
                    + pdbName + "');");
            if (mode == null) {
                return DBStatus.CLOSED;
            }
            mode = mode.toUpperCase();
            return mode.contains("MIGRATE") ? DBStatus.OPEN_MIGRATE
                    : mode.startsWith("READ") || mode.equals("OPEN") ? DBStatus.OPEN : DBStatus.MOUNTED;
        } catch (SQLException e) {
            throw new AutoUpgException(Constants.ERROR3000 + "#" + e.getMessage());
        }
    }

    public void shutDownDatabase() throws AutoUpgException {
        run("shutdown immediate");
    }

    /**
     * @return 0 when the database was mounted with the pfile, else 1
     */
    public int dbStartupMount(String pfile) {
        return runQuiet("startup mount pfile='" + pfile + "'");
    }

    /**
     * Opens the database with the pfile, restarting it when it runs.
     *
     * @return 0 when the database was opened with the pfile, else 1
     */
    public int dbOpenNormal(String pfile) {
        return runQuiet("startup force pfile='" + pfile + "'");
    }

    /**
     * Starts the database in upgrade mode with the pfile.
     */
    public void startupUpgrade(String pfile) throws AutoUpgException {
        run("startup upgrade pfile='" + pfile + "'");
    }

    /**
     * Shuts the database down, if it runs, and opens it: in POSTUPGRADE with its spfile, which
     * the stage created, else with the job's pfile of the stage: the before upgrade pfile up to
     * the drain, the after upgrade one later.
     */
    public void restartDB(Stage restartStage) throws AutoUpgException {
        PFileScope scope = restartStage.getVal() > Stage.DRAIN.getVal() ? PFileScope.AFTER_UPGRADE : PFileScope.BEFORE_UPGRADE;
        if (getDbStatus() != DBStatus.CLOSED) {
            shutDownDatabase();
        }
        run(restartStage == Stage.POSTUPGRADE ? "startup" : "startup pfile='" + uc.path(Directories.TEMP_DIR.name())
                + Constants.FILE_SEP + scope.getFileName(uc.getSID()) + "'");
    }

    private void run(String statement) throws AutoUpgException {
        logger.info(stage + ": " + statement + " on " + name);
        try {
            sql.quickSQL(null, statement + ";");
        } catch (SQLException e) {
            throw new AutoUpgException(Constants.ERROR1500 + "#" + name + ": " + e.getMessage());
        }
    }

    private int runQuiet(String statement) {
        try {
            run(statement);
            return 0;
        } catch (AutoUpgException e) {
            logger.error(e.getMessage(), e);
            return 1;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
