/*
 * Derives the version, ORACLE_BASE, ORACLE_BASE_CONFIG and ORACLE_BASE_HOME of one Oracle home by
 * running utilities from its bin directory. runAllUtilities first checks that the home directory
 * exists. It takes the version from a running database when the validator reports one is up, and
 * otherwise runs oraversion. It then runs orabase, and runs orabaseconfig and orabasehome only for
 * version 12.2 and later or for an unknown version. Each no-argument getter builds its own
 * environment and process, and delegates to a same-named overload that runs the utility through
 * runOracleUtility and throws UpgException on failure. The getter catches that exception, logs it
 * and returns a fallback, so runAllUtilities itself never sees a failure. When a utility exits
 * with an error code other than -1, the orabasetab file is checked to explain the failure.
 */
package oracle.upgrade.autoupgrade.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * The OracleHomeValidator checks the oracle database home directory specified
 * in the configuration file and derives its version, ORACLE_BASE,
 * ORACLE_BASE_CONFIG and ORACLE_BASE_HOME by running the oracle utilities
 * found in its bin directory.
 */
public class OracleHomeValidator {

    /**
     * Used for the directory check, for every utility environment, and as the fallback for
     * ORACLE_BASE_CONFIG and ORACLE_BASE_HOME.
     */
    private final String oracleHome;
    private final String dbName;
    /**
     * May be null; it is consulted for the version only when getDBUp returns true.
     */
    private final UpgradeConfigDBValidator dbValidator;
    private final UpgLogger logger;
    
    /**
     * Non-static inner holder whose constructor is private, so only the validator can create
     * instances, and their values never change afterwards.
     */
    public class OHDetails {
        private final String oraVersion;
        private final String oraBase;
        private final String oraBaseHome;
        private final String oraBaseConfig;
        
        /**
         * The parameter order is version, base, config, home, which differs from the field order;
         * both calls in runAllUtilities pass values in this order.
         */
        private OHDetails(String oraVersion, String oraBase, String oraBaseConfig, String oraBaseHome) {
            this.oraVersion = oraVersion;
            this.oraBase = oraBase;
            this.oraBaseConfig = oraBaseConfig;
            this.oraBaseHome = oraBaseHome;
        }

        public String getOraVersion() {
            return oraVersion;
        }

        public String getOraBase() {
            return oraBase;
        }

        public String getOraBaseHome() {
            return oraBaseHome;
        }

        public String getOraBaseConfig() {
            return oraBaseConfig;
        }
    }

    private final Language lang = Language.getInstance();

    public OracleHomeValidator(String oracleHome, String dbName, UpgradeConfigDBValidator dbValidator, UpgLogger logger) {
        this.oracleHome = oracleHome;
        this.dbName = dbName;
        this.dbValidator = dbValidator;
        this.logger = logger;
    }

    public OHDetails runAllUtilities() {
        boolean ohExists = Utilities.validateDirectory(oracleHome, "N/A", logger, false);
        // Precedence: a running database wins, then oraversion if the home exists, else "N/A". So
        // with a missing home and a running database, the version is still real.
        String version = dbValidator != null && dbValidator.getDBUp() ? dbValidator.findDBVersion() :
                ohExists ? getOracleVersion() : "N/A";
        // No utility is launched for a missing home; base, config and home are all reported as
        // "N/A".
        if (!ohExists) {
            return new OHDetails(version, "N/A", "N/A", "N/A");
        }
        String oraBase = getOracleBase();
        // "N/A" short-circuits, so cmpVersions never receives it and an unknown version runs both
        // utilities. A version that cmpVersions ranks below Version.V122 skips both utilities and
        // uses oracleHome for config and home.
        boolean runUtility122 = version.equals("N/A") || Utilities.cmpVersions(version, Version.V122) >= 0;
        String oraBaseConfig = runUtility122 ? getOracleBaseConfig() : oracleHome;
        String oraBaseHome = runUtility122 ? getOracleBaseHome() : oracleHome;
        return new OHDetails(version, oraBase, oraBaseConfig, oraBaseHome);
    }

    /**
     * Issue an "oraversion -compositeVersion" command against the oraversion
     * executable of this oracle home. Returns "N/A" if a version can't be
     * derived.
     */
    private String getOracleVersion() {
        try {
            // A fresh environment and process per utility, so no process state is shared between
            // the calls.
            ExecutionEnv env = ExecutionEnv.getOracleHomeOnlyEnv(oracleHome);
            ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
            String oracleVersion = getOracleVersion(env, executeProcess);
            logger.info(lang.entxt("ORAVERSION_VALUE", oracleHome, oracleVersion));
            return oracleVersion;
        } catch (UpgException e) {
            // Both a missing executable and an unsuccessful or empty run end up here. The failure
            // is logged at info level and not propagated.
            logger.info(lang.entxt("ORAVERSION_DERIVE_FAIL", oracleHome), 
                        lang.txt("ORAVERSION_DERIVE_FAIL", oracleHome));
            return "N/A";
        }
    }

