package oracle.upgrade.commons.processes;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Runs a command in an ExecutionEnv.
 */
public class ExecuteProcess {
    private final ExecutionEnv env;
    private final UpgLogger logger;

    /**
     * What a command printed (standard output and error together) and its exit code; -1 when it
     * could not be run.
     */
    public static final class ProcessResult {
        private final int errorCode;
        private String output;

        ProcessResult(int errorCode, String output) {
            this.errorCode = errorCode;
            this.output = output;
        }

        public boolean wasSuccessful() {
            return errorCode == 0;
        }

        public boolean hadNoOutput() {
            return output.trim().isEmpty();
        }

        public String getRawOutput() {
            return output;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getLoggedOutput() {
            return output.trim();
        }

        public String getLoggedLocalOutput() {
            return output.trim();
        }

        public void trimNewLines() {
            output = output.replaceAll("^[\\r\\n]+|[\\r\\n]+$", "");
        }
    }

    /**
     * @param env the home and database the commands run for; null runs them in the program's own
     *            environment
     */
    public ExecuteProcess(ExecutionEnv env, UpgLogger logger) {
        this.env = env;
        this.logger = logger;
    }

    public ProcessResult doCmds(List<String> cmds, File workDir, String input) {
        return doCmds(cmds, workDir, input, true);
    }

    /**
     * @param input   what the command reads on its standard input, or null
     * @param logOutput whether what it printed goes to the log
     */
    public ProcessResult doCmds(List<String> cmds, File workDir, String input, boolean logOutput) {
        logger.info("Running " + String.join(" ", cmds) + " with " + env);
        try {
            ProcessBuilder pb = new ProcessBuilder(cmds).redirectErrorStream(true)
                    .directory(workDir == null && env != null && env.getWorkDir() != null ? new File(env.getWorkDir()) : workDir);
            if (env != null) {
                pb.environment().clear();
                pb.environment().putAll(env.toMap());
            }
            Process process = pb.start();
            try (OutputStream stdin = process.getOutputStream()) {
                if (input != null) {
                    stdin.write(input.getBytes(StandardCharsets.UTF_8));
                }
            }
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int code = process.waitFor();
            if (logOutput) {
                logger.info("Exit code " + code + ", output:" + System.lineSeparator() + output);
            }
            return new ProcessResult(code, output);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return new ProcessResult(-1, e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new ProcessResult(-1, e.getMessage());
        }
    }

    /**
     * Starts sqlplus in this environment; the caller writes its script and reads its output.
     */
    public Process startSqlPlusProcess(UpgradeConfig uc, String conName, List<String> sqlplusCommand) throws IOException {
        logger.info("Starting " + String.join(" ", sqlplusCommand) + " for " + uc.getSID()
                + (conName == null ? "" : " in " + conName));
        ProcessBuilder pb = new ProcessBuilder(sqlplusCommand).redirectErrorStream(true)
                .directory(env.getWorkDir() == null ? null : new File(env.getWorkDir()));
        pb.environment().clear();
        pb.environment().putAll(env.toMap());
        return pb.start();
    }
}
