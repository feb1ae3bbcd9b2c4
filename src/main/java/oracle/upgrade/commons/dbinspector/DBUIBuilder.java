package oracle.upgrade.commons.dbinspector;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.dbinspector.tools.ChecksSet;
import oracle.upgrade.commons.dbinspector.tools.ReleaseConstants;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Builds the DBUpgradeInspector of a job: its pfiles and temp folder (UpgradeConfig.path), its
 * logs folder, and the values its checks are written with: the target release's constants and
 * the database's own.
 */
public final class DBUIBuilder {
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final JobProgress jobProgress;
    private final SteadyData steadyData;
    private String logsBase;

    public DBUIBuilder(UpgradeConfig uc, UpgLogger logger, JobProgress jobProgress) {
        this.uc = uc;
        this.logger = logger;
        this.jobProgress = jobProgress;
        this.logsBase = uc.path(Directories.PRECHECKS_DIR.name());
        Map<String, String> values = new HashMap<>(new ReleaseConstants(uc.getTargetVersion()).getReleaseConstants());
        String version = uc.getSourceVersion();
        values.put("DB_VERSION_4_DOTS", Utilities.convert_version_to_n_dots(version, 4));
        values.put("DB_VERSION_3_DOTS", Utilities.convert_version_to_n_dots(version, 3));
        values.put("DB_VERSION_1_DOT", Utilities.convert_version_to_n_dots(version, 1));
        values.put("DB_IS_CDB", uc.isCdb() ? "TRUE" : "FALSE");
        values.put("DB_N_PDBS", String.valueOf(uc.isCdb() ? uc.getPdbNamesList().size() : 0));
        values.put("C_ORACLE_VERSION_REPORT", values.get("C_ORACLE_HIGH_VERSION_4_DOTS"));
        // each valid archive destination: name#destination (the recovery area's path in place of
        // USE_DB_RECOVERY_FILE_DEST)#status#the bytes the upgrade needs (:minArchive)
        values.put("C_CHECK_ALL_ARCH_DEST_STMT", "SELECT d.dest_name||'#'||DECODE(d.destination, "
                + "'USE_DB_RECOVERY_FILE_DEST', (SELECT p.value FROM sys.v$parameter p WHERE "
                + "p.name = 'db_recovery_file_dest'), d.destination)||'#'||d.status||'#'||:minArchive "
                + "FROM sys.v$archive_dest d WHERE d.status = 'VALID' AND d.target = 'PRIMARY' ORDER BY d.dest_id");
        this.steadyData = new SteadyData(values);
    }

    /**
     * @param logsBase the stage's folder of the job, for its logs and files
     */
    public DBUIBuilder setLogsBase(String logsBase) {
        this.logsBase = logsBase;
        return this;
    }

    public DBUpgradeInspector build() {
        return new DBUpgradeInspector(this);
    }

    ChecksSet getChecksSet() {
        return new ChecksSet();
    }

    JobProgress getJobProgress() {
        return jobProgress;
    }

    UpgradeConfig getUc() {
        return uc;
    }

    UpgLogger getLogger() {
        return logger;
    }

    String getTempDir() {
        return uc.path(Directories.TEMP_DIR.name());
    }

    File getBeforeUpgPFile() {
        return new File(getTempDir(), PFileScope.BEFORE_UPGRADE.getFileName(uc.getSID()));
    }

    File getDuringUpgPFile() {
        return new File(getTempDir(), PFileScope.DURING_UPGRADE.getFileName(uc.getSID()));
    }

    File getAfterUpgPFile() {
        return new File(getTempDir(), PFileScope.AFTER_UPGRADE.getFileName(uc.getSID()));
    }

    String getLogsBase() {
        return logsBase;
    }

    SteadyData getSteadyData() {
        return steadyData;
    }

    /**
     * @return the file the checks that could not run are listed in
     */
    String getFailedChecksLogName() {
        return logsBase + File.separator + uc.getDbName().toLowerCase() + "_failed_prechecks.log";
    }
}
