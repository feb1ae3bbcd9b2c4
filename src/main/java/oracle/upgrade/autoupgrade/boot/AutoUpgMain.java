/*
 * Runs the whole program: CLIProcessor turns the command line and config into the shared static
 * settings, and run then hands control to runJobs and turns the outcome into an exit code. In
 * DEPLOY and UPGRADE modes the global before and after actions run around the jobs. runJobs makes
 * or reuses one Job per config entry in jobsTable, resumes its progress from an earlier run, and
 * runs setup on a job still at SETUP. It then drives the job through DeployDBS in deploy mode, or
 * through DeployExecuteHelper with the STAGES list of the mode, and saves the jobs table after
 * each job. settings must be set before runJobs, setup and restore read it, and run does that
 * first.
 */
package oracle.upgrade.autoupgrade.boot;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.JsonObject;

import oracle.upgrade.autoupgrade.config.CLIProcessor;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.links.AutoUpgradeLocker;
import oracle.upgrade.autoupgrade.config.links.ContextFinder;
import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.helper.DeployExecuteHelper;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.DeployDBS;
import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.rollback.GrpRestorer;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionsExecutor;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The start of the program: processes the command line and the config, then runs one job per
 * database of the config through the stages of the mode.
 */
public final class AutoUpgMain {
    /**
     * The settings of this run, once the command line and the config are processed.
     */
    public static Settings settings = null;
    /**
     * The jobs of this run, by job id.
     */
    public static final Map<Integer, Job> jobsTable = new ConcurrentHashMap<>();
    /**
     * Looks up message texts by key: txt for lines printed to the console, entxt for lines written
     * to logs, as used below.
     */
    private static final Language lang = Language.getInstance();
    /**
     * The stages of each mode but deploy, whose stages DeployDBS queues.
     */
    private static final Map<DeployMode, List<String>> STAGES = Map.of(
            DeployMode.ANALYZE, Arrays.asList(Stage.PRECHECKS.name()),
            DeployMode.FIXUPS, Arrays.asList(Stage.PRECHECKS.name(), Stage.PREFIXUPS.name()),
            DeployMode.UPGRADE, Arrays.asList(Stage.DBUPGRADE.name(), Stage.POSTCHECKS.name(), Stage.POSTFIXUPS.name(),
                    Stage.POSTUPGRADE.name()));

    /**
     * All members are static, so no instance is ever made.
     */
    private AutoUpgMain() {
    }

    /**
     * The exit code of run becomes the process status; a caller that must keep the JVM alive
     * should call run instead.
     */
    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * @return the exit code of the run: non-zero when the configuration or a job failed
     */
    public static int run(String[] args) {
        try {
            // Processing may end the run early with BootStopRequest (exit 0) or refuse the config
            // with ConfigurationError (exit 1), both caught below.
            SettingsGear gear = new CLIProcessor(args, jobsTable).processCLIParams();
            settings = gear.getSettings();
            // Only DEPLOY and UPGRADE run the global actions; any other mode, such as ANALYZE or
            // FIXUPS, skips both.
            boolean upgrade = settings.getDepMode() == DeployMode.DEPLOY || settings.getDepMode() == DeployMode.UPGRADE;
            if (upgrade) {
                ActionsExecutor.runGlobalAction(settings.getBeforeAction(), settings.getLogger());
            }
            boolean finished = runJobs();
            if (upgrade) {
                // Runs whether or not every job finished, since job failures come back as false
                // rather than as an exception.
                ActionsExecutor.runGlobalAction(settings.getAfterAction(), settings.getLogger());
            }
            return finished ? 0 : 1;
        } catch (BootStopRequest e) {
            // A requested stop is not a failure, so it exits 0 without a message.
            return 0;
        } catch (ConfigurationError | IllegalStateException e) {
            // Only the message is shown, with no stack trace.
            System.err.println(e.getMessage());
            return 1;
        } finally {
            // Clearing the table and releasing the lock here, on every path, lets a later call of
            // run in the same JVM start with no jobs and take the lock again.
            jobsTable.clear();
            AutoUpgradeLocker.release();
        }
    }

