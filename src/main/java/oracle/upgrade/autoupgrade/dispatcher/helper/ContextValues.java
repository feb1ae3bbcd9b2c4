package oracle.upgrade.autoupgrade.dispatcher.helper;

/**
 * The keys of what a job's context keeps between its stages and runs.
 */
public enum ContextValues {
    /**
     * "y" when the source database is a cluster database, found in the drain.
     */
    rac,
    /**
     * The name of the job's guaranteed restore point, once it is dropped: the job can no longer
     * be restored, and the drop is not run again.
     */
    grpDropped
}
