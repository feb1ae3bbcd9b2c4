package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * The internal settings, each under its key in the settings file.
 */
public enum SysParameter {
    DB_UPGRADE_FATAL_ERRORS("db_upgrade_fatal_errors"),
    HEARTBEAT_HEARTBEAT_RETRIES("heartbeat.heartbeat_retries");

    private final String val;

    SysParameter(String val) {
        this.val = val;
    }

    public String val() {
        return val;
    }
}
