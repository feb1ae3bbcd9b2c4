/*
 * Plain getters and setters over fields, with no checks: each link of the chain reads what earlier
 * links set, so a value stays null or false until the link that sets it has run, and the order of
 * the links matters. userActions starts as an empty map with no setter, so links fill that same
 * map through its getter. firstExecution starts true. upgFatalErrors has only a setter and shows
 * up only in toString. setSettings stores the built Settings, which AutoUpgMain takes through
 * getSettings once processing returns.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

import org.apache.commons.cli.CommandLine;

/**
 * What the links of CLIProcessor's chain find, handed from one to the next until SettingsMaker
 * builds the Settings from it.
 */
public final class SettingsGear {
    private boolean debug;
    private DeployMode deployMode;
    private boolean console;
    private boolean restoreOnFail;
    /**
     * The parsed command line from Apache Commons CLI; null until a link parses the arguments.
     */
    private CommandLine optionsList;
    private Map<String, String> buildInfo;
    private boolean disableRecovery;
    private boolean zip;
    private String configValues;
    private String userConfigFile;
    private String internalConfigFile;
    private String logsBase;
    private String globalLogsBase;
    private String configFilesBase;
    private String sqlFileDir;
    private String stateFile;
    private UpgLogger logger;
    /**
     * Starts true, so the run counts as a first execution unless a link sets it false.
     */
    private boolean firstExecution = true;
    private String userConfigChecksum;
    private String internalConfigChecksum;
    private Map<String, Map<String, String>> entries;
    /**
     * Made here and never replaced, so every link that reads it through the getter shares this one
     * map.
     */
    private Map<ConfigParameter, Object> userActions = new HashMap<>();
    private Map<SysParameter, String> rawSettings;
    /**
     * No getter: these errors are read back only by toString.
     */
    private List<String> upgFatalErrors;
    private List<UpgradeConfig> upgradeConfigs;
    /**
     * Stays null until a link stores the built settings, and AutoUpgMain reads it right after
     * processing.
     */
    private Settings settings;

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public DeployMode getDeployMode() {
        return deployMode;
    }

    public void setDeployMode(DeployMode deployMode) {
        this.deployMode = deployMode;
    }

    public boolean isConsole() {
        return console;
    }

    public void setConsole(boolean console) {
        this.console = console;
    }

    public boolean isRestoreOnFail() {
        return restoreOnFail;
    }

    public void setRestoreOnFail(boolean restoreOnFail) {
        this.restoreOnFail = restoreOnFail;
    }

    public CommandLine getOptionsList() {
        return optionsList;
    }

    public void setOptionsList(CommandLine optionsList) {
        this.optionsList = optionsList;
    }

    public Map<String, String> getBuildInfo() {
        return buildInfo;
    }

    public void setBuildInfo(Map<String, String> buildInfo) {
        this.buildInfo = buildInfo;
    }

    public boolean isDisableRecovery() {
        return disableRecovery;
    }

    public void setDisableRecovery(boolean disableRecovery) {
        this.disableRecovery = disableRecovery;
    }

    public boolean isZip() {
        return zip;
    }

    public void setZip(boolean zip) {
        this.zip = zip;
    }

    public String getConfigValues() {
        return configValues;
    }

    public void setConfigValues(String configValues) {
        this.configValues = configValues;
    }

    public String getUserConfigFile() {
        return userConfigFile;
    }

    public void setUserConfigFile(String userConfigFile) {
        this.userConfigFile = userConfigFile;
    }

    /**
     * @return the -settings file, or "default" for the bundled template
     */
    public String getInternalConfigFile() {
        return internalConfigFile;
    }

    public void setInternalConfigFile(String internalConfigFile) {
        this.internalConfigFile = internalConfigFile;
    }

    /**
     * @return the config's global.autoupg_log_dir
     */
    public String getLogsBase() {
        return logsBase;
    }

    public void setLogsBase(String logsBase) {
        this.logsBase = logsBase;
    }

    public String getGlobalLogsBase() {
        return globalLogsBase;
    }

    public void setGlobalLogsBase(String globalLogsBase) {
        this.globalLogsBase = globalLogsBase;
    }

    public String getConfigFilesBase() {
        return configFilesBase;
    }

    public void setConfigFilesBase(String configFilesBase) {
        this.configFilesBase = configFilesBase;
    }

    public String getSqlFileDir() {
        return sqlFileDir;
    }

    public void setSqlFileDir(String sqlFileDir) {
        this.sqlFileDir = sqlFileDir;
    }

    public String getStateFile() {
        return stateFile;
    }

    public void setStateFile(String stateFile) {
        this.stateFile = stateFile;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public void setLogger(UpgLogger logger) {
        this.logger = logger;
    }

    public boolean isFirstExecution() {
        return firstExecution;
    }

    public void setFirstExecution(boolean firstExecution) {
        this.firstExecution = firstExecution;
    }

    public String getUserConfigChecksum() {
        return userConfigChecksum;
    }

    public void setUserConfigChecksum(String userConfigChecksum) {
        this.userConfigChecksum = userConfigChecksum;
    }

    public String getInternalConfigChecksum() {
        return internalConfigChecksum;
    }

    public void setInternalConfigChecksum(String internalConfigChecksum) {
        this.internalConfigChecksum = internalConfigChecksum;
    }

    /**
     * @return per database entry (by its prefix), the value of each parameter by name
     */
    public Map<String, Map<String, String>> getEntries() {
        return entries;
    }

    public void setEntries(Map<String, Map<String, String>> entries) {
        // The map is stored as given, not copied, so later changes to it show through getEntries.
        this.entries = entries;
    }

    /**
     * @return the global before and after actions
     */
    public Map<ConfigParameter, Object> getUserActions() {
        return userActions;
    }

    public Map<SysParameter, String> getRawSettings() {
        return rawSettings;
    }

    public void setRawSettings(Map<SysParameter, String> rawSettings) {
        this.rawSettings = rawSettings;
    }

    public void setUpgFatalErrors(List<String> upgFatalErrors) {
        this.upgFatalErrors = upgFatalErrors;
    }

    public List<UpgradeConfig> getUpgradeConfigs() {
        return upgradeConfigs;
    }

    public void setUpgradeConfigs(List<UpgradeConfig> upgradeConfigs) {
        // Stored as given; toString prints one line per entry of this list.
        this.upgradeConfigs = upgradeConfigs;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    @Override
    public String toString() {
        // Null fields come out as the word null, so a partly filled gear can still be printed.
        StringBuilder sb = new StringBuilder("Settings:")
                .append(" mode=").append(deployMode).append(" debug=").append(debug)
                .append(" console=").append(console).append(" restoreOnFail=").append(restoreOnFail)
                .append(" firstExecution=").append(firstExecution)
                .append(" config=").append(userConfigFile).append(" (").append(userConfigChecksum).append(")")
                .append(" settings=").append(internalConfigFile).append(" (").append(internalConfigChecksum).append(")")
                .append(" logs=").append(logsBase).append(" globalLogs=").append(globalLogsBase)
                .append(" sqlFiles=").append(sqlFileDir).append(" state=").append(stateFile)
                .append(" userActions=").append(userActions).append(" sysParams=").append(rawSettings)
                .append(" fatalErrors=").append(upgFatalErrors);
        // Without config entries only the settings line is printed.
        if (upgradeConfigs != null) {
            for (UpgradeConfig uc : upgradeConfigs) {
                sb.append(System.lineSeparator()).append(uc);
            }
        }
        return sb.toString();
    }
}
