/*
 * Reads facts about one database instance through SQL run by ExecuteSql and checks them before
 * they are used as configuration: instance status, unique name, version, compatible setting, CDB
 * flag, instance name, edition, applied patches and container list. The constructor works out the
 * status first, then the unique name and the PDB-name case-sensitivity flag only when the database
 * counts as up; these cached fields are used later in log messages, container filtering and
 * hasPdb. Most finders log a localized error and return null or "N/A" on a failed or malformed
 * query, while getDbEdition throws ConfigurationError. Patch lookup runs findPatchInfo, then
 * findContainerPatches, then getPatchQuery, and parses rows separated by '#'. Container selection
 * runs generateContainersList, then getAllContainersList, and parses rows separated by ':_:'.
 */
package oracle.upgrade.autoupgrade.config;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.collect.MultimapLinkedList;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.errors.ErrorControl;
import oracle.upgrade.commons.helpers.GLoginLogger;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.PatchRecord;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

public class UpgradeConfigDBValidator {

    /**
     * db_unique_name read in the constructor, or "N/A" when the database is not up or the query
     * returned nothing; it is used only to label messages.
     */
    private final String dbName;
    private final boolean isDBUp;
    private final String oracleHome;
    private final String oracleSid;
    private final boolean targetCDB;
    /**
     * Always false when the database is not up, because the constructor short-circuits with &&
     * before querying the parameter.
     */
    private final boolean pdbNamesCaseSensitive;

    private final ExecuteSql sql;
    private final DeployMode deployMode;

    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    /**
     * Accepts names of letters, digits, $ and _ separated by commas with optional whitespace; for
     * example PDB1,PDB2 matches, while PDB-1,PDB2 fails on the hyphen.
     */
    private final Pattern pdbListPattern = Pattern.compile("^([a-zA-Z0-9$_]+\\s*(,?\\s*[a-zA-Z0-9$_])+)$");
    private final Pattern instanceNamePattern = Pattern.compile("^\\w+$");
    /**
     * Checks the CDB column of v$database, ignoring case, so YES, no and Yes all match.
     */
    private final Pattern yesNo = Pattern.compile("^(yes|no)$", Pattern.CASE_INSENSITIVE);
    /**
     * One to five dot-separated numeric groups, so 19.0.0.0.0 matches while 19.3.0.0.0.1, with six
     * groups, does not.
     */
    private final Pattern versionPattern = Pattern.compile("^\\d+(\\.\\d+){0,4}$");

    /**
     * Builds the SQL runner from the home, SID, tnsAdmin, ldapAdmin and the gear's SQL file
     * directory, then queries the database, so a live connection environment is needed while the
     * object is being built.
     */
    public UpgradeConfigDBValidator(
            String oracleHome, String oracleSID,
            String tnsAdmin, String ldapAdmin, SettingsGear gear,
            DeployMode deployMode, UpgLogger logger, boolean targetCDB
    ) {
        this.oracleHome = oracleHome;
        this.oracleSid = oracleSID;
        this.deployMode = deployMode;
        this.logger = logger;
        ExecutionEnv env = ExecutionEnv.getBasicEnvBuilder(oracleHome, oracleSID, tnsAdmin, ldapAdmin)
                .setEnvPath(gear.getSqlFileDir()).build();
        this.sql = ExecuteSql.execNoConfig(env, logger);
        this.targetCDB = targetCDB;
        // Order matters: sql must exist before the status query, and dbName and the case flag are
        // read only after isDBUp is known.
        this.isDBUp = this.initializeIsDBUp();
        this.dbName = (this.isDBUp) ? this.initializeDbUniqueName() : "N/A";
        this.pdbNamesCaseSensitive =  (this.isDBUp) && this.initializeCaseSensitivePdbNames();
        new GLoginLogger(oracleHome, logger).log();
    }

