package oracle.upgrade.autoupgrade.config.jvalid;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.processes.ReadInputStream;

/**
 * Check if sqlplus of the target home can run successfully (glogin.sql
 * included) without specifying a connection string
 */
public class GLoginValidator implements Validable {

    private final UpgLogger logger;

    /**
     * Both stay null until validateHome records a failure, and are never cleared after that.
     */
    private String message = null;
    private String messageEN = null;

    private Language lang = Language.getInstance();

    /**
     * private constructor used by newInstance()
     *
     * @param logger
     */
    private GLoginValidator(UpgLogger logger) {
        this.logger = logger;
    }

    /**
     * Builder
     *
     * @param logger
     * @return a GLoginValidator object
     */
    public static GLoginValidator newInstance(UpgLogger logger) {
        return new GLoginValidator(logger);
    }

    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
        boolean setupOK;
        // Only used when deploying or upgrading an instance
        switch (depMode) {
            case DEPLOY:
            case UPGRADE:
                setupOK = validateHome(uc, ExecutionEnv.getEnv(uc,
                        ExecutionEnv.SelectDB.TARGET), logger);
                break;
            default:
                setupOK = true;
                break;
        }
        return setupOK;
    }

    /**
     * Check the target home.
     *
     * @param uc
     * @param env Execution environment
     * @param logger
     * @return <code>true</code> if validation succeeds.
     */
    private boolean validateHome(UpgradeConfig uc, ExecutionEnv env, UpgLogger logger) {
        // This path only appears in log and error messages. sqlplus finds glogin.sql by itself.
        String gloginFile = String.join(Constants.FILE_SEP, env.getOracleHome(), "sqlplus", "admin", "glogin.sql");
        String sid = uc.getSID();
        logger.info(lang.entxt("GLV_START", gloginFile, sid));
        ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
        // /nolog starts sqlplus without connecting, so only its startup script runs. -s keeps
        // banners out of the output that is checked for errors.
        List<String> sqlplusCommand = Arrays.asList(new String[]{String.join(Constants.FILE_SEP, env.getOracleHome(),
                "bin", "sqlplus"), "-s", "/nolog"});
        Process process = null;
        int status;
        // Order matters here. Closing stdin gives sqlplus end of input, so it exits after startup
        // instead of waiting for commands. stdout is drained on its own thread before waitFor, so
        // a full pipe cannot stall the process.
        try {
            logger.info(lang.entxt("GLV_PROCESS", gloginFile, sid));
            // Start a process and execute sqlplus
            process = executeProcess.startSqlPlusProcess(uc, null, sqlplusCommand);
            // Close output stream (stdin)
            process.getOutputStream().close();
            // Buffer the output from SQLPlus
            StringBuffer stdout = new StringBuffer();
            // Read standard output
            Thread stdoutThread = ReadInputStream.asynchronousRead(process.getInputStream(), stdout, null, logger);
            // Wait for threads to finish
            stdoutThread.join();
            // Wait for process to finish
            process.waitFor();
            // Check for errors
            CheckForErrors checkForErrors = new CheckForErrors(env.getOracleHome(), env.getOracleHome(), logger,
                    uc.getDbName(), null, Stage.SETUP.name());
            // The captured output is scanned for errors. A non-zero status means something was
            // found.
            status = checkForErrors.checkBuf(stdout.toString());
        } catch (IOException | InterruptedException e) {
            // An I/O failure or an interrupt counts as a failed check. STOP is not logged on this
            // path.
            message = lang.txt("GLV_M3", sid);
            messageEN = lang.entxt("GLV_M3", sid);
            return false;
        } finally {
            if (process != null) {
                // Destroying the process in finally means a failed read or wait never leaves
                // sqlplus running.
                process.destroy();
            }
        }
        boolean retStatus = status == 0;
        if (!retStatus) {
            message = lang.txt("GLV_M2", gloginFile, sid);
            messageEN = lang.entxt("GLV_M2", gloginFile, sid);
        }
        logger.info(lang.entxt("STOP"));
        return retStatus;
    }

    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
        return (depMode == DeployMode.DEPLOY)
                || (depMode == DeployMode.UPGRADE);
    }

    @Override
    public Optional<String> getBrokenRuleDetails() {
        // This only holds text after a failed check. Optional.of needs a non-null value, so call
        // it only after isValidSetup returned false.
        return Optional.of(message);
    }

    @Override
    public Optional<String> getBrokenRuleDetailsEN() {
        return Optional.of(messageEN);
    }

    @Override
    public String validationSummary() {
        return lang.txt("GLV_M1");
    }
}
