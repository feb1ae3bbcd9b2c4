package oracle.upgrade.commons.pojos;

import java.io.Serializable;

import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * One database's work in a run: its entry, the stage it is in and how that stage went. Kept in
 * the jobs table, which a later run of the same command resumes from.
 */
public class Job implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * How the job's current stage went.
     */
    public enum Status {
        RUNNING, FINISHED, FAILED
    }

    private final int jobId;
    private final UpgradeConfig uc;
    private Stage stage = Stage.SETUP;
    private Status status = Status.RUNNING;
    private String message = "";

    public Job(int jobId, UpgradeConfig uc) {
        this.jobId = jobId;
        this.uc = uc;
        uc.setJobId(jobId);
    }

    public int getJobId() {
        return jobId;
    }

    public String getDbname() {
        return uc.getDbName();
    }

    public UpgradeConfig getUc() {
        return uc;
    }

    public Stage getStage() {
        return stage;
    }

    public String getStageName() {
        return stage.name();
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public void setState(Stage stage, Status status, String message) {
        this.stage = stage;
        this.status = status;
        this.message = message;
    }
}