    /**
     * Runs each database's job through the stages of the mode, from the stage where an earlier run
     * of the same command stopped.
     *
     * @return whether every job finished
     */
    private static boolean runJobs() {
        // Saved after each job below, so the state each job reached is on disk even if a later job
        // fails.
        File jobsFile = new File(settings.getConfigFilesBase(), Parameters.JOBS_TABLE.val());
        boolean allFinished = true;
        // Ids follow config order from 100, so the third entry gets 102; earlier progress is
        // matched by these same ids.
        int jobId = 100;
        Map<Integer, JsonObject> earlier = ManageProgress.getInstance().earlierJobs();
        ManageStatus.getInstance().resume(settings.isFirstExecution());
        for (UpgradeConfig entry : settings.getUpgradeConfigEntries()) {
            // A Job already in the table under this id is kept with its stage and status, so a
            // resumed run picks up where it stopped; only a missing id gets a new Job for this
            // entry.
            Job job = jobsTable.computeIfAbsent(jobId, id -> new Job(id, entry));
            jobId++;
            // Taken from the job, so a kept Job runs with its own entry rather than this loop's
            // entry.
            UpgradeConfig uc = job.getUc();
            AutoJobProgress progress = new AutoJobProgress(job.getJobId(), uc);
            try {
                // Progress is resumed only for a job past SETUP that the earlier run recorded; a
                // failure here is only logged and the job goes on with fresh progress.
                if (job.getStage() != Stage.SETUP && earlier.containsKey(job.getJobId())) {
                    progress.resume(earlier.get(job.getJobId()));
                }
            } catch (Exception e) {
                settings.getLogger().warn(e.getMessage(), e);
            }
            // Registered even for a finished job, so progress still lists it.
            ManageProgress.getInstance().update(progress);
            // A job finished in an earlier run is skipped without a log file or a new save, and
            // does not make allFinished false.
            if (job.getStatus() == Status.FINISHED) {
                System.out.println(lang.txt("JOB_ALREADY_FINISHED", job.getJobId(), job.getDbname()));
                continue;
            }
            // Each job logs to its own file in its job directory while sharing the global logger's
            // incident loggers.
            UpgLogger logger = new UpgLoggerBuilder(uc.path(Directories.JOB_DIRECTORY.name()))
                    .newAppender("autoupgrade_" + job.getLogExtension() + ".log")
                    .shareIncidentLoggers(settings.getLogger()).debug(settings.isDebug()).create();
            // Marked running before the start-time wait, so the job shows as executing while it
            // waits.
            job.setOperationAndStatus(Operation.EXECUTING, Status.RUNNING);
            try {
                if (settings.getDepMode() == DeployMode.DEPLOY || settings.getDepMode() == DeployMode.UPGRADE) {
                    // An InterruptedException from the wait, or a start_time that fails to parse,
                    // falls into the catch below and fails the job.
                    waitForStartTime(uc, logger);
                }
                // Only a job still at SETUP builds its folders and pfiles; a resumed job past
                // SETUP skips this.
                if (job.getStage() == Stage.SETUP) {
                    progress.setCurrentStage(Stage.SETUP.name());
                    setup(uc, logger);
                    progress.getStageProgress(Stage.SETUP.name()).complete("");
                }
                AutoUpgChecks checks = new AutoUpgChecks(uc, logger, progress);
                AutoUpgrade upgrade = new AutoUpgrade(uc, logger, job.getJobId());
                // DEPLOY queues its own stages in DeployDBS; the other modes get a new LinkedList
                // of their STAGES list per job, so the lists in STAGES are not handed to the
                // helper themselves.
                if (settings.getDepMode() == DeployMode.DEPLOY) {
                    new DeployDBS(uc, job.getJobId(), logger, checks, upgrade).exec();
                } else {
                    new DeployExecuteHelper(uc, job.getJobId(), logger, new LinkedList<>(STAGES.get(settings.getDepMode())),
                            new ExecutionWrapper(uc, logger, job.getJobId(), checks, upgrade)).executeDeploy();
                }
                // Reached only when no stage threw.
                job.setOperationAndStatus(Operation.STOPPED, Status.FINISHED);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // A stage that already set ERROR keeps its own message and status entry; only
                // otherwise is this exception recorded, with code 11.
                if (job.getStatus() != Status.ERROR) {
                    job.setMessage(String.valueOf(e.getMessage()));
                    job.setOperationAndStatus(Operation.STOPPED, Status.ERROR);
                    try {
                        ManageStatus.getInstance().writeJsonStatus(uc.getDbName(), job.getStageName(), 11, e.toString(),
                                Status.ERROR.name(), "N/A", "N/A", true, String.valueOf(e.getMessage()));
                    } catch (UpgException ue) {
                        // A failure to write the status is only logged, so the job's end is still
                        // recorded.
                        logger.warn(ue.getMessage(), ue);
                    }
                }
            } finally {
                // Runs on success and failure alike, so the jobs file always holds the stage the
                // job reached.
                job.setEndTime(System.currentTimeMillis());
                ContextFinder.save(jobsFile, jobsTable);
            }
            // Restores only a failed DEPLOY job with restore-on-fail and restoration on, whose
            // stage is past GRP and whose restore point was not dropped; restore prints its own
            // outcome, so JOB_FAILED is skipped and the job still counts as not finished.
            if (job.getStatus() == Status.ERROR && settings.isRestoreOnFail() && settings.getDepMode() == DeployMode.DEPLOY
                    && uc.isRestoration() && job.getStage().getVal() > Stage.GRP.getVal()
                    && !job.getContext().containsKey(ContextValues.grpDropped.name())) {
                restore(job, logger);
                // Saved again so the file holds whatever the restore changed.
                ContextFinder.save(jobsFile, jobsTable);
                allFinished = false;
                continue;
            }
            if (job.getStatus() == Status.FINISHED) {
                System.out.println(lang.txt("JOB_FINISHED", job.getJobId(), job.getDbname(), job.getStage(), job.getMessage()));
            } else {
                allFinished = false;
                System.out.println(lang.txt("JOB_FAILED", job.getJobId(), job.getDbname(), job.getStage(), job.getMessage()));
            }
        }
        return allFinished;
    }

