package oracle.upgrade.commons.pojos.tracing;

import oracle.upgrade.autoupgrade.utils.pojos.Directories;

/**
 * The stages a job goes through.
 */
public enum Stage {
    SETUP, GRP, PREUPGRADE, PRECHECKS, PREFIXUPS, DRAIN, DBUPGRADE, POSTCHECKS, POSTFIXUPS, POSTUPGRADE,
    NONCDBTOPDB, GRPRESTORE;

    /**
     * @return the stage's place in a job's run
     */
    public int getVal() {
        return ordinal();
    }

    /**
     * @return the job folder where the stage writes its files
     */
    public Directories getDirectory() {
        return this == DRAIN ? Directories.DRAIN_DIR : Directories.NONCDB_TO_PDB_DIR;
    }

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
