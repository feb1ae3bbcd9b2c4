/*
 * Runs the conversion of a non-CDB into a PDB for one job as an ordered series of tasks. The
 * constructor builds the shared properties, chooses the tasks for the deploy option, and trims the
 * list using the task name and status that an earlier run saved in the job context.
 * executeNonCDBToPDB then polls the queue, saving each task's name and status before and after it
 * runs, and reports progress. stopNow sets the shared abort flag, stops the running task and waits
 * until the run loop clears currentTask.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;

import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.AbstractNonCDBToPDB;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CheckPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CreatePluggableDatabase;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.DropGRP;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.NonCDBToPDBSQL;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.OratabEntryRemoval;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.PerformDescribe;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.QuickPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.StartDB;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.WindowServices;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBProgressHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

/**
 * Executes all the NonCDB to PDB tasks. This class knows the order in which the tasks need to get
 * executed, if needed this class can also take care of resuming from the last completed action.
 */
public class NonCDBToPDB extends BackBone implements Stoppable {

    private final Language lang;
    private final NonCDBToPDBProperties nonCDBToPDBProperties;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    /**
     * Tasks still to run, in order; the constructor fills it once and executeNonCDBToPDB drains
     * it.
     */
    private final Queue<AbstractNonCDBToPDB> taskQueue;
    /**
     * Volatile because stopNow reads it from another thread and waits for it to become null.
     */
    private volatile AbstractNonCDBToPDB currentTask;
    private final NonCDBProgressHelper stageNonCDBToPDBProgress;
    /**
     * Job-context keys for the name of the last started task and its status, which is "1" while
     * the task runs and "0" once it finishes.
     */
    private final String TASKNAME = "NCDB_TASK";
    private final String TASKSTATUS = "NCDB_TASK_STATUS";

    public NonCDBToPDB(UpgradeConfig uc, UpgLogger logger, int jobId) {
        this.lang = Language.getInstance();
        this.currentTask = null;
        this.taskQueue = new LinkedList<>();
        // The job id must be set before getNonCDBProperties, which reads it through getJob().
        super.setJobId(jobId);
        this.logger = logger;
        this.uc = uc;
        this.nonCDBToPDBProperties = getNonCDBProperties();
        this.stageNonCDBToPDBProgress = new NonCDBProgressHelper(nonCDBToPDBProperties);
        this.taskQueue.addAll(getTaskList());
    }

    /**
     * Builds the full task list for the deploy option, then drops the tasks that a previous run
     * already completed.
     */
    private List<AbstractNonCDBToPDB> getTaskList() {
        final DeployOption deployOption = uc.getDeployOption();
        List<AbstractNonCDBToPDB> taskList = new ArrayList<>();

        // these tasks are required only for the noncdb2pdb deploy option
        if (deployOption == DeployOption.noncdb2pdb) {
            taskList.add(new StartDB(nonCDBToPDBProperties));
            taskList.add(new DropGRP(nonCDBToPDBProperties));
        }

        // plugin checks and PDB creation, skipped for the noncdb20 deploy option
        if (deployOption != DeployOption.noncdb20) {
            taskList.addAll(Arrays.asList(
                    new QuickPluginCompatibility(nonCDBToPDBProperties),
                    new PerformDescribe(nonCDBToPDBProperties, true),
                    new CheckPluginCompatibility(nonCDBToPDBProperties),
                    new CreatePluggableDatabase(nonCDBToPDBProperties),
                    new OratabEntryRemoval(nonCDBToPDBProperties)));
        }

        // these tasks are always required
        taskList.add(new NonCDBToPDBSQL(nonCDBToPDBProperties));
        taskList.add(new WindowServices(nonCDBToPDBProperties));

        logger.info(lang.entxt("ORIGINAL_NCDB_TASKS", getClassList(taskList)));
        supportResume(taskList);
        // The list is empty when the saved task name matched no task here, or when the matched
        // task was the last one and was skipped as already finished.
        if (taskList.size() == 0) {
            throw new IllegalStateException(lang.entxt("NO_NCDB_TASKS"));
        }
        logger.info(lang.entxt("ACTUAL_NCDB_TASKS", getClassList(taskList)));
        return taskList;
    }

