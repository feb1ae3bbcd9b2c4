package oracle.upgrade.commons.pojos;

/**
 * Instance status as SYS.V$INSTANCE gives it; CLOSED when the instance cannot be reached.
 */
public enum DBStatus {
    OPEN("OPEN"), MOUNTED("MOUNTED"), OPEN_MIGRATE("OPEN MIGRATE"), STARTED("STARTED"), CLOSED("CLOSED");

    private final String columnVal;

    DBStatus(String columnVal) {
        this.columnVal = columnVal;
    }

    public String getColumnVal() {
        return columnVal;
    }

    public static DBStatus getStatus(String columnVal) {
        for (DBStatus status : values()) {
            if (status.columnVal.equalsIgnoreCase(columnVal.trim())) {
                return status;
            }
        }
        return CLOSED;
    }
}
