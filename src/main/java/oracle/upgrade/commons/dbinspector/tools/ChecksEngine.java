package oracle.upgrade.commons.dbinspector.tools;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.ArchiveInfo;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.RecoveryInfo;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * What a check works with in one container: the database (through sqlplus), the job's
 * parameter files, the values its code is written with, and what is known of the database.
 */
public class ChecksEngine {

    /**
     * Units of size, each 1024 times the one before.
     */
    public enum Unit {
        Bytes, KB, MB, GB, TB
    }

    /**
     * The archive destination that stands for the recovery area.
     */
    private static final String USE_FRA = "USE_DB_RECOVERY_FILE_DEST";
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final ExecuteSql sql;
    private final SteadyData steadyData;
    private final Map<PFileScope, File> pfiles;

    public ChecksEngine(UpgradeConfig uc, UpgLogger logger, ExecuteSql sql, SteadyData steadyData,
                        Map<PFileScope, File> pfiles) {
        this.uc = uc;
        this.logger = logger;
        this.sql = sql;
        this.steadyData = steadyData;
        this.pfiles = pfiles;
    }

    public ExecuteSql getSql() {
        return sql;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public UpgradeConfig getUpgradeConfig() {
        return uc;
    }

    /**
     * Joins the lines of a check's code and writes the values in, by name.
     */
    public String assemble(String... lines) {
        String code = String.join(Constants.NEW_LINE, lines);
        for (String name : steadyData.names()) {
            code = code.replace(name, steadyData.val(name));
        }
        return code;
    }

    public String val(String name) {
        return steadyData.val(name);
    }

    /**
     * @return the parameter's value in the pfile, or null when it is not there
     */
    public String getParamFromPFile(String name, PFileScope scope) throws IOException {
        return PFileManager.newInstanceWithoutInstanceName(pfiles.get(scope).toPath(), logger).getParameter(name);
    }

    /**
     * Sets the parameter in the pfile, in place of its line or at the end.
     */
    public void fixUpPfile(String name, String value, PFileOperation operation, PFileScope scope) throws IOException {
        PFileManager.newInstanceWithoutInstanceName(pfiles.get(scope).toPath(), logger).setParameter(name, value);
    }

    /**
     * @return the path of a fixup script of the target home
     */
    public String getPathToFixUpScript(String script) {
        return uc.getTargetHome() + Constants.RDBMS_ADMIN + script;
    }

    /**
     * In ANALYZE and FIXUPS the target CDB may be down (the configuration accepted it): checks of
     * the target CDB then pass.
     */
    public boolean ignoreTargetCdbUnavailable() {
        DeployMode mode = AutoUpgMain.settings.getDepMode();
        if (mode != DeployMode.ANALYZE && mode != DeployMode.FIXUPS) {
            return false;
        }
        String status = steadyData.cached("TARGET_CDB_STATUS",
                () -> Database.useTargetCDB(logger, uc, mode.name()).getDbStatus().getColumnVal());
        return DBStatus.getStatus(status) != DBStatus.OPEN;
    }

    public double convertUnits(Unit from, double value, Unit to) {
        return value * Math.pow(Constants.c_kb, from.ordinal() - to.ordinal());
    }

    /**
     * @param size a size as parameters take it: a number of bytes, or followed by K, M, G, T, P or E
     * @throws NumberFormatException when it is not such a size
     */
    public long convertToBytes(String size) {
        String s = size.trim().toUpperCase();
        int power = s.isEmpty() ? -1 : "KMGTPE".indexOf(s.charAt(s.length() - 1));
        if (power < 0) {
            return Long.parseLong(s);
        }
        return Long.parseLong(s.substring(0, s.length() - 1).trim()) << (10 * (power + 1));
    }

    /**
     * @return the size in the largest unit it has one of, with at most two decimals: "10 GB",
     * "1.5 MB", "512 Bytes"
     */
    public String displayBytes(long bytes) {
        Unit[] units = Unit.values();
        int i = 0;
        while (i < units.length - 1 && Math.abs(bytes) >= Math.pow(Constants.c_kb, i + 1)) {
            i++;
        }
        return BigDecimal.valueOf(convertUnits(Unit.Bytes, bytes, units[i])).setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString() + " " + units[i];
    }

    /**
     * @return LOG_MODE of v$database (ARCHIVELOG or NOARCHIVELOG); empty when it cannot be read
     */
    public String db_log_mode() throws SQLException {
        return database()[0];
    }

    /**
     * @return "0" when flashback is off, else FLASHBACK_ON of v$database (YES, or RESTORE POINT
     * ONLY when only a guaranteed restore point writes flashback logs)
     */
    public String db_flashback_on() throws SQLException {
        String on = database()[1];
        return on.isEmpty() || on.equalsIgnoreCase("NO") ? "0" : on;
    }

    /**
     * @return the recovery area and the size it needs for the upgrade (all zero when it is not set)
     */
    public RecoveryInfo getRecoveryInfo() throws SQLException {
        String[] fra = recoveryArea();
        if (fra[0].isEmpty()) {
            return new RecoveryInfo("", 0, 0, 0, false);
        }
        long limit = toLong(fra[1]);
        long used = toLong(fra[2]);
        boolean archivelogInFra = false;
        for (String[] dest : archiveDests()) {
            archivelogInFra |= dest[1].equalsIgnoreCase(USE_FRA);
        }
        // The upgrade writes into the area its archived logs, when they go there, and as much again
        // in flashback logs when flashback is on (they keep the blocks the redo changes). The area
        // needs that on top of what it holds now.
        long gen = getArchiveInfo().getMinArchiveGen();
        long upgradeLogs = (archivelogInFra ? gen : 0) + (db_flashback_on().equals("0") ? 0 : gen);
        return new RecoveryInfo(fra[0], limit, used, used + upgradeLogs, archivelogInFra);
    }

    /**
     * @return the first local archive destination (the recovery area's folder or disk group in
     * place of USE_DB_RECOVERY_FILE_DEST) and the archived logs the upgrade is expected to write
     */
    public ArchiveInfo getArchiveInfo() throws SQLException {
        List<String[]> dests = archiveDests();
        String destName = dests.isEmpty() ? "" : dests.get(0)[0];
        String destination = dests.isEmpty() ? "" : dests.get(0)[1];
        if (destination.equalsIgnoreCase(USE_FRA)) {
            destination = recoveryArea()[0];
        }
        // The upgrade rewrites most of the dictionary, so its redo is estimated at the size of the
        // SYSTEM and SYSAUX data files, of every container in a CDB (redo is database-wide). A
        // database that does not archive writes no archived logs.
        long gen = 0;
        if (db_log_mode().equalsIgnoreCase(Constants.ARCHIVELOG)) {
            String files = uc.isCdb() ? "sys.cdb_data_files" : "sys.dba_data_files";
            gen = toLong(firstRow(cachedRows("DICTIONARY_SIZE", "SELECT TO_CHAR(NVL(SUM(bytes),0)) FROM "
                    + files + " WHERE tablespace_name IN ('SYSTEM','SYSAUX');"), 1)[0]);
        }
        return new ArchiveInfo(destName, destination, gen);
    }

    /**
     * @return the components the container's registry lists, by component id (read each time, as
     * the upgrade changes them)
     */
    public Map<String, Component> getComponents(String conName) throws SQLException {
        Map<String, Component> components = new LinkedHashMap<>();
        for (String row : sql.quickSQL(conName,
                "SELECT comp_id||'#'||comp_name||'#'||version||'#'||status FROM sys.dba_registry;")) {
            String[] f = fields(row, 4);
            components.put(f[0], new Component(f[0], f[1], f[2], f[3]));
        }
        logger.info("Components of " + conName + ": " + components.values());
        return components;
    }

    /**
     * @return LOG_MODE and FLASHBACK_ON of v$database
     */
    private String[] database() throws SQLException {
        return firstRow(cachedRows("DATABASE_MODES", "SELECT log_mode||'#'||flashback_on FROM sys.v$database;"), 2);
    }

    /**
     * @return of v$recovery_file_dest: NAME (db_recovery_file_dest), SPACE_LIMIT (its size
     * parameter) and SPACE_USED (what its files take, reclaimable ones included, as they may not be
     * freed in time)
     */
    private String[] recoveryArea() throws SQLException {
        return firstRow(cachedRows("RECOVERY_AREA",
                "SELECT name||'#'||space_limit||'#'||space_used FROM sys.v$recovery_file_dest;"), 3);
    }

    /**
     * @return name and destination of the valid local archive destinations, in their order
     */
    private List<String[]> archiveDests() throws SQLException {
        List<String[]> dests = new ArrayList<>();
        for (String row : cachedRows("ARCHIVE_DESTS", "SELECT dest_name||'#'||destination"
                + " FROM sys.v$archive_dest WHERE status = 'VALID' AND target = 'PRIMARY' ORDER BY dest_id;")) {
            dests.add(fields(row, 2));
        }
        return dests;
    }

    /**
     * @return the first n '#'-separated fields of the row, trimmed, empty ones added when missing
     */
    private static String[] fields(String row, int n) {
        String[] fields = new String[n];
        String[] cols = row.split("#", -1);
        for (int i = 0; i < n; i++) {
            fields[i] = i < cols.length ? cols[i].trim() : "";
        }
        return fields;
    }

    private static String[] firstRow(List<String> rows, int n) {
        return fields(rows.isEmpty() ? "" : rows.get(0), n);
    }

    private static long toLong(String number) {
        return number.isEmpty() ? 0 : Long.parseLong(number);
    }

    /**
     * @return the query's rows, read once per database under the key
     */
    private List<String> cachedRows(String key, String query) throws SQLException {
        try {
            return steadyData.cached(key, () -> {
                try {
                    return List.copyOf(sql.quickSQL(null, query));
                } catch (SQLException e) {
                    throw new SqlFailure(e);
                }
            });
        } catch (SqlFailure e) {
            throw e.getCause();
        }
    }

    /**
     * Carries a SQLException out of the cache's reader; nothing is cached then.
     */
    private static final class SqlFailure extends RuntimeException {
        private static final long serialVersionUID = 1L;

        SqlFailure(SQLException cause) {
            super(cause);
        }

        @Override
        public synchronized SQLException getCause() {
            return (SQLException) super.getCause();
        }
    }
}
