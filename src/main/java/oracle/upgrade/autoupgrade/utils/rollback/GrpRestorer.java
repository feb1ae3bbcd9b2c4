/*
 * Rolls a database back from an upgrade by flashing the source database back to its guaranteed
 * restore point, running as a Runnable job. run() calls restoreGrp(), which checks the job's stage
 * and then works through the steps in order. It closes the target and, where needed, the source,
 * then mounts the source with the before-upgrade pfile and confirms the restore point exists. It
 * then flashes back, opens with RESETLOGS and then opens normally, fixes oratab off Windows, and
 * downgrades the RAC source when the job context marks RAC. Each failing step fills msgeng and
 * msgloc and throws, and run() turns that into FAILED in the shared work queue and a STOPPED/ERROR
 * status.
 */
package oracle.upgrade.autoupgrade.utils.rollback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsServiceRestorer;
import oracle.upgrade.autoupgrade.postupgrade.Oratab;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * GrpRestorer is a thread where the actual implementation to
 * perform a restore via guaranteed restore point is implemented.
 * The restore steps depend on the current state of the source
 * and target databases.
 *
 * The workflow is:
 *
 *  1. Shut down the target and the source databases
 *  2. Mount the source database
 *  3. Verify the GRP exists
 *  4. FLASHBACK DATABASE TO GRP
 *  5. OPEN RESETLOGS
 *  6. Open the source database and restore the oratab entry
 *  7. Downgrade the RAC source, when running on RAC
 */
public final class GrpRestorer extends BackBone implements Runnable {
    private final Language lang = Language.getInstance();
    private final Job job;
    private final UpgradeConfig uc;
    private final int jobId;
    private final UpgLogger logger;

    /**
     * Map shared with the caller, keyed by job id; updateRestoreQ overwrites this job's entry with
     * each new state, so the caller only ever sees the latest one.
     */
    private final Map<Integer, TaskState> workQueue;

    /**
     * Both are built with the GRP stage name in the constructor and are used for status checks,
     * shutdown, mount and open of the two homes.
     */
    private final Database dbSource, dbTarget;
    /**
     * msgeng is filled from entxt and msgloc from txt just before restoreGrp throws, so run() can
     * log and publish the reason; both stay null for failures that do not set them.
     */
    private String msgeng = null;
    private String msgloc = null;
    /**
     * Must match the name used when the restore point was created, since reviewGRPStatus counts
     * rows with exactly this name.
     */
    private final String grpName;
    /**
     * Before-upgrade pfile in the temp directory; mountDatabase and openDatabase both start the
     * source from it.
     */
    private final String beforeUpgPFile;

    /**
     * The constructor does:
     *
     * 1. Set job configuration as given
     * 2. Build the GRP name and the before upgrade pfile path
     * 3. Initialize database objects
     *
     * @param uc is the session configuration
     * @param jobId is the actual ID of the job
     * @param workQueue flow control to verify status
     * @param logger log status
     */
    public GrpRestorer(UpgradeConfig uc, int jobId, Map<Integer, TaskState> workQueue, UpgLogger logger) {
        // setJobId is called before getJob(), and the returned job is kept for the stage check in
        // restoreGrp.
        this.setJobId(jobId);
        this.uc = uc;
        this.job = getJob();
        this.jobId = jobId;
        this.logger = logger;

        this.workQueue = workQueue;

        this.grpName = (oracle.upgrade.autoupgrade.utils.schema.Constants.GRP_PREFIX + uc.getSID() + uc.getSourceVersion().replace(".", "")).toUpperCase();
        // For SID "orcl" this is the temp directory, a separator, the before-upgrade file prefix,
        // then "orcl.ora".
        this.beforeUpgPFile = uc.path(Directories.TEMP_DIR.name()) + File.separator + PFileScope.BEFORE_UPGRADE.getFileNamePrefix() + uc.getSID() + ".ora";

        this.dbSource = Database.useSource(logger, uc, Stage.GRP.name());
        this.dbTarget = Database.useTarget(logger, uc, Stage.GRP.name());
    }

