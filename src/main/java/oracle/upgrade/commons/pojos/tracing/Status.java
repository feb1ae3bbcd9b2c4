package oracle.upgrade.commons.pojos.tracing;

/**
 * How a job's current stage went.
 */
public enum Status {
    RUNNING, FINISHED, ERROR
}
