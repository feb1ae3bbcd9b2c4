package oracle.upgrade.commons.pojos;

/**
 * A check's run in one container: its result, or the error that kept it from running.
 */
public final class ResultGear {
    private final String conName;
    private final CheckResult result;
    private final boolean successful;
    private final String errorMessage;

    /**
     * @param errorMessage why the check could not run, or null when it ran
     */
    public ResultGear(String conName, CheckResult result, boolean successful, String errorMessage) {
        this.conName = conName;
        this.result = result;
        this.successful = successful;
        this.errorMessage = errorMessage;
    }

    public String getConName() {
        return conName;
    }

    public CheckResult getResult() {
        return result;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public boolean isExecutionError() {
        return errorMessage != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