    /**
     * The default method to start the process.
     * It will call the restoreGrp();
     */
    @Override
    public void run() {
        logger.info(lang.entxt("REST_START", jobId, uc.getDbName()), lang.txt("REST_START", jobId, uc.getDbName()));
        try {
            restoreGrp();
        } catch (AutoUpgException e) {
            // A failure that left msgloc null still marks the queue FAILED below, but the details
            // text is not updated.
            if (msgloc != null) {
                updateDetails(msgloc);
            }
            if (msgeng != null) {
                logger.error(msgeng, msgloc);
            }
            updateRestoreQ(TaskState.FAILED);
            updateOperationAndStatus(Operation.STOPPED, Status.ERROR);
        } catch (Exception e) {
            logger.info(lang.entxt("REST_UNEXPECTED_EXCEPTION", e.getMessage()), e);
            updateRestoreQ(TaskState.FAILED);
            updateOperationAndStatus(Operation.STOPPED, Status.ERROR);
        }
    }

    /**
     * This method is used to restore the database based on a job
     * taken for a database. The phases are close database, if
     * any source is open, then close. Then it will mount database,
     * discover the GRP, perform restore, open resetlogs, and finish
     *
     * @throws AutoUpgException
     */
    private void restoreGrp() throws AutoUpgException {
        logger.info(lang.entxt("REST_PREPARING", jobId));
        // Rejects jobs that are not stopped and have not reached the GRP stage, before anything
        // touches the queue or the databases.
        if (!verifyJobStatus(job)) {
            this.msgeng = lang.entxt("REST_VERIFY_ERR", jobId, "[" + uc.getDbName() + "]");
            this.msgloc = lang.txt("REST_VERIFY_ERR", jobId, "[" + uc.getDbName() + "]");
            throw new AutoUpgException(Constants.ERROR2002);
        }
        updateRestoreQ(TaskState.PREPARING);

        /**
         * Use GRPRESTORE stage for restore job
         */
        updateStage(Stage.GRPRESTORE);

        updateOperationAndStatusAndMessage(Operation.EXECUTING, Status.RUNNING, lang.txt("REST_PREPARING_MSG", jobId));
        updateDetails(lang.txt("REST_PREPARING", jobId));
        logger.info(lang.entxt("REST_DB_STATUS_MSG", jobId, uc.getDbName()));
        DBStatus dbStatusTarget = dbTarget.getDbStatus();
        logger.info(lang.entxt("REST_TARGET_STATUS", dbStatusTarget, uc.getDbName(), jobId));
        DBStatus dbStatusSource = dbSource.getDbStatus();
        logger.info(lang.entxt("REST_SOURCE_STATUS", dbStatusSource, uc.getDbName(), jobId));
        // On Windows the target is treated as closed, so phase 1 skips its shutdown and the check
        // that both databases are not open at once is not made.
        if (Constants.IS_WINDOWS) {
            dbStatusTarget = DBStatus.CLOSED;
        } else {
            logger.info(lang.entxt("REST_DB_INV_STATE_CHECK", jobId, uc.getDbName()));
            // The source and the target cannot both be up at once; when neither is CLOSED the
            // restore stops before any shutdown.
            if (dbStatusSource != DBStatus.CLOSED && dbStatusTarget != DBStatus.CLOSED) {
                this.msgeng = lang.entxt("REST_DB_INV_STATE", jobId, uc.getDbName());
                this.msgloc = lang.txt("REST_DB_INV_STATE", jobId, uc.getDbName());
                throw new AutoUpgException(Constants.ERROR2002);
            }
        }

        // Only a context value of "y", in any case, means RAC; a missing value falls back to "no".
        boolean THIS_IS_RAC = getJobContext(ContextValues.rac.name()).orElse("no").equalsIgnoreCase("y");
        // The phase total shown in messages: 7 when the RAC downgrade step runs, otherwise 6.
        int MAX_PHASES = THIS_IS_RAC ? 7 : 6;

        updateRestoreQ(TaskState.IN_PROGRESS);
        updateMessageAndDetails(lang.txt("REST_PHASE_MSG", 1), lang.txt("REST_PHASE_1", MAX_PHASES, " ", " "));
        logger.info(lang.entxt("REST_PHASE_1", MAX_PHASES, jobId, "[" + uc.getDbName() + "]"));
        // Shuts the target only when it is not already closed; shutdownThisDB also counts a failed
        // shutdown as success if the target ends up CLOSED.
        if (dbStatusTarget != DBStatus.CLOSED && !shutdownThisDB(dbTarget)) {
            this.msgeng = lang.entxt("REST_PHASE_1_ERR", jobId, "[" + uc.getDbName() + "]");
            this.msgloc = lang.txt("REST_PHASE_1_ERR", jobId, "[" + uc.getDbName() + "]");
            throw new AutoUpgException(Constants.ERROR2002);
        }
        dbStatusTarget = DBStatus.CLOSED;

        updateMessageAndDetails(lang.txt("REST_PHASE_MSG", 2), lang.txt("REST_PHASE_2", MAX_PHASES, " ", " "));
        logger.info(lang.entxt("REST_PHASE_2", MAX_PHASES, jobId, "[" + uc.getDbName() + "]"));
        // A MOUNTED source is left as it is so that phase 4 can skip the mount; any other state
        // except CLOSED is shut down first.
        if (!(dbStatusSource == DBStatus.CLOSED || dbStatusSource == DBStatus.MOUNTED)) {
            if (!shutdownThisDB(dbSource)) {
                this.msgeng = lang.entxt("REST_PHASE_2_ERR", jobId, "[" + uc.getDbName() + "]");
                this.msgloc = lang.txt("REST_PHASE_2_ERR", jobId, "[" + uc.getDbName() + "]");
                throw new AutoUpgException(Constants.ERROR2002);
            }
            dbStatusSource = DBStatus.CLOSED;
        }

        // On Windows the target service is deleted and the source service started, which can bring
        // the source instance up, so it is checked and shut down again afterwards.
        if (Constants.IS_WINDOWS) {
            updateMessageAndDetails(lang.txt("REST_PHASE_MSG", 3), lang.txt("REST_PHASE_3", MAX_PHASES, " ", " "));
            logger.info(lang.entxt("REST_PHASE_3", MAX_PHASES, jobId, "[" + uc.getDbName() + "]"));

            WindowsServiceRestorer winRestore = new WindowsServiceRestorer(uc, logger, jobId);
            if (!winRestore.deleteTargetService()) {
                this.msgeng = lang.entxt("REST_PHASE_3_ERR");
                this.msgloc = lang.txt("REST_PHASE_3_ERR");
                throw new AutoUpgException(Constants.ERROR2002);
            }

            if (!winRestore.startSourceService()) {
                this.msgeng = lang.entxt("REST_PHASE_3_ERR");
                this.msgloc = lang.txt("REST_PHASE_3_ERR");
                throw new AutoUpgException(Constants.ERROR2002);
            }
            // Gives the source service time to start before its status is read below; an interrupt
            // only cuts the wait short.
            try {
                // wait enough time for source service to start
                TimeUnit.SECONDS.sleep(30);
            } catch (InterruptedException ignored) {
            }
            if (dbSource.getDbStatus() != DBStatus.CLOSED) {
                if (!shutdownThisDB(dbSource)) {
                    this.msgeng = lang.entxt("REST_PHASE_3_ERR");
                    this.msgloc = lang.txt("REST_PHASE_3_ERR");
                    throw new AutoUpgException(Constants.ERROR2002);
                }
                dbStatusSource = DBStatus.CLOSED;
            }
        }

        // The flashback runs on a mounted database, so the source is mounted from the
        // before-upgrade pfile unless it is already mounted.
        if (dbStatusSource != DBStatus.MOUNTED) {
            updateMessageAndDetails(lang.txt("REST_PHASE_MSG", 4), lang.txt("REST_PHASE_4A", MAX_PHASES, " ", " "));
            logger.info(lang.entxt("REST_PHASE_4A", MAX_PHASES, jobId, "[" + uc.getDbName() + "]"));
            if (!mountDatabase(dbSource)) {
                this.msgeng = lang.entxt("REST_PHASE_4A_ERR");
                this.msgloc = lang.txt("REST_PHASE_4A_ERR");
                throw new AutoUpgException(Constants.ERROR2002);
            }
            dbStatusSource = DBStatus.MOUNTED;
        }
        updateMessageAndDetails(lang.txt("REST_PHASE_MSG", 4), lang.txt("REST_PHASE_4", MAX_PHASES, " ", " "));
        logger.info(lang.entxt("REST_PHASE_4", MAX_PHASES, jobId, "[" + uc.getDbName() + "]"));
        // Stops unless exactly one restore point with grpName exists; a failed query counts as
        // zero.
        if (!reviewGRPStatus()) {
            this.msgeng = lang.entxt("REST_PHASE_4_ERR", jobId, "[" + uc.getDbName() + "]");
            this.msgloc = lang.txt("REST_PHASE_4_ERR", jobId, "[" + uc.getDbName() + "]");
            throw new AutoUpgException(Constants.ERROR2002);
        }

        updateMessageAndDetails(lang.txt("REST_PHASE_MSG", 5), lang.txt("REST_PHASE_5", MAX_PHASES, " ", " "));
        logger.info(lang.entxt("REST_PHASE_5", MAX_PHASES, jobId, "[" + uc.getDbName() + "]"));
        if (!flashbackDB()) {
            this.msgeng = lang.entxt("REST_PHASE_5_ERR", jobId, "[" + uc.getDbName() + "]");
            this.msgloc = lang.txt("REST_PHASE_5_ERR", jobId, "[" + uc.getDbName() + "]");
            throw new AutoUpgException(Constants.ERROR2002);
        }
        updateMessageAndDetails(lang.txt("REST_PHASE_MSG", 5), lang.txt("REST_PHASE_5B", MAX_PHASES, " ", " "));
        logger.info(lang.entxt("REST_PHASE_5B", MAX_PHASES, jobId, "[" + uc.getDbName() + "]"));
        // After the flashback the database is opened with RESETLOGS, as a database that has been
        // flashed back must be, before the normal open in phase 6.
        if (!openDatabaseResetLogs()) {
            this.msgeng = lang.entxt("REST_PHASE_5B_ERR", jobId, "[" + uc.getDbName() + "]");
            this.msgloc = lang.txt("REST_PHASE_5B_ERR", jobId, "[" + uc.getDbName() + "]");
            throw new AutoUpgException(Constants.ERROR2002);
        }
        dbStatusSource = DBStatus.OPEN;

        updateMessageAndDetails(lang.txt("REST_PHASE_MSG", 6), lang.txt("REST_PHASE_6", MAX_PHASES, " ", " "));
        logger.info(lang.entxt("REST_PHASE_6", MAX_PHASES, jobId, "[" + uc.getDbName() + "]"));
        // Runs a normal open from the before-upgrade pfile and requires the reported status to be
        // OPEN.
        if (!openDatabase(dbSource)) {
            this.msgeng = lang.entxt("REST_PHASE_6_ERR", jobId, "[" + uc.getDbName() + "]");
            this.msgloc = lang.txt("REST_PHASE_6_ERR", jobId, "[" + uc.getDbName() + "]");
            throw new AutoUpgException(Constants.ERROR2002);
        }

        // Skipped on Windows; elsewhere the oratab entry is switched from the target home back to
        // the source home, and a failed switch names the oratab file in the error.
        if (!Constants.IS_WINDOWS) {
            updateMessageAndDetails(lang.txt("REST_PHASE_MSG", 6), lang.txt("REST_PHASE_6C", MAX_PHASES));
            logger.info(lang.entxt("REST_PHASE_6C", MAX_PHASES));
            Oratab oratab = Oratab.replaceTargetWithSource(uc, logger);
            oratab.executeStep();
            if (!oratab.isSuccessful()) {
                this.msgeng = lang.entxt("REST_PHASE_6C_ERR", oratab.getOratabFile(), jobId, "[" + this.uc.getDbName() + "]");
                this.msgloc = lang.txt("REST_PHASE_6C_ERR", oratab.getOratabFile(), jobId, "[" + this.uc.getDbName() + "]");
                throw new AutoUpgException(Constants.ERROR2002);
            }
        }

        // The RAC step uses a fresh source Database built with the job's current stage name rather
        // than the GRP-stage object from the constructor.
        if (THIS_IS_RAC) {
            updateMessageAndDetails(lang.txt("REST_PHASE_MSG", MAX_PHASES), lang.txt("REST_PHASE_7", MAX_PHASES));
            logger.info(lang.entxt("REST_PHASE_7", MAX_PHASES));
            Database dbn = Database.useSource(logger, uc, getJob().getStageName());
            DispatcherHelperEngine.downgradeRACSource((new DispatcherHelper.DispatcherHelperBuilder()).db(dbn).uc(uc).logger(logger).job(getJob().getJobId()).build());
        }

        resetJobEndTime();

        // The stage returns to SETUP and the status becomes FINISHED before the cleanup below, so
        // a failed delete still sends run() to mark the job FAILED with STOPPED/ERROR.
        updateStage(Stage.SETUP);
        updateMessageAndDetails(lang.txt("REST_FINISHED_MSG"), lang.txt("REST_FINISHED", " ", " "));
        updateOperationAndStatus(Operation.STOPPED, Status.FINISHED);

        // remove the transaction log file from the temp directory
        Path path = Paths.get(uc.path(Directories.TEMP_DIR.name()) + File.separator + Parameters.FX_TXN_LOG.val());
        if (Files.exists(path)) {
            try {
                logger.info(lang.entxt("DELETE_FILE", path.toString()));
                Files.delete(path);
            } catch (IOException ex) {
                // The message is set before throwing so that run() logs it together with the file
                // path and the IO reason.
                this.msgeng = lang.entxt("DELETE_FILE_ERROR", path.toString() + " " + ex.getMessage());
                this.msgloc = lang.txt("DELETE_FILE_ERROR", path.toString() + " " + ex.getMessage());
                throw new AutoUpgException(ex.getMessage());
            }
        }
        // FINISHED reaches the work queue only after every phase and the file cleanup have
        // succeeded.
        updateRestoreQ(TaskState.FINISHED);
        logger.info(lang.entxt("REST_FINISHED", jobId, "[" + uc.getDbName() + "]"));
    }

