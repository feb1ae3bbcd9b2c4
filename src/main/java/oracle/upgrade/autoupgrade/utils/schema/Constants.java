/*
 * Gathers fixed values shared across the upgrade tool: Oracle environment variables captured once
 * when the class loads, exit codes, size and timing limits, POSIX permission bits, working file
 * names and database statement text. Every field of Constants is static final and the private
 * constructor blocks instances, so the class holds no mutable state. The nested FileType enum maps
 * each kind of file to the extension that its toString returns.
 */
package oracle.upgrade.autoupgrade.utils.schema;

/**
 * Set of constants used in multiple places/components.
 */

public final class Constants {

    private Constants() {
    }

    /**
     * Retrieves Oracle related environment variables on bootstrap
     */
    public static final String ORACLE_HOME_ENV = System.getenv("ORACLE_HOME");

    /**
     * Like ORACLE_HOME_ENV, these are read once at class initialisation. System.getenv yields null
     * for any variable that is not set, and later changes to the environment are not seen.
     */
    public static final String ORACLE_SID_ENV = System.getenv("ORACLE_SID");
    public static final String ORACLE_TARGET_HOME_ENV = System.getenv("ORACLE_TARGET_HOME");
    public static final String ORACLE_TARGET_VERSION_ENV = System.getenv("ORACLE_TARGET_VERSION");

    /**
     * Holds the code used for Success and instructs that no error was encountered
     */
    public static final int SUCCESS = 0;

    /**
     * Holds the code used for error
     */
    public static final int ERROR = 1;

    /**
     * Keeps the content of the Dispatcher file to Stop
     */
    public static final String DSP_EXCHANGE_KILL_MSG = "FALSE";

    /**
     * Max upgrade file size (bytes)
     */
    public static final long MAXUPG_FILESIZE = 400000000;
    /**
     * Time to wait before resuming (milliseconds)
     */
    public static final long MAXUPG_WAITTIME = 15 * 60 * 1000;
    public static final int MAXUPG_LOGS = 8;
    /**
     * 60000 ms is 60 s, so MAXUPG_WAITTIME above equals 15 * MINUTE_IN_MILLI_SEC = 900000 ms.
     */
    public static final int MINUTE_IN_MILLI_SEC = 60000;
    /**
     * Java reads a leading zero as octal, so these are the POSIX mode bits (0400 = 256 decimal).
     * OR them to build a mode, e.g. S_IRUSR | S_IWUSR | S_IRGRP = 0640.
     */
    public static final int S_IRUSR = 0400;
    public static final int S_IWUSR = 0200;
    public static final int S_IXUSR = 0100;

    public static final int S_IRGRP = 040;
    public static final int S_IWGRP = 020;
    public static final int S_IXGRP = 010;

    public static final int S_IROTH = 04;
    public static final int S_IWOTH = 02;
    public static final int S_IXOTH = 01;

    public static final String TIME_TO_GO_AWAY = "TIME_TO_GO_AWAY";
    public static final String PROCESS_KILLED = "process was killed successfully.";

    public static final String GRP_PREFIX = "AUTOUPGRADE_9212_";

    public static final String GLOBAL_PARAM_PREFIX = "global";

    public static final String ABORT_FILE = "catctl_abort.txt";
    public static final String CATCTL_PL = "catctl.pl";
    public static final long MAX_WAIT_FOR_UPGRADE_ABORT = 60000;
    public static final long MAX_WAIT_FOR_DISPATCHER_ABORT = 90000;
    public static final long MAX_UPG_SLEEP = 5 * 1000;
    public static final String DB_PROGRESS_FILE = "progress.json";
    public static final String DB_STATUS_FILE = "status.json";
    public static final String FINISHED = "100%";
    public static final String REMAINING = "0%";

    public static final String ORACLE_SCRIPT_TRUE = "alter session set \"_oracle_script\" = true;";
    /**
     * The [] sits where the database name goes in the SQL, so the text is not runnable until that
     * marker is replaced. STARTUP_PFILE uses the same marker for the file path.
     */
    public static final String OPEN_PLUGGABLE_DB = "alter pluggable database [] open;";
    public static final String OPEN_PLUGGABLE_SEED = "alter pluggable database PDB$SEED open read only;";

    public static final String SHUTDOWN_IMMEDIATE = "shutdown immediate";
    public static final String STARTUP = "startup";
    public static final String STARTUP_MOUNT = "startup mount";
    public static final String ALTER_DATABASE_RO = "alter database open read only;";
    public static final String STARTUP_PFILE = "startup pfile = '[]'";
    public static final String SEMI_COLON = ";";
    public static final String ASTERICKS = "*";
    /**
     * The ^ anchors the match at the start of the input, or at the start of each line in MULTILINE
     * mode. A line starting with "SP2-" matches, but one with leading spaces does not.
     */
    public static final String REAL_ERRORS = "^(ORA-|PLS-|Warning|SP2-)";
    public static final boolean OPEN_IN_UPGRADE_MODE = true;
    public static final boolean OPEN_IN_NORMAL_MODE = false;
    public static final boolean OPEN_PDBS = true;
    public static final boolean OPEN_ROOT_ONLY = false;
    public static final String LOCALHOST = "localhost";
    public static final String STARTTIME_NOW = "NOW";


    public enum FileType {
        LOG(".log"), SQL(".sql"), XML(".xml");

        private final String extension;

        /**
         * Private constructor for {@link FileType}
         *
         * @param extension log = .log, sql = .sql, xml = .xml
         */
        FileType(String extension) {
            this.extension = extension;
        }

        @Override
        public String toString() {
            // Returns the extension with its dot, so "report" + FileType.LOG gives "report.log".
            return extension;
        }
    }
}