    /**
     * Issues an orabase command to retreive the ORACLE_BASE for the specified
     * ORACLE_HOME
     */
    private String getOracleBase() {
        try {
            ExecutionEnv env = ExecutionEnv.getOracleHomeOnlyEnv(oracleHome);
            ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
            String oracleBase = getOracleBase(env, executeProcess);
            logger.info(lang.entxt("ORABASE_VALUE", oracleHome, oracleBase));
            return oracleBase;
        } catch (UpgException e) {
            logger.info(lang.entxt("ORABASE_DERIVE_FAIL", oracleHome), 
                        lang.txt("ORABASE_DERIVE_FAIL", oracleHome));
            return "N/A";
        }
    }

    /**
     * Issues an orabasehome command to retreive ORACLE_BASE_HOME for the specified
     * ORACLE_HOME
     */
    private String getOracleBaseHome(){
        try {
            ExecutionEnv env = ExecutionEnv.getOracleHomeOnlyEnv(oracleHome);
            ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
            String oracleBaseHome = getOracleBaseHome(env, executeProcess);
            logger.info(lang.entxt("ORABASEHOME_VALUE", oracleHome, oracleBaseHome));
            return oracleBaseHome;
        } catch (UpgException e) {
            logger.info(lang.entxt("ORABASEHOME_DERIVE_FAIL", oracleHome), 
                        lang.txt("ORABASEHOME_DERIVE_FAIL", oracleHome));
            // Falls back to oracleHome, not "N/A", matching what runAllUtilities uses for versions
            // below 12.2.
            return oracleHome;
        }
    }

    /**
     * Issues an orabaseconfig command to retreive ORACLE_BASE_CONFIG for the specified
     * ORACLE_HOME
     */
    private String getOracleBaseConfig(){
        try {
            ExecutionEnv env = ExecutionEnv.getOracleHomeOnlyEnv(oracleHome);
            ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
            String oracleBaseConfig = getOracleBaseConfig(env, executeProcess);
            logger.info(lang.entxt("ORABASECFG_VALUE", oracleHome, oracleBaseConfig));
            return oracleBaseConfig;
        } catch (UpgException e) {
            logger.info(lang.entxt("ORABASECFG_DERIVE_FAIL", oracleHome), 
                        lang.txt("ORABASECFG_DERIVE_FAIL", oracleHome));
            // Same oracleHome fallback as getOracleBaseHome, for the same reason.
            return oracleHome;
        }
    }

    /**
     * Runs <home>/bin/<utility>, adding .exe on Windows. It returns the result whether or not the
     * run succeeded, leaving the callers to judge success and output.
     */
    private ExecuteProcess.ProcessResult runOracleUtility(ExecutionEnv env, ExecuteProcess executeProcess, String utilityName, String additionalCmd) throws UpgException {
        String targetBin = env.getOracleHome() + Constants.FILE_SEP + "bin";
        String imageName = targetBin + Constants.FILE_SEP + utilityName + (Constants.IS_WINDOWS ? ".exe" : "");
        List<String> runCommand = new ArrayList<>();
        File file = new File(imageName);
        // A missing executable fails with a file-specific message before any process is started.
        if (!file.exists()) {
            String msgeng = lang.entxt("FILE_DOES_NOT_EXIST", imageName);
            String msgloc = lang.txt("FILE_DOES_NOT_EXIST", imageName);
            throw new UpgException(msgeng + " " + msgloc);
        }
        runCommand.add(imageName);
        // The extra argument is added as a single token, so "-compositeVersion" is not split. A
        // null or blank value adds nothing.
        if (additionalCmd != null && !additionalCmd.trim().equals("")) {
            runCommand.add(additionalCmd);
        }
        ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(runCommand, null, null);
        if (pResult.wasSuccessful()) {
            // Newlines are trimmed only on success, which is the only case in which callers return
            // the raw output.
            pResult.trimNewLines();
        }
        return pResult;
    }

    private String getOracleVersion(ExecutionEnv env, ExecuteProcess executeProcess)
            throws UpgException {
        ExecuteProcess.ProcessResult pResult = runOracleUtility(env, executeProcess, "oraversion", "-compositeVersion");
        // A successful run with empty output is treated as an unknown version, the same as a
        // failed run.
        if (pResult.wasSuccessful() && !pResult.hadNoOutput()) {
            return pResult.getRawOutput();
        }
        String msgeng = lang.entxt("ORAVERSION_UNKNOWN");
        String msgloc = lang.txt("ORAVERSION_UNKNOWN");
        throw new UpgException(msgeng + " " + msgloc);
    }

