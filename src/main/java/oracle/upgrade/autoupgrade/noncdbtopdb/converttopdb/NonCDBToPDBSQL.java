package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Execute the noncdb_to_pdb.sql script.
 * The script is always opened with upgrade mode
 */
public class NonCDBToPDBSQL extends AbstractNonCDBToPDB {
    /**
     * Target database name.
     */
    private final String targetPdbName;

    /**
     * The delay in minutes between progress checks
     */
    private final long threadDelay;

    /**
     * Path to the generated script
     */
    private final Path nonCdbScript;

    /**
     * Path to the log file SQL*Plus generates
     */
    private final Path nonCdbLog;

    /**
     * Always true
     */
    private final boolean useUpgradeMode;

    public NonCDBToPDBSQL(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);

        this.targetPdbName = nonCDBToPDBProperties.getTargetPdbName();
        this.threadDelay = getThreadDelay();

        this.nonCdbScript = Paths.get(this.upgcfg.path(Directories.TEMP_DIR.name()),
                "noncdbtopdb_" + this.upgcfg.getDbName().toLowerCase() + Constants.FileType.SQL);

        this.nonCdbLog =  Paths.get(this.upgcfg.path(nonCDBToPDBProperties.getBaseDir().name()),
                "noncdbtopdb_" + this.upgcfg.getDbName().toLowerCase() + Constants.FileType.LOG);

