package oracle.upgrade.commons.pojos;

/**
 * The database's first local archive destination and the archived logs the upgrade is expected
 * to write there.
 */
public final class ArchiveInfo {
    private final String destName;
    private final String destination;
    private final long minArchiveGen;

    /**
     * @param destName      the destination's parameter (e.g. LOG_ARCHIVE_DEST_1), empty when none
     * @param destination   its folder or disk group (+NAME), empty when none
     * @param minArchiveGen bytes of archived logs the upgrade writes; 0 when unknown or when the
     *                      database does not archive
     */
    public ArchiveInfo(String destName, String destination, long minArchiveGen) {
        this.destName = destName;
        this.destination = destination;
        this.minArchiveGen = minArchiveGen;
    }

    public String getDestName() {
        return destName;
    }

    public String getDestination() {
        return destination;
    }

    public long getMinArchiveGen() {
        return minArchiveGen;
    }

    @Override
    public String toString() {
        return "ArchiveInfo[dest_name=" + destName + ", destination=" + destination + ", min_archive_gen="
                + minArchiveGen + "]";
    }
}