    private boolean verifyJobStatus(Job job) {
        // A stage counts as restorable when it is GRPRESTORE or its value is at least that of GRP;
        // a job with operation STOPPED passes in any stage.
        boolean restorableStage = job.getStage() == Stage.GRPRESTORE || job.getStage().getVal() >= Stage.GRP.getVal();
        boolean stopped = job.getOperation() == Operation.STOPPED;
        return restorableStage || stopped;
    }

    /**
     * Returns true after a clean shutdown or after a failed one that still left the database
     * CLOSED, which is only logged as a warning.
     */
    private boolean shutdownThisDB(Database db) {
        try {
            logger.info(lang.entxt("REST_SHUTDOWN", jobId, uc.getDbName()));
            db.shutDownDatabase();
        } catch (AutoUpgException ex) {
            // The status is read again after the failure, so a database that is actually down does
            // not stop the restore.
            if (db.getDbStatus() != DBStatus.CLOSED) {
                logger.error(lang.entxt("REST_SHUTDOWN_IGN_ERR", uc.getDbName(), jobId), ex);
                // The shutdown failure is also printed to standard error in the localized text, in
                // addition to the log.
                System.err.println(lang.txt("REST_SHUTDOWN_IGN_ERR", uc.getDbName(), jobId));
                return false;
            } else {
                logger.warn(lang.entxt("REST_SHUTDOWN_CON_ERR", uc.getDbName(), jobId), ex);
            }
        }
        return true;
    }

