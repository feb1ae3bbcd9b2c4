package oracle.upgrade.autoupgrade.utils.schema;

import java.util.Optional;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * The base of a job's workers: it finds the job by its id in the jobs table and keeps its stage,
 * operation, status, message, details and context (which is saved with the jobs table, so that a
 * later run resumes from it).
 */
public abstract class BackBone {
    private int jobId;

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public Job getJob() {
        return AutoUpgMain.jobsTable.get(jobId);
    }

    public Optional<String> getJobContext(String key) {
        return Optional.ofNullable(getJob().getContext().get(key));
    }

    public void addJobContext(String key, String value) {
        getJob().getContext().put(key, value);
    }

    public void removeJobContext(String key) {
        getJob().getContext().remove(key);
    }

    public void updateStage(Stage stage) {
        getJob().setStage(stage);
    }

    public void updateMessage(String message) {
        getJob().setMessage(message);
    }

    public void updateDetails(String details) {
        getJob().setDetails(details);
    }

    public void updateMessageAndDetails(String message, String details) {
        updateMessage(message);
        updateDetails(details);
    }

    public void updateOperationAndStatus(Operation operation, Status status) {
        getJob().setOperationAndStatus(operation, status);
    }

    public void updateOperationAndStatusAndMessage(Operation operation, Status status, String message) {
        updateOperationAndStatus(operation, status);
        updateMessage(message);
    }

    public void updateAllFields(Stage stage, Operation operation, Status status, String message) {
        updateStage(stage);
        updateOperationAndStatusAndMessage(operation, status, message);
    }

    /**
     * The job runs again after its end, so it is given a new end time when this work is done.
     */
    public void resetJobEndTime() {
        getJob().setEndTime(System.currentTimeMillis());
    }

    /**
     * The heartbeat of long work: tells, through progress.json's time, that the job is alive.
     */
    public void pulse() {
        JobProgress progress = ManageProgress.getInstance().getJob(getJob().getUc().getSID());
        if (progress != null) {
            progress.update(Utilities.getUtcDate());
        }
    }
}
