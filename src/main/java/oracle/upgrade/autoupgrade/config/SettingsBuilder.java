/*
 * A fluent, mutable builder that gathers every value the Settings constructor reads. Each setter
 * stores its argument and returns this for chaining, and the package-private Settings constructor
 * pulls the values back through the getters. create derives the deploy flag from the deployment
 * mode unless zip is set. Lists and maps are handed over by reference, so the sysParams map
 * accumulated here is the same instance that each created Settings holds.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

public final class SettingsBuilder {

    /**
     * Unset fields reach Settings as these defaults: null for objects and false for flags.
     */
    private UpgLogger logger = null;
    private String autoUpgLogs = null;
    private String configFilePath = null;
    private String settingsFilePath = null;
    private boolean console = false;
    /**
     * Must be set before create whenever zip is false, otherwise the equals calls in create throw
     * NullPointerException.
     */
    private DeployMode depMode = null;
    private boolean isFirstExecution = false;
    private Map<String, String> build = null;
    private boolean debug = false;
    private List<UpgradeConfig> dbs = null;
    /**
     * Created once and never replaced; addSysParams merges into it and each Settings built from
     * this builder shares it.
     */
    private final Map<SysParameter, String> sysParams = new HashMap<>();
    private boolean restoreOnFail = false;
    /**
     * When zip is false, create overwrites whatever setDeploy stored here.
     */
    private boolean deploy = false;
    private String configFilesBase = null;
    private String stateFile = null;
    private UserAction beforeAction = null;
    private UserAction afterAction = null;
    private String userConfigChecksum = null;
    private String internalConfigChecksum = null;
    private String glbLogsBase = null;
    private boolean zip = false;
    private List<String> sid = null;
    private String zipDestination = null;
    private String sqlFileDir = null;

    /**
     * With zip false, deploy becomes true for DEPLOY, FIXUPS or UPGRADE and false for any other
     * mode, even after setDeploy(true); for example, FIXUPS with setDeploy(false) still yields
     * true. With zip true, the setDeploy value and a null depMode are kept as they are.
     */
    public Settings create() {
        if (!zip) {
            boolean isDeploy    = this.depMode.equals(DeployMode.DEPLOY);
            boolean isFixUps    = this.depMode.equals(DeployMode.FIXUPS);
            boolean isUpgrade   = this.depMode.equals(DeployMode.UPGRADE);
            this.deploy = isDeploy || isFixUps || isUpgrade;
        }
        // Calling create again on the same builder yields another Settings that shares the same
        // lists and sysParams map.
        return new Settings(this);
    }

    public SettingsBuilder setAutoUpgLogs(final String autoUpgLogs) {
        this.autoUpgLogs = autoUpgLogs;
        return this;
    }

    public SettingsBuilder setConfigFilesBase(final String configFilesBase) {
        this.configFilesBase = configFilesBase;
        return this;
    }

    public SettingsBuilder setUserConfigChecksum(String checksum) {
        this.userConfigChecksum = checksum;
        return this;
    }

    public SettingsBuilder setInternalConfigChecksum(String checksum) {
        this.internalConfigChecksum = checksum;
        return this;
    }

    public SettingsBuilder setGlobalLogsBase(final String glbLogsBase) {
        this.glbLogsBase = glbLogsBase;
        return this;
    }

    public SettingsBuilder setStateFile(final String stateFile) {
        this.stateFile = stateFile;
        return this;
    }

    /**
     * Settings keeps this logger as a transient field, so a deserialized Settings needs setLogger
     * before logging.
     */
    public SettingsBuilder setUpgLogger(final UpgLogger logger) {
        this.logger = logger;
        return this;
    }

    public SettingsBuilder setConfigFilePath(final String configFilePath) {
        this.configFilePath = configFilePath;
        return this;
    }

    public SettingsBuilder setSettingsFilePath(final String settingsFilePath) {
        this.settingsFilePath = settingsFilePath;
        return this;
    }

    public SettingsBuilder setConsole(boolean console) {
        this.console = console;
        return this;
    }

    public SettingsBuilder setZip(boolean zip) {
        this.zip = zip;
        return this;
    }

    public SettingsBuilder setSID(List<String> sid) {
        this.sid = sid;
        return this;
    }

    public SettingsBuilder setZipDestination(String zipDestination) {
        this.zipDestination = zipDestination;
        return this;
    }

    public SettingsBuilder setDepMode(final DeployMode depMode) {
        this.depMode = depMode;
        return this;
    }

    /**
     * Only the initial value; Settings can change it later through setFirstExecution.
     */
    public SettingsBuilder setFirstExecution(boolean isFirstExecution) {
        this.isFirstExecution = isFirstExecution;
        return this;
    }

    public SettingsBuilder setBuild(final Map<String, String> build) {
        this.build = build;
        return this;
    }

    public SettingsBuilder setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /**
     * Both findUpgradeConfigFromSID methods in Settings iterate this list, so leaving it null
     * makes them throw NullPointerException.
     */
    public SettingsBuilder setDbs(final List<UpgradeConfig> dbs) {
        this.dbs = dbs;
        return this;
    }

    /**
     * putAll lets a later call replace the value for a key already present. A key never added
     * makes Settings.sysParam return null, and sysIntParam then throws NumberFormatException.
     */
    public SettingsBuilder addSysParams(final Map<SysParameter, String> sysParams) {
        this.sysParams.putAll(sysParams);
        return this;
    }

    /**
     * Only takes effect when zip is true, because create recomputes deploy otherwise.
     */
    public SettingsBuilder setDeploy(final boolean deploy) {
        this.deploy = deploy;
        return this;
    }

    public SettingsBuilder setRestoreOnFail(boolean restoreOnFail) {
        this.restoreOnFail = restoreOnFail;
        return this;
    }

    public SettingsBuilder setAfterAction(final UserAction afterAction) {
        this.afterAction = afterAction;
        return this;
    }

    public SettingsBuilder setBeforeAction(final UserAction beforeAction) {
        this.beforeAction = beforeAction;
        return this;
    }

    public SettingsBuilder setSqlFileDir(final String sqlFileDir) {
        this.sqlFileDir = sqlFileDir;
        return this;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public String getAutoUpgLogs() {
        return autoUpgLogs;
    }

    public String getConfigFilePath() {
        return configFilePath;
    }

    public String getSettingsFilePath() {
        return settingsFilePath;
    }

    public boolean isConsole() {
        return console;
    }

    public boolean isZip() {
        return zip;
    }

    public List<String> getSID() {
        return sid;
    }

    public String getZipDestination() {
        return zipDestination;
    }

    public DeployMode getDepMode() {
        return depMode;
    }

    public boolean isFirstExecution() {
        return isFirstExecution;
    }

    public Map<String, String> getBuild() {
        return build;
    }

    public boolean isDebug() {
        return debug;
    }

    public List<UpgradeConfig> getDbs() {
        return dbs;
    }

    /**
     * Returns the live accumulating map, not a snapshot.
     */
    public Map<SysParameter, String> getSysParams() {
        return this.sysParams;
    }

    public boolean isRestoreOnFail() {
        return restoreOnFail;
    }

    /**
     * Before create this reports the value from setDeploy; after create with zip false it reports
     * the derived value.
     */
    public boolean isDeploy() {
        return deploy;
    }

    public String getConfigFilesBase() {
        return configFilesBase;
    }

    public String getStateFile() {
        return stateFile;
    }

    public UserAction getBeforeAction() {
        return beforeAction;
    }

    public UserAction getAfterAction() {
        return afterAction;
    }

    public String getUserConfigChecksum() {
        return this.userConfigChecksum;
    }

    public String getInternalConfigChecksum() {
        return this.internalConfigChecksum;
    }


    public String getGlobalLogsBase() {
        return this.glbLogsBase;
    }

    public String getSqlFileDir() {
        return this.sqlFileDir;
    }
}