    private boolean mountDatabase(Database db) {
        logger.info(lang.entxt("REST_STARTUP_MOUNT", jobId, uc.getDbName()));
        // Requires both a zero return from the mount call and a fresh MOUNTED status; a zero
        // return alone is not enough.
        boolean mounted = db.dbStartupMount(beforeUpgPFile) == 0;
        if (mounted) {
            mounted = db.getDbStatus() == DBStatus.MOUNTED;
        }
        return mounted;
    }

    private boolean reviewGRPStatus() {
        logger.info(lang.entxt("REST_GRP", jobId, uc.getDbName()));
        ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
        // Runs on the source connection, which is mounted at this point, and counts rows in
        // v$restore_point matching grpName.
        String existsGRP = "select count(*) from sys.v$restore_point where name ='" + grpName + "';";
        String total = sql.simpleQueryNoError(existsGRP);
        logger.info(lang.entxt("REST_GRP_QUERY", total, jobId, uc.getDbName()));
        int countGRP;
        // simpleQueryNoError gives null when the query fails, and that is treated as no restore
        // point; any other text goes to parseInt as it is.
        if (total != null) {
            countGRP = Integer.parseInt(total);
        } else {
            logger.error(lang.entxt("REST_GRP_ERR", jobId, uc.getDbName()));
            countGRP = 0;
        }
        // Zero matches and more than one match both fail the check.
        return countGRP == 1;
    }

