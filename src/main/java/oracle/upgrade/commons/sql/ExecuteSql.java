package oracle.upgrade.commons.sql;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Runs SQL on a database through its home's sqlplus, connected as sysdba, and gives back the
 * rows it printed, one string a row.
 */
public final class ExecuteSql {
    private static final Pattern ERROR_LINE = Pattern.compile("^(ORA-|SP2-|PLS-)");
    private static final Pattern ORA_CODE = Pattern.compile("ORA-(\\d+)");
    private static final String HEADER = String.join(System.lineSeparator(),
            "set heading off feedback off pagesize 0 linesize 32767 trimspool on trimout on",
            "set echo off verify off tab off serveroutput on",
            "");

    private final ExecutionEnv env;
    private final UpgLogger logger;

    private ExecuteSql(ExecutionEnv env, UpgLogger logger) {
        this.env = env;
        this.logger = logger;
    }

    public static ExecuteSql execNoConfig(ExecutionEnv env, UpgLogger logger) {
        return new ExecuteSql(env, logger);
    }

    public static ExecuteSql execFromSource(UpgLogger logger, UpgradeConfig uc) {
        return new ExecuteSql(ExecutionEnv.getEnv(uc, ExecutionEnv.SelectDB.SOURCE), logger);
    }

    public static ExecuteSql execFromTarget(UpgLogger logger, UpgradeConfig uc) {
        return new ExecuteSql(ExecutionEnv.getEnv(uc, ExecutionEnv.SelectDB.TARGET), logger);
    }

    /**
     * Runs on target_cdb, from the target home.
     */
    public static ExecuteSql execFromTargetCDB(UpgLogger logger, UpgradeConfig uc) {
        return new ExecuteSql(ExecutionEnv.getBasicEnvBuilder(uc.getTargetHome(), uc.getTargetCdb(),
                uc.getTargetTnsAdminDir(), uc.getTargetLdapAdminDir()).build(), logger);
    }

    public ExecutionEnv getEnv() {
        return env;
    }

    /**
     * @return the rows of the query; a container given (other than the database's own SID) is
     * switched to first
     * @throws SQLException with the error lines, when the database answered with an error
     */
    public List<String> quickSQL(String conName, String query) throws SQLException {
        return quickSQL(conName, query, true);
    }

    /**
     * @return the rows of the query on the database itself (no container switched to)
     */
    public List<String> quickSQL(String query) throws SQLException {
        return quickSQL(null, query, true);
    }

    /**
     * @param logQuery whether the query and its rows go to the log
     */
    public List<String> quickSQL(String conName, String query, boolean logQuery) throws SQLException {
        StringBuilder script = new StringBuilder(HEADER);
        if (conName != null && !conName.equalsIgnoreCase(env.getOracleSid())) {
            script.append("alter session set container=").append(conName).append(";").append(System.lineSeparator());
        }
        script.append(query).append(System.lineSeparator()).append("exit").append(System.lineSeparator());
        if (logQuery) {
            logger.info("SQL on " + env + (conName == null ? "" : " container " + conName) + ": " + query);
        }
        List<String> cmd = Arrays.asList(env.getOracleHome() + File.separator + "bin" + File.separator + "sqlplus",
                "-s", "-L", "/", "as", "sysdba");
        ExecuteProcess.ProcessResult result = new ExecuteProcess(env, logger).doCmds(cmd, null, script.toString(), logQuery);
        if (result.getErrorCode() == -1) {
            throw new SQLException(result.getRawOutput());
        }
        List<String> rows = new ArrayList<>();
        StringBuilder errors = new StringBuilder();
        for (String line : result.getRawOutput().split("\\R")) {
            String row = line.trim();
            if (ERROR_LINE.matcher(row).find()) {
                errors.append(row).append(System.lineSeparator());
            } else if (!row.isEmpty() && !row.equals("ERROR:") && !row.startsWith("ERROR at line")) {
                rows.add(row);
            }
        }
        if (errors.length() > 0) {
            Matcher code = ORA_CODE.matcher(errors);
            throw new SQLException(errors.toString().trim(), null, code.find() ? Integer.parseInt(code.group(1)) : 0);
        }
        return rows;
    }

    public String simpleQuery(String query) throws SQLException {
        return simpleQuery(null, query, true);
    }

    public String simpleQuery(String conName, String query) throws SQLException {
        return simpleQuery(conName, query, true);
    }

    /**
     * @return the first row, or null when there is none
     */
    public String simpleQuery(String conName, String query, boolean logQuery) throws SQLException {
        List<String> rows = quickSQL(conName, query, logQuery);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * @return the first row, or null when there is none or the database answered with an error
     */
    public String simpleQueryNoError(String query) {
        return simpleQueryNoError(null, query);
    }

    /**
     * @return the first row in the container, or null when there is none or the database answered
     * with an error
     */
    public String simpleQueryNoError(String conName, String query) {
        try {
            return simpleQuery(conName, query, true);
        } catch (SQLException e) {
            logger.info(e.getMessage());
            return null;
        }
    }

    /**
     * Runs a script file in a started sqlplus (whose output the caller reads): writes the container
     * switch (as quickSQL), @scriptFile and exit to its input, closes it and waits for the end.
     *
     * @param echo        whether the script's statements are echoed
     * @param exitOnError whether sqlplus ends at the first SQL error
     */
    public void executeSqlScript(Process process, String conName, String scriptFile, UpgradeConfig uc, boolean echo,
                                 boolean exitOnError) throws IOException, InterruptedException {
        StringBuilder script = new StringBuilder();
        if (echo) {
            script.append("set echo on").append(System.lineSeparator());
        }
        if (exitOnError) {
            script.append("whenever sqlerror exit failure").append(System.lineSeparator());
        }
        if (conName != null && !conName.equalsIgnoreCase(env.getOracleSid())) {
            script.append("alter session set container=").append(conName).append(";").append(System.lineSeparator());
        }
        script.append("@").append(scriptFile).append(System.lineSeparator()).append("exit").append(System.lineSeparator());
        logger.info("Script " + scriptFile + " for " + uc.getSID() + " on " + env + (conName == null ? "" : " container " + conName));
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(script.toString().getBytes(StandardCharsets.UTF_8));
        }
        logger.info("Exit code " + process.waitFor() + " of " + scriptFile);
        // the caller's reader of the output closes it once read to its end; wait for that, so that
        // what the caller gathered from it is complete
        try {
            for (int i = 0; i < 1000; i++) {
                process.getInputStream().available();
                Thread.sleep(10);
            }
        } catch (IOException closed) {
            // read to its end
        }
    }
}