        this.useUpgradeMode = true;
    }

    /**
     * Execute the SQL script
     *
     * @throws AutoUpgException if the SQL script fails
     */
    @Override
    public void action() throws AutoUpgException {
        // Update the UI and execute the noncdb_to_pdb.sql script
        updateMessageAndDetails(lang.txt("EXECUTING_NCDB_MSG"), lang.txt("EXECUTING_NCDB"));
        this.upgLogger.info(lang.entxt("EXECUTING_NCDB"));

        // Start the check of the log file
        ScheduledExecutorService e = Executors.newScheduledThreadPool(1);
        try {
            e.scheduleWithFixedDelay(new CheckProgress(), this.threadDelay, this.threadDelay,
                    TimeUnit.MINUTES);

            this.upgLogger.info(lang.entxt("FINAL_PLUG_IN_PDB", targetPdbName));
            // Execute Non-CDB to PDB script
            this.execNonCDBScript();
            this.upgLogger.info(lang.entxt("FINAL_PLUG_IN_PDB_FINISHED", targetPdbName));
        } finally {
            // This stops further checks whether the script succeeds or throws.
            e.shutdown();
        }

        updateDetails(lang.txt("END_NCDB"));
        this.upgLogger.info(lang.entxt("END_NCDB"));
    }

    private void execNonCDBScript() throws AutoUpgException {
        boolean contentWritten = NonCDBToPDBHelper.createFileWithContent(this.nonCdbScript, getScriptContent(),
                this.upgLogger);
        if (contentWritten && Files.exists(this.nonCdbScript)) {
            // Ignore "pdb altered with errors" and ORA-65020
            final Pattern ignorePattern = Pattern.compile("(.*pdb\\s+altered\\s+with\\s+errors.*|^ORA-65020)",
                    Pattern.CASE_INSENSITIVE);
            execScript(this.nonCdbScript, this.nonCdbLog, ignorePattern,
                    oracle.upgrade.commons.context.Constants.ERROR3005, false);
        } else {
            // Process failed. Cannot continue
            throw new AutoUpgException(oracle.upgrade.commons.context.Constants.ERROR3000);
        }
    }

    private String getScriptContent() throws AutoUpgException {
        final DBStatus pdbStatus;
        try {
            final String currentStage = getNonCDBToPDBProperties().getStage().name();
            // Any failure reading the PDB status is reported as ERROR3000.
            pdbStatus = Database.useTargetCDB(this.upgLogger, this.upgcfg, currentStage).getDbStatus(this.targetPdbName);
        } catch (AutoUpgException e) {
            throw new AutoUpgException(oracle.upgrade.commons.context.Constants.ERROR3000);
        }
        // Bounce and force open the PDB when in upgrade mode or on RAC
        final boolean finalBounce = this.useUpgradeMode || this.isRAC;

        // useUpgradeMode is always true, so finalBounce is too, and the script always ends with a
        // shutdown and a forced open on all instances. Skipped steps leave empty lines. The four
        // %s values are the spool log, the container, the target home and the PDB name, in that
        // order.
        final String nonCDBScriptContentPreFormat = String.join(oracle.upgrade.commons.context.Constants.NEW_LINE,
                "spool %s",
                "alter session set container=\"%s\";",
                pdbStatus != DBStatus.MOUNTED ? "shutdown immediate" : "",
                this.useUpgradeMode ? "startup upgrade" : "startup", // It is always TRUE
                "start %s/rdbms/admin/noncdb_to_pdb.sql",
                finalBounce ? "shutdown immediate" : "", // Control the bounce
                finalBounce ?
                        "alter pluggable database \"%s\" open read write force instances=all;" : "", // Control the force
                "spool off",
                ""
        );

        return String.format(nonCDBScriptContentPreFormat, this.nonCdbLog.toString(), this.targetPdbName,
                this.upgcfg.getTargetHome(), this.targetPdbName);
    }

  /**
   * Calculate the delay in minutes between progress checks.
   * 1 minute less than heartbeat frequency and then divide by 3 we make sure we have plenty of time
   * to call the pulse method and move past the heartbeat phase.
   *
   * @return the delay in minutes.
   */
    private long getThreadDelay() {
        // The delay is the heartbeat setting minus one, then divided by three with integer
        // division. For example, 10 gives 9 / 3 = 3 minutes, and 11 gives 10 / 3 = 3. A setting
        // below 4 gives a delay of zero or less, which scheduleWithFixedDelay rejects.
        int heartbeatRetriesMin = Integer.parseInt(AutoUpgMain.settings.sysParam(SysParameter.HEARTBEAT_HEARTBEAT_RETRIES));
        // Remove 1 minute to the heartbeat delay
        heartbeatRetriesMin --;
        return heartbeatRetriesMin / 3;
    }

    /**
     * Use this class to call pulse and tell AutoUpgrade
     * everything is still OK
     */
    private class CheckProgress implements Runnable {
        /**
         * Starting at -1 makes the first check pulse even when the log is still empty or missing,
         * since length() is then 0.
         */
        private long lastSize = -1;
        /**
         * Starting at MAX_VALUE makes the first count read count as progress. The value is reset
         * whenever the log grows.
         */
        private long lastObjCount = Long.MAX_VALUE;
        private final ExecuteSql sql;

        /**
         * Class for the thread to see if we have to call pulse
         */
        private CheckProgress() {
            // With this object we will query the number of invalid objects
            this.sql = getExecuteSql(true);
        }

        @Override
        public void run() {
            long currentSize = nonCdbLog.toFile().length();

            // Log growth takes precedence. The invalid-object query runs only when the log did not
            // grow.
            if (currentSize > this.lastSize) {
                this.lastSize = currentSize;
                // Reset the object count
                this.lastObjCount = Long.MAX_VALUE;
                pulse();
                upgLogger.info(lang.entxt("NONCDB_SCRIPT_SIZE_CHANGE"));
            } else {
                // Also see if the number of invalid objects is going down
                Optional<Long> currentObjCount = this.getInvalidObjCount();
                // Only a strict drop counts. An unchanged or rising count with no log growth sends
                // no pulse.
                if (currentObjCount.isPresent() && currentObjCount.get() < this.lastObjCount) {
                    // We are making progress. Call pulse
                    this.lastObjCount = currentObjCount.get();
                    pulse();
                    upgLogger.info(lang.entxt("NONCDB_SCRIPT_INVALID_OBJECT_CHANGE", this.lastObjCount));
                }
            }
        }

        private Optional<Long> getInvalidObjCount() {
            // Hardcoding the SQL
            final String objQuery = "SELECT COUNT(*) FROM sys.obj$ WHERE status IN (4, 5, 6);";
            final String objCount = this.sql.simpleQueryNoError(targetPdbName, objQuery);

            // A null result only warns, and that round sends no pulse.
            if (objCount == null) {
                upgLogger.warn(lang.entxt("INVALID_OBJECT_COUNT_UNKNOWN"),
                        lang.txt("INVALID_OBJECT_COUNT_UNKNOWN"));
                return Optional.empty();
            } else {
                return Optional.of(Long.parseLong(objCount));
            }
        }
    }

    @Override
    public void stopNow() {
        // Stop SQL*Plus
        for (Process p : getNonCDBToPDBProperties().getProcessList()) {
            // Only live processes are destroyed, and there is no wait for them to exit.
            if (p.isAlive()) {
                p.destroy();
            }
        }
    }
}
