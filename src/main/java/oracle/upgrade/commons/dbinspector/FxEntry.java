/*
 * Immutable record of one parsed fixup, holding its check name, stage, fixup availability, runfix
 * choice and severity.
 */
package oracle.upgrade.commons.dbinspector;

import java.util.Objects;

import oracle.upgrade.commons.pojos.tracing.Stage;

//Every fx entry, contains the following:
// check | stage | runfix | fixup_available | severity
public class FxEntry {

    private final String checkName;
    private final Stage stage;
    private final boolean fixupAvailable;
    private final FxRun runFix;
    private final String severity;

    private FxEntry(final String checkName,
                    final Stage stage,
                    final boolean fixupAvailable,
                    final FxRun runFix,
                    final String severity){
        this.checkName = checkName;
        this.stage = stage;
        this.fixupAvailable = fixupAvailable;
        this.runFix = runFix;
        this.severity = severity;
    }

    public static FxEntry newInstance(final String checkName,
                                     final Stage stage,
				      final boolean fixupAvailable,
                                     final FxRun runFix,
                                     final String severity){
        return new FxEntry(checkName, stage, fixupAvailable, runFix, severity);
    }

    // Used to re-execute fixups that failed in a previous run.
    public static FxEntry newMinimalInstance(final String checkName){
        // These entries carry only a real check name: runFix is null and the other fields take
        // fixed values, so code reading them must not expect runFix to be set.
        return new FxEntry(checkName, Stage.PREFIXUPS, false, null, "N/A");
    }

    public String getCheckName() {
        return checkName;
    }

    public Stage getStage() {
        return stage;
    }

    public boolean getFixupAvailable() {
        return fixupAvailable;
    }

    public FxRun getRunFix() {
        return runFix;
    }

    public String getSeverity() {
        return severity;
    }

    @Override
    public String toString(){
        // A null runFix prints as "null" instead of calling name() on it.
        return this.getCheckName() + " " + this.getStage() + " " +
                (this.getRunFix() == null ? null : this.getRunFix().name()) + " " + this.getFixupAvailable() + " " +this.getSeverity();
    }

    /**
     * Equality and hashCode use only the check name, so two entries for the same check with a
     * different stage or runfix are equal, and a HashSet keeps just one of them.
     */
    @Override
    public boolean equals(final Object o){
        if (! (o instanceof FxEntry)) return false;
        final FxEntry oo = (FxEntry) o;
        return this.getCheckName().equals(oo.getCheckName());
    }

    @Override
    public int hashCode(){
        return Objects.hashCode(this.getCheckName());
    }
}