    /**
     * With a target CDB only OPEN counts as up, and no error is printed. Otherwise UPGRADE mode
     * needs OPEN_MIGRATE and any other mode accepts OPEN or MOUNTED. A CLOSED database reports
     * ERROR4000 and then also fails the allowed-status check with ERROR4001, so it returns false.
     * For example, a MOUNTED database in a non-UPGRADE mode returns true.
     */
    private boolean initializeIsDBUp() {
        DBStatus dbStatus = this.getDBStatus();
        if (targetCDB) {
            return dbStatus == DBStatus.OPEN;
        }
        // Reports the unavailable database but does not return, because CLOSED is in neither
        // allowed list and the check below rejects it anyway.
        if (dbStatus == DBStatus.CLOSED) {
            ErrorControl.printError(Constants.ERROR4000, oracleSid, deployMode.name(), oracleHome);
            this.logger.error(lang.entxt("DB_UNAVAILABLE", oracleSid, deployMode.name(), oracleHome),
                    lang.txt("DB_UNAVAILABLE", oracleSid, deployMode.name(), oracleHome));
        }

        List<DBStatus> allowedStatus = (deployMode != DeployMode.UPGRADE) ?
                Arrays.asList(DBStatus.OPEN, DBStatus.MOUNTED) :
                Collections.singletonList(DBStatus.OPEN_MIGRATE);

        if (!allowedStatus.contains(dbStatus)) {
            ErrorControl.printError(Constants.ERROR4001, oracleSid, dbStatus, deployMode, allowedStatus);
            this.logger.error(lang.entxt("DB_WRONG_STATUS", oracleSid, dbStatus, deployMode, allowedStatus),
                    lang.txt("DB_WRONG_STATUS", oracleSid, dbStatus, deployMode, allowedStatus));
            return false;
        }
        return true;
    }

    public boolean getDBUp() {
        return isDBUp;
    }

    /**
     * A null result from the query, meaning the status could not be read, is treated as CLOSED, so
     * callers see an unreachable database as closed rather than as an error.
     */
    private DBStatus getDBStatus() {
        String statusQuery = "SELECT STATUS FROM SYS.V$INSTANCE;";
        String queryStatus = sql.simpleQueryNoError(statusQuery);
        DBStatus dbStatus = DBStatus.CLOSED;
        if (queryStatus != null) {
            dbStatus = DBStatus.getStatus(queryStatus);
        }
        return dbStatus;
    }

    public DbEdition getDbEdition(String sourceVersion) {
        if (Utilities.cmpVersions(sourceVersion, Version.V12101) >= 0) {
            final String editionQuery = sql.simpleQueryNoError("select upper(trim(EDITION)) from sys.v$instance;");
            for (DbEdition dbEdition : DbEdition.values()) {
                if (dbEdition.getPrefix().equals(editionQuery)) {
                    switch (dbEdition) {
                        case HP:
                        case XP:
                        case EE:
                            return DbEdition.EE;
                        case SE2:
                        case SE:
                            return DbEdition.SE;
                        default:
                            return dbEdition;

                    }
                }
            }

            // Reached only when no DbEdition prefix matched, including a null query result; the
            // banner is logged to help tell which edition was reported.
            String msgloc = lang.txt("EDITION_QUERY_ERR", this.dbName);
            String msgeng = lang.entxt("EDITION_QUERY_ERR", this.dbName);
            String banner = sql.simpleQueryNoError("select banner from sys.v$version;");
            logger.error(msgeng, msgloc);
            logger.error(banner);
            throw new ConfigurationError(msgloc);

        } else {
            final String eeEditionQuery = sql.simpleQueryNoError(
                    "SELECT count(*) FROM sys.v$version where upper(banner) like '%DATABASE%ENTERPRISE EDITION%';"
            );
            // The count comes back as text, so it is compared with the string "1"; a count of 0, 2
            // or a failed query all end as SE.
            if (eeEditionQuery != null && eeEditionQuery.equals("1")) {
                final String displayEdition = DbEdition.EE.getVal();
                logger.info(this.lang.entxt("DATABASE_WHICH_EDITION", displayEdition));
                return DbEdition.EE;
            }
        }
        return DbEdition.SE;
    }

