/*
 * Runs the target home's upgrade script as one child process and watches it from two threads. One
 * thread drains the script's output and records its exit code; the other polls the per-container
 * logs every 500 ms. Phase [n/m] lines become percentages in the shared progress, ORA- lines are
 * collected, and the first one whose code is listed in db_upgrade_fatal_errors kills the script.
 * The containers are fixed in the constructor and serve both as the script's -c list and as the
 * logs followed. Call start once, then checkResult after both threads are done.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.autoupgrade.utils.pojos.StageDBUpgradeProgress;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * The threads of a database upgrade: one runs the target home's upgrade script with its perl, one
 * follows the script's log of each container into the stage's progress and stops the script at
 * the first error that the settings' db_upgrade_fatal_errors lists.
 */
public class DbUpgThreads {
    public static final String UPGRADE_RUNNING = "UPGRADE";
    public static final String COMPILE_RUNNING = "COMPILE";
    /**
     * Captures the phase number and the phase count of a log line, such as 12 and 108 in Phase
     * [12/108].
     */
    private static final Pattern PHASE = Pattern.compile("Phase \\[(\\d+)/(\\d+)\\]");

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final StageDBUpgradeProgress progress;
    private final String logDir;
    /**
     * Maps each container name to the number of its log lines already handled. Insertion order
     * keeps the root ahead of the PDBs in the -c argument, and only the follower changes the
     * counts once started.
     */
    private final Map<String, Integer> linesRead = new LinkedHashMap<>();
    /**
     * Synchronized because the follower adds to it while checkResult reads it from the caller's
     * thread.
     */
    private final List<String> errors = Collections.synchronizedList(new ArrayList<>());
    private volatile Process process;
    private volatile String fatalError;
    private volatile String output = "";
    /**
     * Stays -1 until the runner records the script's exit, so checkResult fails when no exit was
     * recorded.
     */
    private volatile int exitCode = -1;

    public DbUpgThreads(UpgradeConfig uc, UpgLogger logger, StageDBUpgradeProgress progress, String logDir) {
        this.uc = uc;
        this.logger = logger;
        this.progress = progress;
        this.logDir = logDir;
        if (uc.isCdb()) {
            // noncdb20 upgrades only the new PDB in the running CDB
            if (uc.getDeployOption() != DeployOption.noncdb20) {
                linesRead.put("CDB$ROOT", 0);
            }
            uc.getPdbNamesList().forEach(pdb -> linesRead.put(pdb, 0));
        } else {
            linesRead.put(uc.getDbName(), 0);
        }
    }

    /**
     * Starts the upgrade script and the follower of its logs.
     *
     * @return the ids of the two threads
     */
    public List<String> start() throws AutoUpgException {
        String home = uc.getTargetHome() + File.separator;
        // The command is perl, then the script named by Constants.CATCTL_PL with -l and the log
        // folder, then for a CDB -c with the space-separated container names (for example -c
        // "CDB$ROOT PDB1"), then catupgrd.sql.
        List<String> cmd = new ArrayList<>(Arrays.asList(home + "perl" + File.separator + "bin" + File.separator + "perl",
                home + "rdbms" + File.separator + "admin" + File.separator + Constants.CATCTL_PL, "-l", logDir));
        if (uc.isCdb()) {
            cmd.addAll(Arrays.asList("-c", String.join(" ", linesRead.keySet())));
        }
        cmd.add(home + "rdbms" + File.separator + "admin" + File.separator + "catupgrd.sql");
        try {
            // The log folder must exist before the script writes to it; an IOException here or at
            // the process start becomes ERROR1600.
            Files.createDirectories(Paths.get(logDir));
            // the logs of an earlier run are not followed again
            for (String con : linesRead.keySet()) {
                Files.deleteIfExists(logOf(con));
            }
            process = new ExecuteProcess(ExecutionEnv.getEnv(uc, ExecutionEnv.SelectDB.TARGET), logger)
                    .startSqlPlusProcess(uc, null, cmd);
        } catch (IOException e) {
            throw new AutoUpgException(oracle.upgrade.commons.context.Constants.ERROR1600 + "#" + e.getMessage());
        }
        Thread runner = new Thread(this::waitForScript, "dbupgrade-" + uc.getSID());
        Thread follower = new Thread(this::followLogs, "dbupgrade-logs-" + uc.getSID());
        runner.start();
        follower.start();
        return Arrays.asList(String.valueOf(runner.getId()), String.valueOf(follower.getId()));
    }