    /**
     * Flashes the failed job's database back to its restore point, and tells how that went.
     */
    private static void restore(Job job, UpgLogger logger) {
        // Kept so the outcome reports the error that led to the restore.
        String failure = job.getMessage();
        // GrpRestorer reports into this map under the job id; any value but FINISHED, including no
        // entry, counts as a failed restore.
        Map<Integer, TaskState> restoreQueue = new ConcurrentHashMap<>();
        Thread restorer = new Thread(new GrpRestorer(job.getUc(), job.getJobId(), restoreQueue, logger));
        // Runs on its own thread but is joined at once, so restore returns only after the restorer
        // ends.
        restorer.start();
        try {
            restorer.join();
        } catch (InterruptedException e) {
            // The interrupt flag is set again and the result is still read from the map, so an
            // unfinished restore is reported as failed.
            Thread.currentThread().interrupt();
        }
        boolean restored = restoreQueue.get(job.getJobId()) == TaskState.FINISHED;
        String details = job.getDetails().trim();
        String outcome = lang.txt(restored ? "JOB_RESTORED" : "JOB_RESTORE_FAILED", job.getJobId(), job.getDbname(),
                failure, details);
        try {
            // Success writes code 0 and RESTORED; failure writes code 11, RESTORE FAILED and
            // MANUAL with the job's details.
            ManageStatus.getInstance().writeJsonStatus(job.getDbname(), Stage.GRPRESTORE.name(), restored ? 0 : 11,
                    failure, restored ? "RESTORED" : "RESTORE FAILED", restored ? "N/A" : "MANUAL", details,
                    !restored, restored ? "N/A" : details);
        } catch (UpgException e) {
            logger.warn(e.getMessage(), e);
        }
        System.out.println(outcome);
    }