    /**
     * Removes every task before the resume point from the front of the list. Example: with
     * StartDB, DropGRP, QuickPluginCompatibility, PerformDescribe, CheckPluginCompatibility,
     * CreatePluggableDatabase, OratabEntryRemoval, NonCDBToPDBSQL, WindowServices, a saved task of
     * CreatePluggableDatabase with status "0" leaves OratabEntryRemoval, NonCDBToPDBSQL,
     * WindowServices.
     */
    private void supportResume(List<AbstractNonCDBToPDB> taskList) {
        final Optional<String> lastTask = getJobContext(TASKNAME);
        final Optional<String> lastStatus = getJobContext(TASKSTATUS);
        final String firstTask;
        final boolean inclusive;
        // NonCDBToPDBSQL is rerun whenever it was the last task recorded, even if its saved status
        // says it finished.
        if (lastTask.isPresent() && lastTask.get().equals(Utilities.getClassName(NonCDBToPDBSQL.class))) {
            firstTask = Utilities.getClassName(NonCDBToPDBSQL.class);
            inclusive = true;  // start with the last task
        } else if (lastStatus.isPresent() && lastStatus.get().equals(String.valueOf(0))) {
            // this is the last task which was successful, just continue with the next one
            firstTask = lastTask.orElse(null);
            inclusive = false;
        } else {
            // Here the last task did not finish, or no status was saved, so the resume decision
            // depends on whether the XML descriptor file still exists.
            final File xmlFile = new File(this.nonCDBToPDBProperties.getXmlDescFullPath());
            if (xmlFile.exists()) {
                // An unfinished CheckPluginCompatibility restarts the whole list even though the
                // descriptor exists.
                if (lastTask.isPresent()
                        && lastTask.get().equals(Utilities.getClassName(CheckPluginCompatibility.class))) {
                    // start over
                    firstTask = null;
                } else {
                    // the xml is there, resume from the last task
                    firstTask = lastTask.orElse(null);
                }
            } else {
                // no xml descriptor, start over
                firstTask = null;
            }
            inclusive = true; // start right with that task
        }
        // A null first task also arises when the status is "0" but no task name was saved; in
        // every null case the list is kept whole.
        final boolean startOver = firstTask == null;
        if (startOver) {
            return; // start with a clean slate, start over
        }
        for (final Iterator<AbstractNonCDBToPDB> i = taskList.iterator(); i.hasNext(); ) {
            final AbstractNonCDBToPDB task = i.next();
            // If the saved name matches no task, every task is removed and getTaskList throws.
            if (!Utilities.getClassName(task.getClass()).equals(firstTask)) {
                i.remove();
            } else {
                // An exclusive resume also drops the matched task, because it already finished
                // successfully.
                if (!inclusive) {
                    i.remove();
                }
                break;
            }
        }
    }

    /**
     * Runs the queued tasks in order and throws AutoUpgException if a task fails or an abort was
     * requested. The job context is cleared and success is written only after every task has run.
     */
    public void executeNonCDBToPDB() throws AutoUpgException {
        stageNonCDBToPDBProgress.update(0, "");
        try {
            // Counted after the resume trimming, so progress covers only this run's tasks;
            // getTaskList ensures the count is not zero.
            final long totalTasks = taskQueue.size();
            while ((this.currentTask = taskQueue.poll()) != null) {
                // The abort flag is checked before each task starts; a task that is already
                // running is stopped through stopNow instead.
                if (nonCDBToPDBProperties.isAbortInitiated()) {
                    throw new AutoUpgException(Constants.ERROR3007);
                }
                String taskName = Utilities.getClassName(currentTask.getClass());
                addJobContext(this.TASKNAME, taskName);
                // Status "1" stays saved if the task fails, and supportResume reads it on the next
                // run.
                addJobContext(this.TASKSTATUS, String.valueOf(1));
                logger.info(lang.entxt("STARTING_TASK", taskName));
                this.currentTask.action();
                logger.info(lang.entxt("ENDING_TASK", taskName));
                // Percentage of this run's tasks that are done; for example, with 3 tasks, after
                // the first one (3 - 2) * 100 / 3 = 33.
                stageNonCDBToPDBProgress.update((int) (((totalTasks - taskQueue.size()) * 100) / totalTasks), "");
                addJobContext(this.TASKSTATUS, String.valueOf(0));
            }
        } catch (AutoUpgException aex) {
            // Only AutoUpgException is written as an error status; other exceptions pass through,
            // with only the finally block run.
            stageNonCDBToPDBProgress.writeStatusError(aex);
            throw aex;
        } finally {
            nonCDBToPDBProperties.getLogger().stopStageLogger();
            // Clearing the task releases stopNow, which waits for this field to become null.
            this.currentTask = null;
        }
        // Removed so that a later run starts with the full list.
        removeJobContext(this.TASKNAME);
        removeJobContext(this.TASKSTATUS);
        stageNonCDBToPDBProgress.writeStatusSuccess();
    }

    private NonCDBToPDBProperties getNonCDBProperties() {
        // Lower-cased below, e.g. db name ORCL gives noncdb_to_pdb_orcl.log.
        final String lName = "noncdb_to_pdb_" + uc.getDbName() + ".log";
        // The stage log file goes in the NONCDB_TO_PDB_DIR directory and shares the job logger's
        // local and incident loggers and its debug setting.
        final UpgLogger nonCDBToPDBLogger = new UpgLoggerBuilder(
                uc.path(Directories.NONCDB_TO_PDB_DIR.name()))
                .newAppender(lName.toLowerCase())
                .shareLocalLoggers(logger)
                .shareIncidentLoggers(logger)
                .debug(logger.isDebug())
                .create();

        return new NonCDBToPDBProperties.NonCDBBuilder()
                .job(super.getJob().getJobId())
                .logger(nonCDBToPDBLogger)
                .uc(this.uc)
                .stage(Stage.NONCDBTOPDB)
                .build();
    }

    /**
     * Joins task class names with commas, for example "StartDB,DropGRP"; an empty list gives an
     * empty string.
     */
    private String getClassList(List<AbstractNonCDBToPDB> taskList) {
        final StringBuilder sb = new StringBuilder();
        for (AbstractNonCDBToPDB task : taskList) {
            sb.append(Utilities.getClassName(task.getClass())).append(",");
        }
        return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    @Override
    public void stopNow() {
        // Set first so that no queued task starts after the current one is stopped.
        nonCDBToPDBProperties.setAbortInitiated();
        final AbstractNonCDBToPDB task = this.currentTask;
        if (task != null) {
            task.stopNow();
            try {
                // Polls every two seconds until the finally block of executeNonCDBToPDB clears the
                // current task.
                while (this.currentTask != null) {
                    Thread.sleep(2000);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns without waiting any further.
                Thread.currentThread().interrupt();
            }
        }
    }
}