    /**
     * @throws AutoUpgException when the script met a fatal error or ended with errors
     */
    public void checkResult() throws AutoUpgException {
        // A fatal error is reported first, as ERROR1601, because the forced kill also leaves a
        // non-zero exit that would otherwise surface as ERROR1600.
        if (fatalError != null) {
            throw new AutoUpgException(oracle.upgrade.commons.context.Constants.ERROR1601 + "#" + fatalError);
        }
        if (exitCode != 0) {
            // The collected ORA- lines are preferred as the message; with none, the script's
            // trimmed output is used.
            throw new AutoUpgException(oracle.upgrade.commons.context.Constants.ERROR1600 + "#"
                    + (errors.isEmpty() ? output.trim() : String.join(", ", errors)));
        }
    }

    /**
     * @return the log the upgrade script writes for the container
     */
    private Path logOf(String con) {
        // For a CDB the container name is lower-cased and stripped to letters and digits. So
        // CDB$ROOT reads catupgrdcdbroot0.log, PDB_1 reads catupgrdpdb10.log, and a non-CDB reads
        // catupgrd0.log.
        return Paths.get(logDir, "catupgrd" + (uc.isCdb() ? con.toLowerCase().replaceAll("[^a-z0-9]", "") : "") + "0.log");
    }

    private void waitForScript() {
        try {
            // Reading stdout to its end before waitFor keeps the child from stalling on a full
            // pipe. An IO error or an interrupt leaves exitCode at -1.
            output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            exitCode = process.waitFor();
            logger.info("The upgrade script of " + uc.getSID() + " ended with code " + exitCode + ":"
                    + System.lineSeparator() + output);
        } catch (IOException | InterruptedException e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void followLogs() {
        // The setting is split on commas with the surrounding spaces dropped, so "ORA-00600,
        // ORA-01234" gives two codes.
        List<String> fatal = Arrays.asList(AutoUpgMain.settings.sysParam(SysParameter.DB_UPGRADE_FATAL_ERRORS).split("\\s*,\\s*"));
        boolean running = true;
        while (running) {
            // Liveness is taken before the logs are read, so after the script ends one more full
            // pass still picks up its last lines.
            running = process.isAlive();
            for (Map.Entry<String, Integer> con : linesRead.entrySet()) {
                Path log = logOf(con.getKey());
                // A missing or unreadable log is tried again on the next pass, and its count is
                // left as it was.
                if (!Files.exists(log)) {
                    continue;
                }
                List<String> lines;
                try {
                    lines = Files.readAllLines(log, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    continue;
                }
                // Only lines past the stored count are handled; Math.min keeps a log that got
                // shorter from breaking subList.
                for (String line : lines.subList(Math.min(con.getValue(), lines.size()), lines.size())) {
                    Matcher m = PHASE.matcher(line);
                    if (m.find()) {
                        progress.updatePDB(con.getKey(), UPGRADE_RUNNING, line,
                                Integer.parseInt(m.group(1)) * 100 / Integer.parseInt(m.group(2)), "");
                    } else if (line.startsWith("ORA-")) {
                        errors.add(con.getKey() + ": " + line);
                        // Only the text before the first colon is compared, so "ORA-01234: text"
                        // matches ORA-01234. Only the first match kills the script; later ORA-
                        // lines are still collected.
                        if (fatalError == null && fatal.contains(line.split(":")[0])) {
                            fatalError = con.getKey() + ": " + line;
                            logger.error("Fatal error in the upgrade of " + fatalError + "; stopping the upgrade script");
                            process.destroyForcibly();
                        }
                    }
                }
                con.setValue(lines.size());
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt ends the follower at once, without a final pass.
                return;
            }
        }
    }
}
