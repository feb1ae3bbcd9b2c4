package oracle.upgrade.commons.pojos.tracing;

/**
 * The stages a job goes through.
 */
public enum Stage {
    SETUP, GRP, PREUPGRADE, PRECHECKS, PREFIXUPS, DRAIN, DBUPGRADE, POSTCHECKS, POSTFIXUPS, POSTUPGRADE,
    NONCDBTOPDB, GRPRESTORE
}
