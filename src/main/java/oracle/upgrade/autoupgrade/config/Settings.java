package oracle.upgrade.autoupgrade.config;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

/**
 * The Settings POJO holds the settings passed to each class that needs them.
 * Apart from the logger and the first execution flag, they are immutable.
 */
public final class Settings implements Serializable {

    /**
     * Changing this value makes previously serialized Settings fail to deserialize.
     */
    private static final long serialVersionUID = 819938340460470258L;

    private final Language lang  = Language.getInstance();
    
    /**
     * Are we in debug
     */
    private final boolean debug;
    /**
     * The global log file base
     */
    private final String autoUpgLogs;
    /**
     * The path of the config file
     */
    private final String configFilePath;

    /**
     * The absolutePath of the settings file itself.
     */
    private final String settingsFilePath;

    /**
     * Are we running in console or not.
     */
    private final boolean console;

    /**
     * The logging facility
     */
    private transient UpgLogger logger;

    /**
     * The deployment mode
     */
    private final DeployMode depMode;

    /**
     * We can be in first execution
     */
    private transient boolean firstExecution;

    /**
     * Build information
     */
    private final Map<String, String> build;
    /**
     * Set of databases/upgrade objects that we are running for
     */
    private final List<UpgradeConfig> dbs;

    /**
     * Map of system parameters and their values
     */
    private final Map<SysParameter, String> sysParams;

    /**
     * Whether restore on fail for job is enabled or not
     */
    private final boolean restoreOnFail;

    /**
     * Whether this is a deploy run.
     */
    private final boolean deploy;

    /**
     * Base of the file system hierarchy where config files for a DEPLOY
     * session are going to be copied.
     */
    private final String configFilesBase;

    /**
     * Global logs directory.
     */
    private final String glbLogsBase;

    /**
     * the fully-qualified name of the state file
     */
    private final String stateFile;

    /**
     * user specified action to be executed before
     */
    private final UserAction beforeAction;

    /**
     * user specified action to be executed after
     */
    private final UserAction afterAction;

    /**
     * checksum of the user provided config
     */
    private final String userConfigChecksum;

    /**
     * checksum of the internal config set used to run
     */
    private final String internalConfigChecksum;

    /**
     * Whether the zip option is set
     */
    private final boolean zip;

    /**
     * Optional list of sids for the zip operation
     */
    private final List<String> sid;

    /**
     * Optional destination of the zip
     */
    private final String zipDestination;

    /**
     * SQL files directory
     */
    private final String sqlFileDir;

    /**
     * The String representation is hardcoded.
     *
     * @return a hardcoded message.
     */
    @Override
    public String toString() {
        return "Initialized";
    }

    /**
     * Package-private, so instances are built through SettingsBuilder.create(). Collections are
     * stored as given, not copied: dbs and sid are the lists passed to the builder, and sysParams
     * is the builder's own map, so later addSysParams calls on the builder also change this
     * instance.
     */
    Settings(final SettingsBuilder builder) {
        // logger and firstExecution are transient. After deserialization they are null and false
        // until setLogger and setFirstExecution are called again.
        this.logger = builder.getLogger();
        this.autoUpgLogs = builder.getAutoUpgLogs();
        this.configFilePath = builder.getConfigFilePath();
        this.settingsFilePath = builder.getSettingsFilePath();
        this.console = builder.isConsole();
        this.depMode = builder.getDepMode();
        this.firstExecution = builder.isFirstExecution();
        this.build = builder.getBuild();
        this.debug = builder.isDebug();
        this.dbs = builder.getDbs();
        this.sysParams = builder.getSysParams();
        this.restoreOnFail = builder.isRestoreOnFail();
        this.deploy = builder.isDeploy();
        this.configFilesBase = builder.getConfigFilesBase();
        this.stateFile = builder.getStateFile();
        this.beforeAction = builder.getBeforeAction();
        this.afterAction = builder.getAfterAction();
        this.userConfigChecksum = builder.getUserConfigChecksum();
        this.internalConfigChecksum = builder.getInternalConfigChecksum();
        this.glbLogsBase = builder.getGlobalLogsBase();
        this.zip = builder.isZip();
        this.sid = builder.getSID();
        this.zipDestination = builder.getZipDestination();
        this.sqlFileDir = builder.getSqlFileDir();
    }

    /**
     * Matching is case-insensitive and returns the first match in list order. For a CDB entry, the
     * SID must equal dbName and conName must be CDB$ROOT or one of its PDB names. For a non-CDB
     * entry, conName is ignored. If nothing matches, the result is null, unlike the one-argument
     * overload, which throws. conName must be non-null once a CDB entry's SID matches.
     */
    public UpgradeConfig findUpgradeConfigFromSID(String dbName, String conName){
        for (final UpgradeConfig uc : this.dbs) {
            if(uc.isCdb()){
                if(uc.getSID().compareToIgnoreCase(dbName) == 0) {
                    if (conName.compareToIgnoreCase("CDB$ROOT") == 0) {
                        return uc;
                    }else{
                        for(final String pdb : uc.getPdbNamesList()){
                            if(conName.compareToIgnoreCase(pdb) == 0){
                                return uc;
                            }
                        }
                    }
                }
            }else{
                if(uc.getSID().compareToIgnoreCase(dbName) == 0){
                    return uc;
                }
            }

        }

        return null;
    }

