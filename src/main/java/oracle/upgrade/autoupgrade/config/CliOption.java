/*
 * Lists the command-line options and gives each one the exact name the parser matches, read
 * through val(); note that the zip destination option is named with the single letter "d".
 */
package oracle.upgrade.autoupgrade.config;

/**
 * AutoUpgrade CLI Options
 */
public enum CliOption {

    SETTINGS("settings"),
    CONFIG("config"),
    CONFIG_VALUES("config_values"),
    HELP("help"),
    MODE("mode"),
    VERSION("version"),
    DEBUG("debug"),
    RESTORE_ON_FAIL("restore_on_fail"),
    NO_CONSOLE("noconsole"),
    CONSOLE("console"),
    CREATE_SAMPLE("create_sample_file"),
    CLEAR_RECOVERY_DATA("clear_recovery_data"),
    ZIP("zip"),
    SID("sid"),
    ZIP_DESTINATION("d");

    private final String val;

    public String val() {
        return val;
    }

    CliOption(final String val) {
        this.val = val;
    }


}
