package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * One database's work in a run: its entry, the stage it is in and how that stage went, and the
 * context its tasks keep to resume. Kept in the jobs table, which a later run of the same command
 * resumes from.
 */
public class Job implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int jobId;
    private final UpgradeConfig uc;
    private final String logExtension;
    private Stage stage = Stage.SETUP;
    private Operation operation = Operation.PREPARING;
    private Status status = Status.RUNNING;
    private String message = "";
    private String details = "";
    private long endTime = 0;
    private final Map<String, String> context = new HashMap<>();

    public Job(int jobId, UpgradeConfig uc) {
        this.jobId = jobId;
        this.uc = uc;
        this.logExtension = uc.getSID().toLowerCase();
        uc.setJobId(jobId);
    }

    public int getJobId() {
        return jobId;
    }

    public String getDbname() {
        return uc.getDbName();
    }

    /**
     * @return the part of the job's log file names that tells the database: its SID when the job
     * began (a non-CDB made a PDB takes its CDB's SID)
     */
    public String getLogExtension() {
        return logExtension;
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

    public Operation getOperation() {
        return operation;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    public Map<String, String> getContext() {
        return context;
    }

    public synchronized void setStage(Stage stage) {
        this.stage = stage;
    }

    public synchronized void setOperationAndStatus(Operation operation, Status status) {
        this.operation = operation;
        this.status = status;
    }

    public synchronized void setMessage(String message) {
        this.message = message;
    }

    public synchronized void setDetails(String details) {
        this.details = details;
    }

    /**
     * @param endTime when the job ended, in milliseconds; 0 while it runs
     */
    public synchronized void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