    private String getOracleBase(ExecutionEnv env, ExecuteProcess executeProcess)
            throws UpgException {
        ExecuteProcess.ProcessResult pResult = runOracleUtility(env, executeProcess, "orabase", null);
        if (pResult.wasSuccessful() && !pResult.hadNoOutput()) {
            return pResult.getRawOutput();
        }
        String msgeng = lang.entxt("ORABASE_UNKNOWN");
        String msgloc = lang.txt("ORABASE_UNKNOWN");
        // Any error code other than -1 triggers the orabasetab diagnosis, which only logs
        // warnings, before the exception is thrown.
        if (pResult.getErrorCode() != -1) {
            checkOraBaseTab(env);
        }
        throw new UpgException(msgeng + " " + msgloc);
    }

    private String getOracleBaseConfig(ExecutionEnv env, ExecuteProcess executeProcess)
            throws UpgException {
        ExecuteProcess.ProcessResult pResult = runOracleUtility(env, executeProcess, "orabaseconfig", null);
        if (pResult.wasSuccessful() && !pResult.hadNoOutput()) {
            // The success message is keyed by dbName rather than the home and uses the logged form
            // of the output, while the raw output is returned.
            String msgeng = lang.entxt("ORABASECFG_VALUE", dbName, pResult.getLoggedOutput());
            logger.info(msgeng);
            return pResult.getRawOutput();
        }
        String msgeng;
        String msgloc;
        msgeng = lang.entxt("ORABASECFG_UNKNOWN");
        msgloc = lang.txt("ORABASECFG_UNKNOWN");
        // The failure is logged at error level, followed by any output the utility produced. The
        // exception thrown at the end carries the last message pair: the output text when there
        // was output, otherwise the ORABASECFG_UNKNOWN text.
        logger.error(msgeng, msgloc);
        if (!pResult.hadNoOutput()) {
            msgeng = lang.entxt("ORABASECFG_VALUE", dbName, pResult.getLoggedOutput());
            msgloc = lang.txt("ORABASECFG_VALUE", dbName, pResult.getLoggedLocalOutput());
            logger.error(msgeng, msgloc);
        }
        if (pResult.getErrorCode() != -1) {
            checkOraBaseTab(env);
        }
        throw new UpgException(msgeng + " " + msgloc);
    }

    private String getOracleBaseHome(ExecutionEnv env, ExecuteProcess executeProcess)
            throws UpgException {
        ExecuteProcess.ProcessResult pResult = runOracleUtility(env, executeProcess, "orabasehome", null);
        if (pResult.wasSuccessful() && !pResult.hadNoOutput()) {
            return pResult.getRawOutput();
        }
        String msgeng = lang.entxt("ORABASEHOME_UNKNOWN");
        String msgloc = lang.txt("ORABASEHOME_UNKNOWN");
        if (pResult.getErrorCode() != -1) {
            checkOraBaseTab(env);
        }
        throw new UpgException(msgeng + " " + msgloc);
    }

    /**
     * Warns when [ORACLE_HOME]/install/orabasetab is missing, unreadable or has
     * no entry for the ORACLE_HOME, which may explain why orabase, orabasehome
     * or orabaseconfig failed.
     */
    private void checkOraBaseTab(ExecutionEnv env) throws UpgException {
        // The orabasetab diagnosis is skipped entirely on Windows.
        if (Constants.IS_WINDOWS) {
            return;
        }
        File oraBaseTab = new File(String.join(Constants.FILE_SEP, env.getOracleHome(), "install", "orabasetab"));
        if (!oraBaseTab.exists()) {
            logger.warn(lang.entxt("ORABASETAB_MISSING"), lang.txt("ORABASETAB_MISSING"));
        } else if (!oraBaseTab.canRead()) {
            logger.warn(lang.entxt("ORABASETAB_NO_PRIVS"), lang.txt("ORABASETAB_NO_PRIVS"));
        } else {
            String oraBaseTabContent = Utilities.readFile(oraBaseTab.getAbsolutePath());
            // This matches a line that starts with the exact home path, with metacharacters quoted
            // literally, followed by ':' and two more ':'-terminated fields; MULTILINE lets '^'
            // match at every line start. For home /opt/db/h, "/opt/db/h:/opt/db:name:N:" matches,
            // but "/opt/db/h2:..." and "/opt/db/h:a:" do not.
            Pattern oraBaseTabPattern = Pattern.compile("^" + Pattern.quote(env.getOracleHome()) + ":.*:.*:", Pattern.MULTILINE);
            Matcher oraBaseTabMatcher = oraBaseTabPattern.matcher(oraBaseTabContent);
            if (!oraBaseTabMatcher.find()) {
                logger.warn(lang.entxt("ORABASETAB_INVALID_CONTENT"), lang.txt("ORABASETAB_INVALID_CONTENT"));
            }
        }
    }
}
