package oracle.upgrade.commons.pojos.tracing;

/**
 * The stages a job goes through.
 */
public enum Stage {
    SETUP, GRP, PREUPGRADE, PRECHECKS, PREFIXUPS, DRAIN, DBUPGRADE, POSTCHECKS, POSTFIXUPS, POSTUPGRADE,
    NONCDBTOPDB, GRPRESTORE;

    /**
     * @return whether this is a check or fixup stage before the upgrade
     */
    public boolean isPre() {
        return this == PRECHECKS || this == PREFIXUPS;
    }

    /**
     * @return whether this is a check or fixup stage after the upgrade
     */
    public boolean isPost() {
        return this == POSTCHECKS || this == POSTFIXUPS;
    }
}
