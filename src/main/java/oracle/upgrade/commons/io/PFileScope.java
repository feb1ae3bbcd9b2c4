package oracle.upgrade.commons.io;

/**
 * The parameter files a job keeps in its temp folder: as the database had them before the
 * upgrade, for the upgrade itself, and for after it.
 */
public enum PFileScope {
    BEFORE_UPGRADE("before_upgrade_pfile_"), DURING_UPGRADE("during_upgrade_pfile_"),
    AFTER_UPGRADE("after_upgrade_pfile_");

    private final String prefix;

    PFileScope(String prefix) {
        this.prefix = prefix;
    }

    public String getFileNamePrefix() {
        return prefix;
    }

    public String getFileName(String sid) {
        return prefix + sid + ".ora";
    }
}
