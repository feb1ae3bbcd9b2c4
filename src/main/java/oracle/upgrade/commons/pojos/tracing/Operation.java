package oracle.upgrade.commons.pojos.tracing;

/**
 * What a job is doing in its stage.
 */
public enum Operation {
    PREPARING, EXECUTING, STOPPED
}
