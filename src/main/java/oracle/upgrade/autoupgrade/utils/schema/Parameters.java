/*
 * Maps each internal item to the file or buffer name that val() returns, e.g. JOBS_TABLE.val() is
 * "upgradeJobs.bin".
 */
package oracle.upgrade.autoupgrade.utils.schema;

public enum Parameters {
    SETTINGS("oBuffer"), JOBS_TABLE("upgradeJobs.bin"), FX_TXN_LOG("fxtxn.log"), JOBS_INDEX("jmBuffer"),
    DEFAULT_INTERNAL_CONFIG("autoupg.cfg"), DB_STATE("dbstate"), CHECKLIST("checklist");

    private String value;

    Parameters(String value) {
        this.value = value;
    }

    public String val() {
        return value;
    }
}
