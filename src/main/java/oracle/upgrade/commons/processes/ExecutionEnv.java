/*
 * Builds the variables an Oracle home's tools are started with, plus an optional folder to start
 * them in. getEnv takes the source or target values of a config entry and adds the SQL file folder
 * from the global settings. getOracleHomeOnlyEnv sets the home alone, and the Builder serves other
 * mixes. toMap lays these values over a copy of the program's own environment and removes any
 * variable whose value is unset, so the program's own value cannot reach the tool. The work folder
 * is the one mutable field; set it before starting the processes that should run there.
 */
package oracle.upgrade.commons.processes;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The environment a home's tools run in: ORACLE_HOME, ORACLE_SID, TNS_ADMIN, LDAP_ADMIN and the
 * folder sqlplus looks for login.sql in.
 */
public final class ExecutionEnv {

    /**
     * Which home of a config entry a tool runs from.
     */
    public enum SelectDB {
        SOURCE, TARGET
    }

    private final String oracleHome;
    private final String oracleSid;
    private final String tnsAdmin;
    private final String ldapAdmin;
    /**
     * Feeds both SQLPATH and ORACLE_PATH in toMap.
     */
    private final String envPath;
    /**
     * The Builder does not set this; a change affects every later process started with this
     * instance.
     */
    private String workDir = null;

    private ExecutionEnv(Builder builder) {
        this.oracleHome = builder.oracleHome;
        this.oracleSid = builder.oracleSid;
        this.tnsAdmin = builder.tnsAdmin;
        this.ldapAdmin = builder.ldapAdmin;
        this.envPath = builder.envPath;
    }

    public static final class Builder {
        private final String oracleHome;
        private final String oracleSid;
        private final String tnsAdmin;
        private final String ldapAdmin;
        private String envPath = null;

        private Builder(String oracleHome, String oracleSid, String tnsAdmin, String ldapAdmin) {
            this.oracleHome = oracleHome;
            this.oracleSid = oracleSid;
            this.tnsAdmin = tnsAdmin;
            this.ldapAdmin = ldapAdmin;
        }

        /**
         * @param envPath the folder of login.sql (SQLPATH)
         */
        public Builder setEnvPath(String envPath) {
            this.envPath = envPath;
            return this;
        }

        public ExecutionEnv build() {
            return new ExecutionEnv(this);
        }
    }

    public static Builder getBasicEnvBuilder(String oracleHome, String oracleSid, String tnsAdmin, String ldapAdmin) {
        return new Builder(oracleHome, oracleSid, tnsAdmin, ldapAdmin);
    }

    public static ExecutionEnv getOracleHomeOnlyEnv(String oracleHome) {
        // With no SID, TNS or LDAP folder, toMap removes those variables instead of inheriting the
        // program's own.
        return new Builder(oracleHome, null, null, null).build();
    }

    public static ExecutionEnv getEnv(UpgradeConfig uc, SelectDB db) {
        // Anything but SOURCE, null included, selects the target values; the SID is the same for
        // both.
        boolean source = db == SelectDB.SOURCE;
        // With no global settings loaded, envPath stays null, so toMap drops SQLPATH and
        // ORACLE_PATH.
        return new Builder(source ? uc.getSourceHome() : uc.getTargetHome(), uc.getSID(),
                source ? uc.getSourceTnsAdminDir() : uc.getTargetTnsAdminDir(),
                source ? uc.getSourceLdapAdminDir() : uc.getTargetLdapAdminDir())
                .setEnvPath(AutoUpgMain.settings == null ? null : AutoUpgMain.settings.getSqlFileDir()).build();
    }

    public String getOracleHome() {
        return oracleHome;
    }

    public String getOracleSid() {
        return oracleSid;
    }

    /**
     * @param workDir the folder the tools run in (and write relative files to)
     */
    public void setWorkDir(String workDir) {
        this.workDir = workDir;
    }

    /**
     * @return the folder the tools run in, or null for the program's own
     */
    public String getWorkDir() {
        return workDir;
    }

    /**
     * @return the process environment: the caller's, with this one's values set
     */
    public Map<String, String> toMap() {
        // A copy, because System.getenv is read-only and callers may change the returned map.
        Map<String, String> env = new HashMap<>(System.getenv());
        env.put("ORACLE_HOME", oracleHome);
        // The home's bin goes first, so its tools are found before others: home /u01/h and PATH
        // /usr/bin give /u01/h/bin:/usr/bin on Unix, and with no PATH the result is /u01/h/bin:
        // with a trailing separator.
        env.put("PATH", oracleHome + File.separator + "bin" + File.pathSeparator + env.getOrDefault("PATH", ""));
        putIfSet(env, "ORACLE_SID", oracleSid);
        putIfSet(env, "TNS_ADMIN", tnsAdmin);
        putIfSet(env, "LDAP_ADMIN", ldapAdmin);
        putIfSet(env, "SQLPATH", envPath);
        putIfSet(env, "ORACLE_PATH", envPath);
        return env;
    }

    private static void putIfSet(Map<String, String> env, String name, String value) {
        // "N/A" counts as unset, like null; removing the name keeps, for example, the program's
        // own ORACLE_SID out of a home-only environment.
        if (value != null && !value.equals("N/A")) {
            env.put(name, value);
        } else {
            env.remove(name);
        }
    }

    @Override
    public String toString() {
        return "ORACLE_HOME=" + oracleHome + " ORACLE_SID=" + oracleSid;
    }
}
