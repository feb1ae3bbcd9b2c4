package oracle.upgrade.commons.pojos;

import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * A check's outcome in one container: its name (upper case, as the checklist has it), stage,
 * severity, whether it has a fixup, and the values a failed check gave.
 */
public final class CheckResult {
    private final String checkName;
    private final Stage stage;
    private final String severity;
    private final boolean fixable;
    private final String[] values;

    public CheckResult(String checkName, Stage stage, String severity, boolean fixable, String[] values) {
        this.checkName = checkName;
        this.stage = stage;
        this.severity = severity;
        this.fixable = fixable;
        this.values = values;
    }

    public String getCheckName() {
        return checkName;
    }

    public Stage getStage() {
        return stage;
    }

    public String getSeverity() {
        return severity;
    }

    public boolean isFixable() {
        return fixable;
    }

    public String[] getValues() {
        return values;
    }
}