    /**
     * Waits, before a deploy or upgrade, until the entry's start_time (dd/MM/yyyy HH:mm:ss), when it
     * is later than now.
     */
    private static void waitForStartTime(UpgradeConfig uc, UpgLogger logger) throws InterruptedException {
        // NOW, in any letter case, starts at once without parsing.
        if (uc.getStartTime().equalsIgnoreCase("NOW")) {
            return;
        }
        LocalDateTime start = LocalDateTime.parse(uc.getStartTime(), DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
        // A start 90 seconds from now gives 90000 ms to sleep; a start now or in the past gives
        // zero or less, and no wait.
        long wait = Duration.between(LocalDateTime.now(), start).toMillis();
        if (wait > 0) {
            System.out.println(lang.txt("JOB_WAITING", uc.getSID(), uc.getStartTime()));
            logger.info(lang.entxt("JOB_WAITING", uc.getSID(), uc.getStartTime()));
            Thread.sleep(wait);
        }
    }

    /**
     * Makes the job's folders and, from the database's parameters, its before, during and after
     * upgrade pfiles.
     */
    private static void setup(UpgradeConfig uc, UpgLogger logger) throws Exception {
        // Creates parents as needed; folders that already exist are left as they are.
        for (Directories d : Arrays.asList(Directories.TEMP_DIR, Directories.PRECHECKS_DIR)) {
            Files.createDirectories(Paths.get(uc.path(d.name())));
        }
        List<String> parameters;
        try {
            // In UPGRADE mode the database already runs from the target home, so its parameters
            // are read there; the other modes read the source. The query gives sorted name=value
            // lines of the parameters that are set and not default.
            parameters = (settings.getDepMode() == DeployMode.UPGRADE ? ExecuteSql.execFromTarget(logger, uc)
                    : ExecuteSql.execFromSource(logger, uc)).quickSQL(null,
                    "select name||'='||value from sys.v$parameter where isdefault='FALSE' and value is not null order by name;");
        } catch (SQLException e) {
            // Wraps the SQL failure with the SID so the job's error names the database.
            throw new Exception(lang.entxt("JOB_PARAMETERS_FAILED", uc.getSID(), e.getMessage()), e);
        }
        // Every scope's pfile starts from the same parameter list; BEFORE_UPGRADE stays as read,
        // and only the others are edited below.
        for (PFileScope scope : PFileScope.values()) {
            PFileManager pfile = PFileManager.newInstanceWithoutInstanceName(Paths.get(uc.path(Directories.TEMP_DIR.name()),
                    scope.getFileName(uc.getSID())), logger);
            pfile.create(parameters);
            if (scope == PFileScope.BEFORE_UPGRADE) {
                continue;
            }
            boolean during = scope == PFileScope.DURING_UPGRADE;
            // YES, in any letter case, drops every parameter whose name starts with an underscore
            // before the remove and add files apply.
            if (uc.getPfileParam(ConfigParameters.removeUnderscoreParameters).equalsIgnoreCase("YES")) {
                for (String name : pfile.getAllParameters()) {
                    if (name.startsWith("_")) {
                        pfile.removeParameter(name);
                    }
                }
            }
            // Removals run before additions, so a name in both files ends with the added value.
            for (String name : pfileLines(uc.getPfileParam(during ? ConfigParameters.delDuringUpg : ConfigParameters.delAfterUpg))) {
                pfile.removeParameter(name);
            }
            for (String line : pfileLines(uc.getPfileParam(during ? ConfigParameters.addDuringUpg : ConfigParameters.addAfterUpg))) {
                // Splits at the first '=', so the line a=b=c sets a to b=c; a line without '='
                // makes indexOf give -1 and substring throw, which fails setup.
                pfile.setParameter(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
            }
        }
    }

    /**
     * @param file a file of the config's pfile parameters: names to remove, or name=value lines to add
     * @return its lines that are neither empty nor comments
     */
    private static List<String> pfileLines(String file) throws IOException {
        List<String> lines = new ArrayList<>();
        // A null path or N/A gives no lines; a path to a missing file throws IOException, which
        // fails setup.
        if (file != null && !file.equals("N/A")) {
            for (String line : Files.readAllLines(Paths.get(file))) {
                // Lines are trimmed first, so an indented # line is also taken as a comment.
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    lines.add(line.trim());
                }
            }
        }
        return lines;
    }
}
