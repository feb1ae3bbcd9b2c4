package oracle.upgrade.autoupgrade.boot;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.autoupgrade.config.CLIProcessor;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.links.AutoUpgradeLocker;
import oracle.upgrade.autoupgrade.config.links.ContextFinder;
import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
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
    private static final Language lang = Language.getInstance();

    private AutoUpgMain() {
    }

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * @return the exit code of the run: non-zero when the configuration or a job failed
     */
    public static int run(String[] args) {
        try {
            SettingsGear gear = new CLIProcessor(args, jobsTable).processCLIParams();
            settings = gear.getSettings();
            return runJobs() ? 0 : 1;
        } catch (BootStopRequest e) {
            return 0;
        } catch (ConfigurationError e) {
            System.err.println(e.getMessage());
            return 1;
        } finally {
            jobsTable.clear();
            AutoUpgradeLocker.release();
        }
    }

    /**
     * Runs each database's job, from the stage where an earlier run of the same command stopped.
     *
     * @return whether every job finished
     */
    private static boolean runJobs() {
        List<Stage> stages = settings.getDepMode() == DeployMode.FIXUPS
                ? Arrays.asList(Stage.SETUP, Stage.PRECHECKS, Stage.PREFIXUPS)
                : Arrays.asList(Stage.SETUP, Stage.PRECHECKS);
        File jobsFile = new File(settings.getConfigFilesBase(), Parameters.JOBS_TABLE.val());
        boolean allFinished = true;
        int jobId = 100;
        for (UpgradeConfig entry : settings.getUpgradeConfigEntries()) {
            Job job = jobsTable.computeIfAbsent(jobId, id -> new Job(id, entry));
            jobId++;
            if (job.getStatus() == Job.Status.FINISHED) {
                System.out.println(lang.txt("JOB_ALREADY_FINISHED", job.getJobId(), job.getDbname()));
                continue;
            }
            UpgradeConfig uc = job.getUc();
            UpgLogger logger = new UpgLoggerBuilder(uc.path(Directories.JOB_DIRECTORY.name()))
                    .newAppender("autoupgrade_" + uc.getSID().toLowerCase() + ".log")
                    .shareIncidentLoggers(settings.getLogger()).debug(settings.isDebug()).create();
            JobProgress progress = new JobProgress(job.getJobId(), uc);
            String outcome = null;
            for (Stage stage : stages.subList(stages.indexOf(job.getStage()), stages.size())) {
                job.setState(stage, Job.Status.RUNNING, "");
                progress.setCurrentStage(stage.name());
                logger.info(lang.entxt("JOB_STAGE", job.getJobId(), stage));
                try {
                    if (stage == Stage.SETUP) {
                        setup(uc, logger);
                    } else if (stage == Stage.PRECHECKS) {
                        outcome = new AutoUpgChecks(uc, logger, progress).runChecks(stage);
                    } else {
                        Map<String, List<String>> failed = new AutoUpgChecks(uc, logger, progress).runFixups(stage);
                        if (!failed.isEmpty()) {
                            throw new Exception(lang.txt("JOB_FIXUPS_FAILED", failed));
                        }
                        outcome = lang.txt("JOB_FIXUPS_DONE");
                    }
                    job.setState(stage, Job.Status.RUNNING, "");
                    ManageStatus.getInstance().writeJsonStatus(uc.getDbName(), stage.name(), 0, "N/A",
                            Job.Status.FINISHED.name(), "N/A", String.valueOf(outcome), false, "N/A");
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    job.setState(stage, Job.Status.FAILED, String.valueOf(e.getMessage()));
                    ManageStatus.getInstance().writeJsonStatus(uc.getDbName(), stage.name(), 11, e.toString(),
                            Job.Status.FAILED.name(), "N/A", "N/A", true, String.valueOf(e.getMessage()));
                    break;
                } finally {
                    ContextFinder.save(jobsFile, jobsTable);
                }
            }
            if (job.getStatus() == Job.Status.RUNNING) {
                job.setState(job.getStage(), Job.Status.FINISHED, String.valueOf(outcome));
                ContextFinder.save(jobsFile, jobsTable);
                System.out.println(lang.txt("JOB_FINISHED", job.getJobId(), job.getDbname(), job.getStage(), outcome));
            } else {
                allFinished = false;
                System.out.println(lang.txt("JOB_FAILED", job.getJobId(), job.getDbname(), job.getStage(), job.getMessage()));
            }
        }
        return allFinished;
    }

    /**
     * Makes the job's folders and, from the database's parameters, its before, during and after
     * upgrade pfiles.
     */
    private static void setup(UpgradeConfig uc, UpgLogger logger) throws Exception {
        for (Directories d : Arrays.asList(Directories.TEMP_DIR, Directories.PRECHECKS_DIR)) {
            Files.createDirectories(Paths.get(uc.path(d.name())));
        }
        List<String> parameters;
        try {
            parameters = ExecuteSql.execFromSource(logger, uc).quickSQL(null,
                    "select name||'='||value from sys.v$parameter where isdefault='FALSE' and value is not null order by name;");
        } catch (SQLException e) {
            throw new Exception(lang.entxt("JOB_PARAMETERS_FAILED", uc.getSID(), e.getMessage()), e);
        }
        for (PFileScope scope : PFileScope.values()) {
            PFileManager.newInstanceWithoutInstanceName(Paths.get(uc.path(Directories.TEMP_DIR.name()),
                    scope.getFileName(uc.getSID())), logger).create(parameters);
        }
    }
}
