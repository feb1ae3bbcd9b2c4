package oracle.upgrade.commons.pojos;

/**
 * The database's recovery area (db_recovery_file_dest) and the size it needs for the upgrade.
 * Sizes are in bytes.
 */
public final class RecoveryInfo {
    private final String name;
    private final long limit;
    private final long used;
    private final long minFraSize;
    private final boolean archivelogInFra;

    /**
     * @param name            db_recovery_file_dest, empty when it is not set
     * @param limit           db_recovery_file_dest_size
     * @param used            the space its files take now
     * @param minFraSize      the size it needs for the upgrade: what it holds now plus the logs the
     *                        upgrade writes into it
     * @param archivelogInFra whether archived logs go to the recovery area
     */
    public RecoveryInfo(String name, long limit, long used, long minFraSize, boolean archivelogInFra) {
        this.name = name;
        this.limit = limit;
        this.used = used;
        this.minFraSize = minFraSize;
        this.archivelogInFra = archivelogInFra;
    }

    public boolean get_db_fra_set() {
        return !name.isEmpty();
    }

    public boolean get_is_archivelog_in_fra() {
        return archivelogInFra;
    }

    public String getName() {
        return name;
    }

    public long getLimit() {
        return limit;
    }

    public long getUsed() {
        return used;
    }

    /**
     * @return what is left under the limit (negative when the area is over it)
     */
    public long getAvail() {
        return limit - used;
    }

    public long getMinFraSize() {
        return minFraSize;
    }

    /**
     * @return how much the limit must grow for the upgrade; zero or less when it is large enough
     */
    public long getAdditionalSize() {
        return minFraSize - limit;
    }

    /**
     * @return the free disk space the area grows into during the upgrade
     */
    public long getMinFreespaceReqd() {
        return minFraSize - used;
    }
}