    /**
     * UPGRADE mode reads the CATALOG component version from dba_registry, while other modes read
     * v$instance. Each first tries version_full and falls back to the version column when that
     * query throws SQLException. A null answer, or one that fails versionPattern, is logged and
     * returned as "N/A".
     */
    public String findDBVersion() {
        String version;
        if (this.deployMode == DeployMode.UPGRADE) {
            try {
                version = sql.simpleQuery(null,
                        "select trim(version_full) from sys.dba_registry where lower(comp_id) = 'catalog';", false);
            } catch (SQLException e) {
                version = sql.simpleQueryNoError(
                        "select trim(version) from sys.dba_registry where lower(comp_id) = 'catalog';"
                );
            }
        } else {
            try {
                version = sql.simpleQuery(null, "select version_full from sys.v$instance;", false);
            } catch (SQLException e) {
                version = sql.simpleQueryNoError("select version from sys.v$instance;");
            }
        }
        if (version == null) {
            this.logger.error(lang.entxt("UCV_VERSION_QUERY_ERR", this.dbName),
                    lang.txt("UCV_VERSION_QUERY_ERR", this.dbName));
            return "N/A";
        }
        Matcher matcher = this.versionPattern.matcher(version);
        if (!matcher.find()) {
            this.logger.error(lang.entxt("UCV_VERSION_RESULT_ERR", this.dbName, version),
                    lang.txt("UCV_VERSION_RESULT_ERR", this.dbName, version));
            return "N/A";
        }
        return version;
    }

    /**
     * Unlike findDBVersion this returns null, not "N/A", when the value is missing or is not
     * dotted numbers such as 19.0.0.
     */
    public String findDBCompatible() {
        final String compatible = this.sql.simpleQueryNoError("select value from sys.v$parameter where name='compatible';");
        if (compatible == null) {
            this.logger.error(this.lang.entxt("UCV_COMPATIBLE_QUERY_ERR", this.dbName),
                    this.lang.txt("UCV_COMPATIBLE_QUERY_ERR", this.dbName));
            return null;
        }
        Matcher matcher = versionPattern.matcher(compatible);
        if (!matcher.find()) {
            logger.error(lang.entxt("UCV_COMPATIBLE_RESULT_ERR", dbName, compatible),
                    lang.txt("UCV_COMPATIBLE_RESULT_ERR", dbName, compatible));
            return null;
        }
        return compatible;
    }

    public String findCDBValue(String version) {
        final int val = Utilities.cmpVersions(version, Version.V11204);
        if (val < 0 || val == 0) {
            return "NO";
        }

        final String isCDB = this.sql.simpleQueryNoError("select CDB from sys.v$database;");
        if (isCDB == null) {
            this.logger.error(lang.entxt("UCV_CDB_QUERY_ERR", this.dbName),
                    this.lang.txt("UCV_CDB_QUERY_ERR", this.dbName));
            return null;
        }

        Matcher matcher = yesNo.matcher(isCDB);
        if (!matcher.find()) {
            this.logger.error(lang.entxt("UCV_CDB_RESULT_ERR", this.dbName, isCDB),
                    this.lang.txt("UCV_CDB_RESULT_ERR", this.dbName, isCDB));
            return null;
        }
        return isCDB;
    }

    /**
     * Called only from the constructor, and only when the database is up; a null answer is logged
     * and replaced with "N/A".
     */
    private String initializeDbUniqueName() {
        final String result = sql.simpleQueryNoError("select db_unique_name from sys.v$database;");
        if (result == null) {
            logger.error(this.lang.entxt("UCV_DBNAME_QUERY_ERR", this.oracleHome, oracleSid),
                    this.lang.txt("UCV_DBNAME_QUERY_ERR", this.oracleHome, this.oracleSid));
            return "N/A";
        }
        return result;
    }

    public String getDbUniqueName() {
        return this.dbName;
    }

    /**
     * The name must be word characters only, such as ORCL1; anything else, or no result, is logged
     * and gives null.
     */
    public String findInstanceName() {
        final String instanceName = this.sql.simpleQueryNoError("select instance_name from sys.v$instance;");
        if (instanceName == null) {
            this.logger.error(this.lang.entxt("UCV_INSTANCE_QUERY_ERR", this.dbName),
                    this.lang.txt("UCV_INSTANCE_QUERY_ERR", this.dbName));
            return null;
        }
        final Matcher matcher = this.instanceNamePattern.matcher(instanceName);
        if (!matcher.find()) {
            this.logger.error(this.lang.entxt("UCV_INSTANCE_RESULT_ERR", this.dbName, instanceName),
                    this.lang.txt("UCV_INSTANCE_RESULT_ERR", this.dbName, instanceName));
            return null;
        }
        return instanceName;
    }

