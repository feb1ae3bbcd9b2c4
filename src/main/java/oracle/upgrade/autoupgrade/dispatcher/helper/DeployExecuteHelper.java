/*
 * Takes the stage names off the queue one at a time and hands each Stage to ExecutionWrapper.
 * RUNNING is recorded before each stage, and FINISHED or ERROR after it. The constructor trims the
 * queue so the job resumes at its recorded stage. killStage sets a flag that is checked before
 * each stage.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.util.Queue;

import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Runs a job's stage queue in order: each stage is recorded on the job, in status.json and in
 * progress.json, and the first stage that fails stops the job. A job that failed at a stage of the
 * queue resumes at that stage.
 */
public class DeployExecuteHelper extends BackBone {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final Queue<String> queue;
    private final ExecutionWrapper wrapper;
    /**
     * Volatile because killStage may be called from a thread other than the one running
     * executeDeploy.
     */
    private volatile boolean killed = false;

    public DeployExecuteHelper(UpgradeConfig uc, int jobId, UpgLogger logger, Queue<String> queue, ExecutionWrapper wrapper) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.queue = queue;
        this.wrapper = wrapper;
        // Stages ahead of the job's recorded stage are polled off and logged. With the queue
        // PRECHECKS, PREFIXUPS, DRAIN, DBUPGRADE and DRAIN recorded, the first two are dropped and
        // DRAIN runs first. A recorded stage not in the queue leaves the whole queue to run.
        if (queue.contains(getJob().getStageName())) {
            while (!queue.peek().equals(getJob().getStageName())) {
                logger.info(lang.entxt("STAGE_ALREADY_DONE", queue.poll()));
            }
        }
    }

    public void executeDeploy() throws AutoUpgException {
        String stageName;
        while ((stageName = queue.poll()) != null) {
            // The flag is checked after the poll, so the stage just taken is dropped and the job
            // ends with ERROR3007.
            if (killed) {
                throw new AutoUpgException(Constants.ERROR3007);
            }
            Stage stage = Stage.valueOf(stageName);
            updateAllFields(stage, Operation.EXECUTING, Status.RUNNING, "");
            ManageProgress.getInstance().getJob(uc.getSID()).setCurrentStage(stageName);
            logger.info(lang.entxt("JOB_STAGE", getJob().getJobId(), stageName));
            try {
                // The outcome text becomes the job message, the stage's completion text in
                // progress and the info of a status entry with code 0.
                String outcome = wrapper.execute(stage);
                updateMessage(outcome);
                ManageProgress.getInstance().getJob(uc.getSID()).getStageProgress(stageName).complete(outcome);
                writeStatus(stageName, 0, Status.FINISHED.name(), outcome, false, "N/A");
            } catch (AutoUpgException | RuntimeException e) {
                logger.error(e.getMessage(), e);
                // String.valueOf writes the text null when the exception has no message.
                updateOperationAndStatusAndMessage(Operation.STOPPED, Status.ERROR, String.valueOf(e.getMessage()));
                writeStatus(stageName, 11, Status.ERROR.name(), "N/A", true, String.valueOf(e.getMessage()));
                throw e instanceof AutoUpgException ? (AutoUpgException) e
                        : new AutoUpgException(Constants.ERROR1510 + "#" + e);
            }
        }
    }

    /**
     * Stops the job before its next stage.
     */
    public void killStage() {
        killed = true;
    }

    private void writeStatus(String stage, int status, String reason, String info, boolean isError, String errorMsg) {
        // An UpgException while writing status.json is only logged as a warning, so it does not
        // fail the stage.
        try {
            ManageStatus.getInstance().writeJsonStatus(uc.getDbName(), stage, status, "N/A", reason, "N/A", info,
                    isError, errorMsg);
        } catch (UpgException e) {
            logger.warn(lang.entxt("ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE")), e);
        }
    }
}
