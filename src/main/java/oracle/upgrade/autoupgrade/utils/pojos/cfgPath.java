package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * Paths of the bundled config templates, below the resources folder.
 */
public enum cfgPath {
    INTERNAL_SETTING("common/config/internal_settings.cfg"),
    SAMPLE_USER_CONFIG("common/config/sample_config.cfg");

    private final String val;

    cfgPath(String val) {
        this.val = val;
    }

    public String val() {
        return val;
    }
}