    /**
     * In upgrade mode no patches are read and an empty multimap is returned. A non-CDB is keyed by
     * its SID. A CDB is keyed by CDB$ROOT first, then by each given container name in list order.
     * Any failure logs the error and returns null, dropping the patches gathered so far.
     */
    public Multimap<String, PatchRecord> findPatchInfo(
            List<Container> containers, String isCDB, String version, boolean isUpgrade
    ) {
        this.logger.info(this.lang.entxt("UCV_M4", this.oracleSid, isCDB, isUpgrade));
        if (isUpgrade) {
            this.logger.info(this.lang.entxt("UCV_M3", this.oracleSid));
            return MultimapLinkedList.create();
        }

        Multimap<String, PatchRecord> patches = MultimapLinkedList.create();
        // Catches any Exception here, so a malformed patch row from findContainerPatches also ends
        // as null.
        if (isCDB.equalsIgnoreCase("NO")) {
            try {
                this.logger.info(this.lang.entxt("UCV_M2", this.oracleSid));
                patches.putAll(this.oracleSid, this.findContainerPatches(this.oracleSid, version));
                return patches;
            } catch (Exception e) {
                this.logger.error(e.getMessage(), e);
                return null;
            }
        }
        try {
            this.logger.info(this.lang.entxt("UCV_M1", this.oracleSid, "CDB$ROOT"));
            patches.putAll("CDB$ROOT", this.findContainerPatches("CDB$ROOT", version));
        } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
            return null;
        }
        // Only SQLException is caught in this loop, so an ArrayIndexOutOfBoundsException rethrown
        // for a malformed row reaches the caller.
        for (final Container container: containers) {
            try {
                this.logger.info(lang.entxt("UCV_M1", this.oracleSid, container.getName()));
                patches.putAll(container.getName(), findContainerPatches(container.getName(), version));
            } catch (SQLException e) {
                this.logger.error(e.getMessage(), e);
                return null;
            }
        }
        this.logger.info(this.lang.entxt("UCV_PATCHES_FOUND", patches.size(), this.oracleSid));
        return patches;
    }

    /**
     * A mounted database gives an empty list, since no registry query is run. Otherwise each row
     * must split on '#' into at least five parts, the last being an integer id. For example
     * "0#APPLY#SUCCESS#desc#101" gives id 101. Fewer parts are logged and the exception is
     * rethrown, and a non-numeric id throws NumberFormatException. From 18 on, the third field
     * holds status, not a bundle series.
     */
    private List<PatchRecord> findContainerPatches(String conName, String version) throws SQLException {
        // No patch lookup while the database is only mounted
        if (getDBStatus().getColumnVal().equalsIgnoreCase(String.valueOf(DBStatus.MOUNTED))) {
            return Collections.emptyList();
        }
        // Compose query
        final String query = this.getPatchQuery(conName, version);
        // Get results for cleaning
        final List<String> records = this.sql.quickSQL(conName, query);
        // Generate list with results for the specified container
        final List<PatchRecord> pr = new ArrayList<>();
        for (final String line : records) {
            // Parts after the fifth are ignored, so only the first five fields reach PatchRecord.
            final String[] parts = line.split("#");
            this.logger.info(this.lang.entxt("UCDBV_PATCH_RECORD", conName, line));
            this.logger.info(this.lang.entxt("UCDBV_PATCH_RECORD_PARSE", parts.length, Arrays.toString(parts)));
            try {
                pr.add(
                        PatchRecord.newInstance(
                                parts[0], /* actionTime */
                                parts[1], /* action */
                                parts[2], /* bundleSeries */
                                parts[3], /* comments */
                                Integer.parseInt(parts[4])/* id */
                        )
                );
            } catch (ArrayIndexOutOfBoundsException e) {
                this.logger.info(this.lang.entxt("UCDBV_PATCH_RECORD_INVALID"));
                throw e;
            }
        }
        return pr;
    }
    /**
     * Produces one of three queries, chosen by comparing the version with V18 and with V12101
     * using the extra 0 argument. Each query returns rows of five '#'-joined fields, with NVL
     * turning missing values into '0' so the field count stays fixed. The last branch first runs a
     * probe in conName to see whether DBA_REGISTRY_HISTORY has a BUNDLE_SERIES column. The version
     * must be long enough for the substring taken, or substring throws
     * StringIndexOutOfBoundsException.
     */
    private String getPatchQuery(String conName, String version) throws SQLException {
        /* Builds the query listing applied, not rolled back patches. The version is cut down
        *  (first two characters from 18 on, first eight for older releases) so that it can be
        *  matched against the target version or the patch description. */

        String query = "";
        // START and STOP bracket the query building in the log.
        this.logger.info(this.lang.entxt("START"));

        // Release update patches (RU or RUR) applied with SUCCESS are kept only when no later
        // successful ROLLBACK exists for the same patch_id.
        if (Utilities.cmpVersions(version, Version.V18, 0) >= 0) {
            // For example, 19.18.0.0.0 gives "19", so the query keeps target_version values
            // starting with 19.
            final String db_dots = version.substring(0, 2);
            query = String.join(
                    Constants.NEW_LINE,
                    "SELECT  NVL(TO_CHAR(action_time, 'DD-MON-YYYY HH24:MI:SS'),'0') ||'#'||",
                    "        NVL(action,'0')||'#'||",
                    "        NVL(status,'0')||'#'||",
                    "        NVL(description,'0')||'#'||",
                    "        NVL(patch_id,0)",
                    "FROM sys.dba_registry_sqlpatch p1",
                    "WHERE action = 'APPLY' AND",
                    "      status = 'SUCCESS' AND",
                    "      patch_type in ('RU', 'RUR') AND",
                    "      target_version like '" + db_dots + "' || '%' AND",
                    "      not exists(SELECT 1",
                    "        FROM sys.dba_registry_sqlpatch p2",
                    "WHERE p1.patch_id = p2.patch_id AND",
                    "      p1.action_time < p2.action_time AND",
                    "      p2.patch_type in ('RU', 'RUR') AND",
                    "      p2.action = 'ROLLBACK' AND",
                    "      p2.status = 'SUCCESS')",
                    "ORDER BY action_time, description;"
            );
        } else if((Utilities.cmpVersions(version, Version.V12101, 0)) == 0) {

            final String db_dots = version.substring(0, 8);

            query = String.join(
                    Constants.NEW_LINE,
                    "SELECT  NVL(TO_CHAR(action_time, 'DD-MON-YYYY HH24:MI:SS'),'0') ||'#'||",
                    "        NVL(action,'0')||'#'||",
                    "        NVL(status,'0')||'#'||",
                    "        NVL(description,'0')||'#'||",
                    "        NVL(patch_id,0)",
                    "FROM sys.dba_registry_sqlpatch p1",
                    "WHERE action = 'APPLY' AND",
                    "      status = 'SUCCESS' AND"
            );

            // This filter and the matching p2 filter below use the same test, so the outer rows
            // and the rollback subquery are limited to the same DBBP, DBRU and PSU series.
            if ((Utilities.cmpVersions(version, Version.V12101)) > 0) {
                query += String.join(
                        Constants.NEW_LINE,
                        " bundle_series in ('DBBP', 'DBRU', 'PSU') AND");
            }

            // Each appended piece starts with a space so that it does not run into the AND ending
            // the previous line.
            query += String.join(
                    Constants.NEW_LINE,
                    " description like '%' || '" + db_dots + "' || '%' AND",
                    "      not exists(SELECT 1",
                    "         FROM sys.dba_registry_sqlpatch p2",
                    "         WHERE p1.patch_id = p2.patch_id AND",
                    "               p1.action_time < p2.action_time AND"
            );

            if ((Utilities.cmpVersions(version, Version.V12101)) > 0) {
                query += String.join(
                        Constants.NEW_LINE,
                        " p2.bundle_series in ('DBBP','DBRU','PSU') AND");
            }

            query += String.join(
                    Constants.NEW_LINE,
                    " p2.action = 'ROLLBACK' AND",
                    "               p2.status = 'SUCCESS')",
                    "ORDER BY action_time, description;"
            );

        } else {

            // Probes the data dictionary for the BUNDLE_SERIES column; the count decides whether
            // both bundle filters below are added.
            query = String.join(
                    Constants.NEW_LINE,
                    "select count(*) FROM sys.dba_tab_columns",
                    "WHERE owner = 'SYS' and",
                    "table_name = 'DBA_REGISTRY_HISTORY' and",
                    "column_name = 'BUNDLE_SERIES';"
            );

            final List<String> cnt = this.sql.quickSQL(conName, query);

            final String db_dots = version.substring(0, 8);

            query = String.join(
                    Constants.NEW_LINE,
                    "SELECT  NVL(TO_CHAR(action_time, 'DD-MON-YYYY HH24:MI:SS'),'0') ||'#'||",
                    "        NVL(action,'0')||'#'||",
                    "        NVL(bundle_series,'0')||'#'||",
                    "        NVL(comments,'0')||'#'||",
                    "        NVL(id,0)",
                    "FROM sys.dba_registry_history h1",
                    "WHERE action = 'APPLY'"
            );
            // The trailing AND lets the optional bundle filter and the comments filter be appended
            // in either case.
            query += " AND ";

            // The count comes back as text, so only exactly "1" enables the filter; the same test
            // applies to the h2 filter below.
            if (cnt.get(0).equals("1")) {
                query += "BUNDLE_SERIES in ('DBBP','DBRU','PSU') AND ";
            }

            query += Constants.NEW_LINE +
                    String.join(
                            Constants.NEW_LINE,
                            "comments like '%' || '" + db_dots + "' || '%' AND",
                            "not exists(SELECT 1 FROM SYS.DBA_REGISTRY_HISTORY h2",
                            "           WHERE h1.id = h2.id AND",
                            "           h1.action_time < h2.action_time");

            query += " AND ";


            if (cnt.get(0).equals("1")) {
                query += "h2.BUNDLE_SERIES in ('DBBP','DBRU','PSU') AND ";
            }
            // Closes the not-exists subquery and sorts by time and comments, so rows come out in
            // the order they were applied.
            query =
                    query + Constants.NEW_LINE + String.join(
                            Constants.NEW_LINE,
                            "           h2.action = 'ROLLBACK') order by action_time, comments;"
                    );
        }
        this.logger.info(this.lang.entxt("STOP"));
        return query;
    }

    /**
     * Trims each comma-separated name and rejoins them, so " pdb1 , pdb2 " becomes "pdb1,pdb2". An
     * empty string gives "," before the trailing comma is removed, so it comes back as "".
     */
    private String cleanPdbList(String rawPdbsIn) {
        StringBuilder sb = new StringBuilder();

        for (String part: rawPdbsIn.split(",")) {
            sb.append(part.trim()).append(",");
        }
        return sb.deleteCharAt(sb.length() - 1).toString();
    }

    /**
     * Opens every PDB in upgrade mode for UPGRADE deployments and normally otherwise. A failure is
     * logged at info level with its message and not rethrown, so container selection goes on.
     */
    private void openPDBs() {
        String openSql;
        if (this.deployMode == DeployMode.UPGRADE) {
            openSql = "alter pluggable database all open upgrade;";
        } else {
            openSql = "alter pluggable database all open;";
        }
        this.logger.info(this.lang.entxt("UCV_OPEN_ALL", this.oracleSid));
        try {
            this.sql.quickSQL(null, openSql , false);
        } catch (SQLException e) {
            this.logger.info(this.lang.entxt("UCM_12", e.getMessage()), e);
        }
    }

    /**
     * Filters the final list of containers into workable data.
     */
    public List<Container> generateContainersList(
            String rawPdbsIn, String isCDB, boolean ncdb20, String version, String targetPdbName, ConfigParameter listType
    ) {

        // This path runs no queries and returns one non-CDB container named after targetPdbName,
        // or after the unique name when targetPdbName is "N/A".
        if (ncdb20) {
            if (targetPdbName.equals("N/A")) {
                return Collections.singletonList(Container.newNonCDBInstance(this.dbName));
            } else {
                return Collections.singletonList(Container.newNonCDBInstance(targetPdbName));
            }
        }

        // A non-CDB returns an empty list, meaning no container filtering.
        if (isCDB.equalsIgnoreCase("NO")) {
            this.logger.debug("no inclusion list check will be done as this is not a cdb");
            return Collections.emptyList();
        }

        this.logger.info(this.lang.entxt("UCM_10", this.oracleSid));
        final List<Container> allContainersList = getAllContainersList(version);
        // Null here passes the container query failure on to the caller.
        if (allContainersList == null) {
            return null;
        }

        this.logger.debug("Containers found " + allContainersList.toString());
        /*
        * The given pdb names are upper-cased unless _pdb_name_case_sensitive is enabled,
        * in which case they are kept exactly as given.
        * */

        final String rawPdbs = (this.pdbNamesCaseSensitive) ?
                cleanPdbList(rawPdbsIn) :
                cleanPdbList(rawPdbsIn.toUpperCase());
        // "N/A", "*" or an empty list selects every container, and only this branch opens all
        // PDBs. Because of the upper-casing above, "n/a" or "" also lands here unless names are
        // case sensitive.
        if (rawPdbs.equals("N/A") || rawPdbs.equals("*") || rawPdbs.equals("")) {
            this.logger.info(this.lang.entxt("UCM_11", this.oracleSid));
            this.openPDBs();
            return allContainersList;
        }

        this.logger.info(this.lang.entxt("UCM_15", this.oracleSid, rawPdbs));
        Matcher matcher = this.pdbListPattern.matcher(rawPdbs); // ^([a-zA-Z0-9$_]+\s*(,?\s*[a-zA-Z0-9$_])+)$
        if (!matcher.find()) {
            this.logger.error(this.lang.entxt("INVALID_VALUE", "pdbs", rawPdbs),
                    this.lang.txt("INVALID_VALUE", "pdbs", rawPdbs));
            System.err.println(this.lang.txt("INVALID_VALUE", "pdbs", rawPdbs));
            return null;
        }
        // CDB$ROOT is skipped because the container query keeps only con_id > 1, so it would never
        // be found; PDB$SEED is skipped as well.
        final String[] pdbs = rawPdbs.split(",");
        for (String pdb : pdbs) {
            if (pdb.equals("CDB$ROOT") || pdb.equals("PDB$SEED")) {
                continue;
            }
            // Unlike the filtering below, this match is exact. Under the default upper-casing,
            // "pdb1" becomes "PDB1" and finds a container named PDB1, but with case sensitivity
            // on, "pdb1" does not match PDB1 and returns null.
            boolean found = allContainersList.stream()
                    .anyMatch(c -> c.getName().equals(pdb));
            if (!found) {
                this.logger.error(
                        this.lang.entxt("UCV_INVALID_PDB", pdb, this.oracleSid),
                        this.lang.txt("UCV_INVALID_PDB", pdb, this.oracleSid)
                );
                System.err.println(this.lang.txt("UCV_INVALID_PDB", pdb, this.oracleSid));
                return null;
            }
        }

        // pdbs keeps CDB$ROOT and PDB$SEED plus the listed containers, inclusion_list keeps only
        // the listed ones, and any other type removes the listed ones. The list from
        // getAllContainersList is mutable, so removeIf changes it in place. Names are compared whole,
        // ignoring case.
        final List<String> listed = Arrays.asList(rawPdbs.toLowerCase().split(","));
        // For example, with listed [pdb1] and containers PDB$SEED, PDB1 and PDB2: pdbs keeps
        // PDB$SEED and PDB1, inclusion_list keeps PDB1, and any other type leaves PDB$SEED and
        // PDB2.
        if (listType == ConfigParameters.pdbs) {
            allContainersList.removeIf(
                    container -> !container.getName().equalsIgnoreCase("CDB$ROOT") &&
                            !container.getName().equalsIgnoreCase("PDB$SEED") &&
                            !listed.contains(container.getName().toLowerCase()));
        } else if (listType == ConfigParameters.inclusion_list) {
            allContainersList.removeIf(
                    container -> !listed.contains(container.getName().toLowerCase()));
        } else {
            allContainersList.removeIf(
                    container -> listed.contains(container.getName().toLowerCase()));
        }
        return allContainersList;
    }


    /**
     * Gets all the containers list. Note that if the db is older than 12201, then the application root and similar
     * application related data is substituted with default values (NO, N/A).
     *
     * @param version is the version of the db. We use this to determine if the db can extract the application root
     *                information.
     *
     * @return a List of Container.
     */
    private List<Container> getAllContainersList(String version) {
        final String containersQuery;
        if (Utilities.cmpVersions(version, Version.V12201) < 0) {
            containersQuery = String.join(
                    System.lineSeparator(),
                    "select CON_ID||':_:'||",
                    "NAME||':_:'||",
                    "'NO:_:'||",
                    "'NO:_:'||",
                    "'NO:_:'||",
                    "'N/A:_:'||",
                    "'NO'",
                    "from sys.v$containers where con_id > 1 order by con_id;"
            );
        } else {
            containersQuery = String.join(
                    System.lineSeparator(),
                    "select CON_ID||':_:'||",
                    "NAME||':_:'||",
                    "APPLICATION_ROOT||':_:'||",
                    "APPLICATION_PDB||':_:'||",
                    "APPLICATION_SEED||':_:'||",
                    "NVL(TO_CHAR(APPLICATION_ROOT_CON_ID),'N/A')||':_:'||",
                    "APPLICATION_ROOT_CLONE ",
                    "from sys.v$containers where con_id > 1 order by con_id;"
            );
        }

        try {
            final List<Container> containers = new ArrayList<>();
            final List<String> rawLines = this.sql.quickSQL(this.oracleSid, containersQuery, false);
            for (String rawLine : rawLines) {
                // For example, "3:_:PDB1:_:NO:_:NO:_:NO:_:N/A:_:NO" gives id "3", name PDB1, all
                // flags false and root id "N/A". A flag is true only for "yes" in any case. A row
                // with fewer than seven fields throws ArrayIndexOutOfBoundsException, which the
                // catch below does not handle.
                final String[] parts = rawLine.split(":_:");
                final String conId = parts[0].trim();
                final String name = parts[1].trim();
                final String applicationRoot = parts[2].trim();
                final String applicationPDB = parts[3].trim();
                final String applicationSeed = parts[4].trim();
                final String applicationRootConId = parts[5].trim();
                final String applicationRootClone = parts[6].trim();

                containers.add(Container.newContainer(
                        conId, name,
                        applicationRoot.equalsIgnoreCase("yes"),
                        applicationPDB.equalsIgnoreCase("yes"),
                        applicationSeed.equalsIgnoreCase("yes"),
                        applicationRootConId,
                        applicationRootClone.equalsIgnoreCase("yes")));
            }
            return containers;

        } catch (SQLException e) {
            this.logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * This method checks for the presence of a pdb.
     * @param pdbName is the pdb name to lookup.
     * @return true if the pdb exists, otherwise false.
     */
    public boolean hasPdb(String pdbName, String version) {
        // A failed container query gives false, the same as a missing PDB. The match is exact only
        // when case sensitivity is on, so "pdb1" matches PDB1 by default.
        final List<Container> allContainersList = getAllContainersList(version);

        if (allContainersList == null) {
            return false;
        }
        for (Container pdb : allContainersList) {
            boolean pdbExists;
            if (this.pdbNamesCaseSensitive) {
                pdbExists = pdb.getName().equals(pdbName);
            } else {
                pdbExists = pdb.getName().equalsIgnoreCase(pdbName);
            }
            if (pdbExists) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method takes in a parameter and returns the value.
     * @param param is the parameter that will be selected.
     * @return the value of the parameter.
     */
    public Optional<String> getParameterValue(String param) {
        // Quotes are doubled so the name cannot break out of the SQL literal
        String paramQuery = "select value from v$parameter where upper(name)='"
                + param.toUpperCase().replace("'", "''") + "';";
        // A null query result, from a failure or a missing parameter, becomes an empty Optional.
        String paramValue = this.sql.simpleQueryNoError(paramQuery);
        return Optional.ofNullable(paramValue);
    }

    /**
     * Only the exact value "TRUE" turns case sensitivity on; any other value or an empty result
     * leaves names compared without regard to case.
     */
    private boolean initializeCaseSensitivePdbNames() {
        final Optional<String> paramValue = this.getParameterValue("_pdb_name_case_sensitive");
        boolean pdbNamesCaseSensitive = paramValue.isPresent() && paramValue.get().equals("TRUE");

        if (pdbNamesCaseSensitive) {
            this.logger.info(this.lang.entxt("UCV_PDB_CASE_SENSITIVE_ENABLED", this.oracleSid));
        } else {
            this.logger.info(this.lang.entxt("UCV_PDB_CASE_SENSITIVE_DISABLED", this.oracleSid));
        }
        return pdbNamesCaseSensitive;
    }

}
