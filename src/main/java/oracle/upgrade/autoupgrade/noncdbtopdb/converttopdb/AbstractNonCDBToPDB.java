/*
 * Provides the shared base for the steps that convert a non-CDB into a PDB, holding the
 * properties, logger, upgrade config and an error list for its subclasses. execScript starts
 * SQL*Plus from the target home as sysdba in CDB$ROOT and feeds it a script while a helper reads
 * stdout into errorList. After the run, any collected error, or a nonzero exit during an abort, is
 * turned into an AutoUpgException. getPDBPlugInViolations can supply the error detail from
 * PDB_PLUG_IN_VIOLATIONS. shutDb stops the original database, and stopNow only reports the abort.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBHelper;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.Stoppable;
import oracle.upgrade.commons.sql.ExecuteSql;

public abstract class AbstractNonCDBToPDB extends BackBone implements Stoppable {

    private final NonCDBToPDBProperties nonCDBToPDBProperties;
    /**
     * Filled by NonCDBToPDBHelper.stdoutReader during execScript; execScript fails when it holds
     * any entry and uses the first entry as the default error detail.
     */
    final List<String> errorList = new ArrayList<>();
    final UpgLogger upgLogger;
    final UpgradeConfig upgcfg;
    final Language lang = Language.getInstance();
    final boolean isRAC;

    AbstractNonCDBToPDB(NonCDBToPDBProperties nonCDBToPDBProperties) {
        this.nonCDBToPDBProperties = nonCDBToPDBProperties;
        this.upgLogger = nonCDBToPDBProperties.getLogger();
        this.upgcfg = nonCDBToPDBProperties.getUc();
        this.setJobId(nonCDBToPDBProperties.getConvertJob());
        // True only when the job context value "rac" equals "y" ignoring case; a missing value
        // defaults to "NO", which gives false.
        this.isRAC = getJobContext(ContextValues.rac.name()).orElse("NO").equalsIgnoreCase("y");
    }

    public abstract void action() throws AutoUpgException;

    NonCDBToPDBProperties getNonCDBToPDBProperties() {
        return nonCDBToPDBProperties;
    }

    /**
     * The error argument is a code placed before '#' in the thrown message; ignorePattern goes to
     * the stdout reader, and includeViolationsInError makes the detail come from plug-in
     * violations when any exist.
     */
    void execScript(Path sqlCmdFile,
                    Path outputPath,
                    Pattern ignorePattern,
                    String error,
                    boolean includeViolationsInError) throws AutoUpgException {
        // Builds an OS-authenticated connection command of the form <targetHome>/bin/sqlplus / as
        // sysdba.
        List<String> sqlplusCmd = Arrays.asList(upgcfg.getTargetHome() + File.separator + "bin" + File.separator + "sqlplus", "/", "as", "sysdba");

        try {

            upgLogger.info(lang.entxt("EXECUTING_STMT_FROM_NCDB", sqlCmdFile.getFileName().toString()));
            ExecuteSql executeSqlCDB = getExecuteSql(true);
            ExecuteProcess execProcess = new ExecuteProcess(executeSqlCDB.getEnv(), upgLogger);
            Process process = execProcess.startSqlPlusProcess(upgcfg, "CDB$ROOT", sqlplusCmd);
            // Records the started process in the shared properties object.
            getNonCDBToPDBProperties().addProcess(process);

            // The reader is attached before the script is sent, so output reaches outputPath and
            // errorList while the script runs.
            NonCDBToPDBHelper.stdoutReader(process, outputPath, errorList, ignorePattern, upgLogger);
            executeSqlCDB.executeSqlScript(process, "CDB$ROOT", sqlCmdFile.toString(), upgcfg, false, false);

            // A nonzero exit raises ERROR3007 only when an abort was initiated; otherwise success
            // depends solely on errorList being empty.
            if (process.exitValue() != 0
                    && getNonCDBToPDBProperties().isAbortInitiated()) {
                throw new AutoUpgException(Constants.ERROR3007);
            }
            if (errorList.size() != 0) {
                // The detail starts as the first error line. It is replaced by the first
                // violation's reportable string when violations exist, or by the SQLException text
                // if the query fails.
                String errorDetail = errorList.get(0);
                upgLogger.error(lang.entxt("DATABASE_ERROR", errorList));
                if (includeViolationsInError) {
                    try {
                        List<PluginViolation> violationList = getPDBPlugInViolations();
                        if (violationList.size() > 0) {
                            errorDetail = violationList.get(0).getReportableString();
                        }
                    } catch (SQLException sq) {
                        errorDetail = sq.toString();
                        upgLogger.error(lang.entxt("DATABASE_ERROR", sq.getErrorCode()), sq);
                    }
                }
                throw new AutoUpgException(error + "#" + errorDetail);
            }
        } catch (IOException e) {
            upgLogger.warn(lang.entxt("IO_ERROR",
                    e));
            upgLogger.warn(lang.entxt("SR_ERR_CONTINUE"
            ));
            throw new AutoUpgException(error + "#" + e.getMessage());
        } catch (InterruptedException ie) {
            // Restores the interrupt flag, because the InterruptedException is converted to
            // AutoUpgException and would otherwise hide the interruption from callers.
            Thread.currentThread().interrupt();
            upgLogger.error(lang.entxt("SR_INTERRUPTION"));
            throw new AutoUpgException(error + "#" + ie.getMessage());
        }
    }

    /**
     * Runs the violation query on the target CDB through quickSQL. Each returned row is one string
     * of nine fields joined by ":_:", which is split back into a PluginViolation. Columns 3, 4 and
     * 8 must hold integer text for parseInt.
     */
    List<PluginViolation> getPDBPlugInViolations() throws SQLException {

        String queryDelimiter = ":_:";
        List<String> plugInViolationRows = getExecuteSql(true)
                .quickSQL(getPluginViolationQuery(queryDelimiter));


        upgLogger.info(lang.entxt("NCP_M1", plugInViolationRows.size()));

        List<PluginViolation> plugInViolations = new ArrayList<>();

        for (String row : plugInViolationRows) {
            // Each row also ends with the delimiter, but String.split drops the trailing empty
            // string, so a row gives exactly nine columns, indexed 0 to 8.
            String[] columns = row.split(queryDelimiter);
            PluginViolation violation = new PluginViolation(columns[0], // name
                    columns[1], // cause
                    columns[2], // type
                    Integer.parseInt(columns[3]), // error_number
                    Integer.parseInt(columns[4]), // line
                    columns[5], // message
                    columns[6], // status
                    columns[7], // action
                    Integer.parseInt(columns[8]) // con_id
            );
            plugInViolations.add(violation);
        }

        return plugInViolations;
    }

    /**
     * Selects only rows with type ERROR and status PENDING for the target PDB name, compared
     * case-insensitively and ordered by time, so index 0 is the earliest such violation.
     */
    private String getPluginViolationQuery(String queryDelimiter) {
        return String.join(Constants.NEW_LINE,
                "select name || '" + queryDelimiter + "' ||",
                "       cause || '" + queryDelimiter + "' ||",
                "       type || '" + queryDelimiter + "' ||",
                "       error_number || '" + queryDelimiter + "' ||",
                "       line || '" + queryDelimiter + "' ||",
                "       message || '" + queryDelimiter + "' ||",
                "       status || '" + queryDelimiter + "' ||",
                "       action || '" + queryDelimiter + "' ||",
                "       con_id || '" + queryDelimiter + "'",
                "from PDB_PLUG_IN_VIOLATIONS ",
                "where type = 'ERROR' and ",
                "status = 'PENDING' and ",
                "upper(name) = upper('" + getNonCDBToPDBProperties().getTargetPdbName() + "')",
                "order by time;"
        );
    }

    /**
     * The status is read once before shutdown, so the ANCP_M4 message logs the value from before
     * the shutdown; an already CLOSED database is left untouched.
     */
    void shutDb() throws AutoUpgException {
        Database db = getDatabase();
        DBStatus dbStatus = db.getDbStatus();

        upgLogger.info(lang.entxt("ANCP_M1", upgcfg.getSID()));

        if (dbStatus == DBStatus.CLOSED) {
            upgLogger.info(lang.entxt("ANCP_M2", db.toString(), dbStatus.getColumnVal()));

            return;
        }

        upgLogger.info(lang.entxt("ANCP_M3", upgcfg.getSID()));

        db.shutDownDatabase();
        upgLogger.info(lang.entxt("ANCP_M4", upgcfg.getSID(), dbStatus.getColumnVal()));

    }

    /**
     * Passing true selects the target CDB connection, and false selects the original database
     * connection.
     */
    final ExecuteSql getExecuteSql(boolean targetCDB) {
        if (targetCDB) {
            return nonCDBToPDBProperties.getTargetCDBSql();
        }
        return nonCDBToPDBProperties.getOriginalDBSql();
    }

    final Database getDatabase() {
        return nonCDBToPDBProperties.getOriginalDB();
    }

    @Override
    public void stopNow() {
        // The concrete subclass name goes into the abort message, which is written both to the
        // logger and to standard output.
        final String taskName = Utilities.getClassName(this.getClass());
        upgLogger.info(lang.entxt("LIMITED_ABORT_MSG", taskName),
                lang.txt("LIMITED_ABORT_MSG", taskName));
        System.out.println(lang.txt("LIMITED_ABORT_MSG", taskName));
    }
}
