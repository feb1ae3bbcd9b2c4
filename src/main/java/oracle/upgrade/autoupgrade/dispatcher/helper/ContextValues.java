package oracle.upgrade.autoupgrade.dispatcher.helper;

/**
 * The keys of what a job's context keeps between its stages and runs.
 */
public enum ContextValues {
    /**
     * "y" when the source database is a cluster database, found in the drain.
     */
    rac
}
