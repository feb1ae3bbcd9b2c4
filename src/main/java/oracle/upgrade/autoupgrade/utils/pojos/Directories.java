package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * The folders of a job, below its database's log folder and its job id (UpgradeConfig.path).
 */
public enum Directories {
    JOB_DIRECTORY(""), TEMP_DIR("temp"), PRECHECKS_DIR("prechecks"), PREUPGRADE_DIR("preupgrade"), DRAIN_DIR("drain"),
    NONCDB_TO_PDB_DIR("noncdbtopdb"), DBUPGRADE_DIR("dbupgrade"), POSTCHECKS_DIR("postchecks");

    private final String folder;

    Directories(String folder) {
        this.folder = folder;
    }

    public String getFolder() {
        return folder;
    }
}