    /**
     * Never returns null. If no SID matches case-insensitively, the miss is logged and an
     * IllegalArgumentException carrying the SID is thrown, which requires the logger to be set.
     */
    public UpgradeConfig findUpgradeConfigFromSID(String sid) {
        for (final UpgradeConfig uc : this.dbs) {
            if (uc.getSID().equalsIgnoreCase(sid)) {
                return uc;
            }
        }

        this.logger.error(lang.entxt("SETTINGS_NO_UC", sid));
        throw new IllegalArgumentException(sid);
    }

    /**
     * The global log file base.
     *
     * @return the global log file base
     */
    public String getAutoUpgLogs() {
        return autoUpgLogs;
    }

    /**
     * Where was the config file specified?
     *
     * @return the config file path
     */
    public String getConfigFilePath() {
        return configFilePath;
    }

    /**
     * Where was the settings file specified?
     *
     * @return the settings file path
     */
    public String getSettingsFilePath() {
        return settingsFilePath;
    }

    /**
     * Are we running console?
     *
     * @return true or false
     */
    public boolean isConsole() {
        return console;
    }

    /**
     * Getter for the deployment mode of AutoUpgrade
     *
     * @return the deployment mode
     */
    public DeployMode getDepMode() {
        return depMode;
    }

    /**
     * Is this the first ever execution?
     *
     * @return true if this is the first ever run
     */
    public boolean isFirstExecution() {
        return firstExecution;
    }

    /**
     * Gets the build information related to this AutoUpgrade instance.
     *
     * @return map of strings
     */
    public Map<String, String> getBuild() {
        return build;
    }

    /**
     * Are we running in debug mode?
     *
     * @return true or false
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * A given list of database refererences and their parameters
     *
     * @return refererences and settings for each database
     */
    public List<UpgradeConfig> getUpgradeConfigEntries() {
        // This is the same list instance given to SettingsBuilder.setDbs, so changes made through
        // it are visible everywhere.
        return this.dbs;
    }

    /**
     * The method points us to a parameter value for a given parameter name.
     *
     * @param parameter a name from a set of whitelisted parameter names.
     * @return the corresponding string value. NULL if not found.
     */
    public String sysParam(final SysParameter parameter) {
        return this.sysParams.get(parameter);
    }

    /**
     * The method points us to a parameter value for a given parameter name,
     * parsed as an integer.
     *
     * @param parameter the parameter
     * @return the integer value
     */
    public int sysIntParam(final SysParameter parameter) {
        // There is no default: a missing parameter (null) or a non-integer value throws
        // NumberFormatException.
        return Integer.parseInt(sysParam(parameter));
    }

    /**
     * Whether the restore on fail option was set for autoUpgrade
     *
     * @return boolean representation of the option
     */
    public boolean isRestoreOnFail() {
        return this.restoreOnFail;
    }

    /**
     * The main log facility
     *
     * @return the logger
     */
    public UpgLogger getLogger() {
        return this.logger;
    }

    /**
     * Is this a deploy run?
     *
     * @return true or false
     */
    public boolean isDeploy() {
        // Unless zip was set, SettingsBuilder.create derived this from depMode, overriding any
        // value given to setDeploy.
        return deploy;
    }

    /**
     * Where did we copy the config files initially
     *
     * @return the base file system directory.
     */
    public String getConfigFilesBase() {
        return configFilesBase;
    }

    /**
     *
     * Global logs directory.
     *
     * @return the global logs folder
     */
    public String getGlobalLogsBase() {
        return this.glbLogsBase;
    }

    /**
     * The state file of the action being performed against this config.
     *
     * @return the file system name to be used for further persistence
     */
    public String getStateFile() {
        return this.stateFile;
    }

    /**
     * Sets the logger for the Settings object.
     *
     * @param logger the logging facility for autoUpgrade
     */
    public void setLogger(final UpgLogger logger) {
        // Needed after deserialization, because logger is transient and comes back null.
        this.logger = logger;
    }

    /**
     * Sets the firstExecution flag for the AutoUpgrade settings instance.
     *
     * @param firstExecution the flag that denotes whether this is the first
     * ever run for this config
     */
    public void setFirstExecution(final boolean firstExecution) {
        this.firstExecution = firstExecution;
    }

    /**
     * If any action needs to be performed as before sequence of jobs executions
     *
     * @return the pojo describing the action
     */
    public UserAction getBeforeAction() {
        return beforeAction;
    }

    /**
     * If any action needs to be performed as after sequence of jobs executions
     *
     * @return the pojo describing the action
     */
    public UserAction getAfterAction() {
        return afterAction;
    }

    /**
     * Gets the user config checksum.
     *
     * @return the user config checksum
     */
    public String getUserConfigChecksum() {
        return userConfigChecksum;
    }

    /**
     * Gets the internal config checksum.
     *
     * @return the internal config checksum
     */
    public String getInternalConfigChecksum() {
        return internalConfigChecksum;
    }

    /**
     * True if ZIP option is configured
     *
     * @return the zip option
     */
    public boolean isZip() {
        return zip;
    }

    /**
     * Gets the list of SIDs when zip option is configured.
     *
     * @return the list of SIDs
     */
    public List<String> getSID() {
        return sid;
    }

    /**
     * Gets the destination of the zip file.
     *
     * @return the destination of the zip file
     */
    public String getZipDestination() {
        return zipDestination;
    }

    /**
     * Gets the local directory with all SQL files.
     *
     * @return directory with all SQL files
     */
    public String getSqlFileDir() {
        return sqlFileDir;
    }
}