    private boolean flashbackDB() {
        Grp grp = new Grp(uc, logger, jobId, true);
        try {
            logger.info(lang.entxt("REST_ACTION", jobId, uc.getDbName()));
            // For a CDB the flashback is issued in CDB$ROOT; otherwise the container argument is
            // null.
            grp.restoreGRP(uc.isCdb() ? "CDB$ROOT" : null);
            return true;
        } catch (AutoUpgException ex) {
            logger.error(lang.entxt("REST_ACTION_ERR", jobId, uc.getDbName()), ex);
            return false;
        }
    }

    /**
     * Returns false on SQLException, so restoreGrp raises the phase 5B error; for a CDB the
     * statement runs in CDB$ROOT.
     */
    private boolean openDatabaseResetLogs() {
        String openDB = "alter database open resetlogs;";
        try {
            ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
            sql.quickSQL(uc.isCdb() ? "CDB$ROOT" : null, openDB);
            logger.info(lang.entxt("REST_OPEN_RESET", jobId, uc.getDbName()));
        } catch (SQLException ex) {
            logger.error(lang.entxt("REST_OPEN_RESET_ERR", jobId, uc.getDbName()), ex);
            return false;
        }
        return true;
    }

    /**
     * Like mountDatabase, it requires a zero return from the start call and a status read back as
     * OPEN before reporting success.
     */
    private boolean openDatabase(Database db) {
        logger.info(lang.entxt("REST_OPEN", jobId, uc.getDbName()));
        logger.info(lang.entxt("REST_OPEN_START", jobId, uc.getDbName()));
        boolean opened = db.dbOpenNormal(beforeUpgPFile) == 0;
        if (opened) {
            opened = db.getDbStatus() == DBStatus.OPEN;
        }
        if (opened) {
            logger.info(lang.entxt("REST_OPEN_DONE", jobId, uc.getDbName()));
        }
        return opened;
    }

    /**
     * Logs each change and then writes it to the shared map; the states used are PREPARING,
     * IN_PROGRESS, FINISHED and FAILED.
     */
    private void updateRestoreQ(TaskState taskState) {
        logger.info(lang.entxt("REST_Q_UPDATE", jobId, taskState));
        workQueue.put(jobId, taskState);
    }
}
