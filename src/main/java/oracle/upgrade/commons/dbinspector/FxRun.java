package oracle.upgrade.commons.dbinspector;

/**
 * The runfix value of a checklist entry: run the fixup, do not run it, skip the check
 * altogether (_SKIP), or no fixup exists (N/A).
 */
public enum FxRun {
    YES, NO, SKIP, NOT_AVAILABLE
}
