package oracle.upgrade.commons.pojos;

/**
 * A fixup's run in one container; a runtime error is a fixup that failed.
 */
public final class FixupResult {
    private final String conName;
    private final String checkName;
    private final String errorMessage;

    /**
     * @param errorMessage why the fixup failed, or null when it went well
     */
    public FixupResult(String conName, String checkName, String errorMessage) {
        this.conName = conName;
        this.checkName = checkName;
        this.errorMessage = errorMessage;
    }

    public String getConName() {
        return conName;
    }

    public String getCheckName() {
        return checkName;
    }

    public boolean isRuntimeError() {
        return errorMessage != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
