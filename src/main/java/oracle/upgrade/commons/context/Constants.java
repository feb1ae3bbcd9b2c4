/*
 * Collects values shared by the upgrade components: size units and minimum tablespace sizes,
 * platform facts read from system properties and the environment at class load, path fragments,
 * SQL and session statements, message and resource paths, and error code strings. Static fields
 * initialise in textual order, so derived values such as c_mb, the IS_* flags and
 * pfileForTZUpgPath depend on being declared below what they read. Many fields, including the size
 * units and every ERROR code, are public static but not final, so any code can reassign them for
 * the whole JVM.
 */
package oracle.upgrade.commons.context;

import java.io.File;

/**
 * General constants used in multiple places.
 */
public final class Constants {
    private Constants() {
    }

    public static long c_kb = 1024;
    /**
     * c_mb = 1048576 and c_gb = 1073741824. Both are computed once at load, so reassigning c_kb
     * later does not change them.
     */
    public static long c_mb = 1024 * c_kb;
    public static long c_gb = 1024 * c_mb;

    // Minimum size requirements, specified in Kb
    public static long c_sysaux_minsz_kb = 500 * c_kb; // 500Mb
    /**
     * Each minimum is N * c_kb Kb, e.g. undo is 400 * 1024 = 409600 Kb, which is 400 Mb. Compare
     * these only against sizes also expressed in Kb.
     */
    public static long c_undo_minsz_kb = 400 * c_kb; // 400Mb
    public static long c_temp_minsz_kb = 125 * c_kb; // 125Mb

    /**
     * Folder name for upgrade pfiles
     */
    public static String UPGRADE_PFILES = "upg_pfiles";

    /**
     * How many cores on the machine?
     */
    public static final int CPU_CORES = Runtime.getRuntime().availableProcessors();

    /**
     * Not defined items
     */
    public static final String NOT_DEFINED = "N/A";

    /**
     * Useful constants
     */
    public static final String SEMI_COLON = ";";
    /**
     * Single-character separators, kept as Strings so they concatenate directly.
     */
    public static final String COLON = ":";
    public static final String SPACE = " ";
    public static final String SINGLE_QUOTE = "'";
    public static final String DOUBLE_QUOTE = "\"";
    public static final String COMMA = ",";

    /**
     * Read once at load: "\n" on Unix-like systems and "\r\n" on Windows.
     */
    public static final String NEW_LINE = System.getProperty("line.separator");

    /**
     * FILE_SEP is the name separator (/ or \). DIR_SEP is File.pathSeparator, which separates
     * entries of a path list (: or ;); it is not a directory separator.
     */
    public static final String FILE_SEP = System.getProperty("file.separator");
    public static final String DIR_SEP = File.pathSeparator;

    /**
     * Lowercased so that the IS_* checks below match regardless of case, e.g. "Windows Server"
     * becomes "windows server".
     */
    public static final String OS_NAME = System.getProperty("os.name").toLowerCase();
    /**
     * NONE is null, so testing a Version against it is a null check, and calling a method on it
     * throws NullPointerException.
     */
    public static final Version NONE = null;
    /**
     * java.io.tmpdir, read once at load: the JVM's default temporary directory.
     */
    public static final String TMP_DIR = System.getProperty("java.io.tmpdir");
    public static final String ARCHIVELOG = "ARCHIVELOG";

    // Operating systems
    public static final boolean IS_WINDOWS = OS_NAME.contains("windows");
    /**
     * Substring tests on the lowercased os.name. On a system whose name contains none of these
     * keys, such as Linux, all four are false.
     */
    public static final boolean IS_SOLARIS = OS_NAME.contains("sunos");
    public static final boolean IS_AIX = OS_NAME.contains("aix");
    public static final boolean IS_HPUX = OS_NAME.contains("hpux");

    // Maximum number of compile threads
    public static final String MAX_COMPILE_THREADS = "8";


    /**
     * Script locations
     */
    public static final String RDBMS_ADMIN = File.separator + "rdbms" + File.separator + "admin" + File.separator;

    /*
     * Windows command interpreter
     */
    public static final String WINDOWS_CMD_PTH = System.getenv("WINDIR") + "\\System32\\cmd.exe";

    /**
     * With cmd.exe, /C runs the command that follows and then exits. WINDOWS_CMD_PTH above reads
     * WINDIR at load; when WINDIR is unset, the concatenation yields "null\System32\cmd.exe".
     */
    public static final String WINDOWS_CMD_PAR = "/C";

    /**
     * Parameter file directories for Posix and Windows
     */
    public static final String DBS_POSIX = File.separator + "dbs";
    /**
     * The leading separator lets these be appended to a home path, e.g. home + DBS_POSIX gives
     * home/dbs. pfileForTZUpgPath picks "\database" on Windows and "/dbs" elsewhere, once at load.
     */
    public static final String DBS_WINDOWS = File.separator + "database";
    public static final String pfileForTZUpgPath = IS_WINDOWS ? DBS_WINDOWS : DBS_POSIX;

    public static final int START_VERSION_FOR_2_DIGIT_COMPARISON = 18;
    /**
     * Windows executables
     */
    public static final String WINDOWS_EXE = ".exe";
    public static final String WINDOWS_BAT = ".bat";
    public static final String WINDOWS_CMD = ".cmd";
    /**
     * Object names
     */
    public static final String PFILE_PREFIX = "upg_pfile";
    /**
     * Seed
     */

    public static final String PDBSEED = "PDB$SEED";
    /**
     * Container names. The $ is literal, so it must be quoted if either name is used inside a Java
     * regex.
     */
    public static final String CDBROOT = "CDB$ROOT";

    /**
     * Session and pluggable database statements
     */
    public static final String OPEN_PDB_SEED = "alter session set container=PDB$SEED;\n";
    /**
     * Each statement ends with ";\n", so several can be concatenated into one script text with one
     * statement per line.
     */
    public static final String ORACLE_SCRIPT_ON = "alter session set \"_oracle_script\"=true;\n";
    public static final String ORACLE_SCRIPT_OFF = "alter session set \"_oracle_script\"=false;\n";
    public static final String CLOSE_PDB = "alter pluggable database close immediate force instances=all;\n";
    /**
     * Unlike CLOSE_PDB, this names only PDB$SEED and has no force clause.
     */
    public static final String CLOSE_PDB_12101 = "alter pluggable database PDB$SEED close immediate instances=all;\n";
    public static final String OPEN_PDB_RW = "alter pluggable database open read write instances=all;\n";
    public static final String OPEN_PDB_RO = "alter pluggable database open read only instances=all;\n";
    public static final String OPEN_PDBSEED_RO = "alter pluggable database PDB$SEED open read only instances=all;\n";

    /**
     * Each of these queries returns a single count, and a result above zero means a matching row
     * exists, e.g. a recovery destination with a non-null name.
     */
    public static final String RECOVERY_FILE_DEST = "select count(*) FROM SYS.V$RECOVERY_FILE_DEST WHERE NAME IS NOT NULL;";
    /**
     * Returns the parameter's VALUE column aliased as bytes. upper(name) makes the name match
     * case-insensitive.
     */
    public static final String RECOVERY_FILE_DEST_SIZE = "select VALUE bytes from sys.v$parameter where upper(name)='DB_RECOVERY_FILE_DEST_SIZE';";
    /**
     * upper(banner) with % wildcards on both sides matches the edition text anywhere in the
     * banner, in any case.
     */
    public static final String EE_QUERY = "SELECT count(*) FROM sys.v$version where upper(banner) like '%DATABASE%ENTERPRISE EDITION%';";
    public static final String SE_QUERY = "SELECT count(*) FROM sys.v$version where upper(banner) like '%DATABASE%STANDARD EDITION%';" ;
    public static final String CATCTL_ORA = "catctl.ora";
    /**
     * Tablespaces
     */
    public static final String SYSTEM_TBS = "SYSTEM";
    public static final String SYSAUX_TBS = "SYSAUX";

    public static final String YES = "YES";
    public static final String NO = "NO";
    public static final String ACTION_START = "STARTED";
    public static final String ACTION_END = "FINISHED";

    /**
     * Extensions
     */
    public static final String err = ".ERROR";
    /**
     * Suffixes with a leading dot, e.g. ERROR1000 + cse gives "UPG-1000.CAUSE".
     */
    public static final String cse = ".CAUSE";
    public static final String actn = ".ACTION";

    /**
     * #
     */
    public static final String HASHTAG = "#";

    /**
     * Messages
     */
    public static final String STARTING_ERROR_MANAGEMENT_ROUTINE = "Starting error management routine";
    /**
     * Fixed English text held here rather than looked up by key.
     */
    public static final String FINISHING_ERROR_MANAGEMENT_ROUTINE = "Ended error management routine";
    public static final String ERROR_MANAGEMENT_ROUTINE = "Something went wrong with the error managment routine, please review the logs";

    /**
     * Language specific item
     */
    public static final String COMMON_LANG_TEXT = "/resources/common/lang/text";
    /**
     * Resource paths with a leading / and a /resources prefix. ERROR_LANG_TEXT below has neither,
     * so the two error paths are not interchangeable.
     */
    public static final String PREUPGRADE_LANG_TEXT = "/resources/preupgrade/lang/text";
    public static final String AUTOPREUPGRADE_LANG_TEXT = "/resources/autoupgrade/lang/text";
    public static final String ERROR_MANAGEMENT_LANG_TEXT = "/resources/common/error_mgtm/errors";

    public static final String ERROR_LANG_TEXT = "common/error_mgtm/errors";

    /**
     * Unknown values
     */
    public static final long C_UNKNOWN_NUMBER = -1L;
    /**
     * Sentinels: -1 and "UNKNOWN" stand for values that could not be found, so real values must
     * never take these forms.
     */
    public static final String C_UNKNOWN_STRING = "UNKNOWN";

    /**
     * Errors in Upgrade
     */
    public static String ERROR1000 = "UPG-1000";
    /**
     * Codes are grouped in hundreds, e.g. 1300 to 1319, and each field's text repeats its number
     * after UPG-, e.g. ERROR1305 is "UPG-1305".
     */
    public static String ERROR1001 = "UPG-1001";
    public static String ERROR1002 = "UPG-1002";

    public static String ERROR1100 = "UPG-1100";

    public static String ERROR1200 = "UPG-1200";

    public static String ERROR1300 = "UPG-1300";
    public static String ERROR1301 = "UPG-1301";
    public static String ERROR1302 = "UPG-1302";
    public static String ERROR1303 = "UPG-1303";
    public static String ERROR1304 = "UPG-1304";
    public static String ERROR1305 = "UPG-1305";
    public static String ERROR1306 = "UPG-1306";
    public static String ERROR1307 = "UPG-1307";
    public static String ERROR1308 = "UPG-1308";
    public static String ERROR1309 = "UPG-1309";
    public static String ERROR1310 = "UPG-1310";
    public static String ERROR1311 = "UPG-1311";
    public static String ERROR1312 = "UPG-1312";
    public static String ERROR1313 = "UPG-1313";
    public static String ERROR1314 = "UPG-1314";
    public static String ERROR1315 = "UPG-1315";
    public static String ERROR1316 = "UPG-1316";
    public static String ERROR1317 = "UPG-1317";
    public static String ERROR1318 = "UPG-1318";
    public static String ERROR1319 = "UPG-1319";

    public static String ERROR1400 = "UPG-1400";
    public static String ERROR1401 = "UPG-1401";
    public static String ERROR1402 = "UPG-1402";
    public static String ERROR1403 = "UPG-1403";
    public static String ERROR1404 = "UPG-1404";
    public static String ERROR1405 = "UPG-1405";
    public static String ERROR1406 = "UPG-1406";
    public static String ERROR1407 = "UPG-1407";
    public static String ERROR1408 = "UPG-1408";
    public static String ERROR1409 = "UPG-1409";
    public static String ERROR1410 = "UPG-1410";
    public static String ERROR1411 = "UPG-1411";
    public static String ERROR1412 = "UPG-1412";
    public static String ERROR1413 = "UPG-1413";
    public static String ERROR1414 = "UPG-1414";
    public static String ERROR1415 = "UPG-1415";
    public static String ERROR1416 = "UPG-1416";
    public static String ERROR1417 = "UPG-1417";
    public static String ERROR1418 = "UPG-1418";
    public static String ERROR1419 = "UPG-1419";

    public static String ERROR1500 = "UPG-1500";
    public static String ERROR1501 = "UPG-1501";
    public static String ERROR1502 = "UPG-1502";
    public static String ERROR1503 = "UPG-1503";
    public static String ERROR1504 = "UPG-1504";
    public static String ERROR1505 = "UPG-1505";
    public static String ERROR1506 = "UPG-1506";
    public static String ERROR1507 = "UPG-1507";
    public static String ERROR1508 = "UPG-1508";
    public static String ERROR1509 = "UPG-1509";
    public static String ERROR1510 = "UPG-1510";
    public static String ERROR1511 = "UPG-1511";
    public static String ERROR1512 = "UPG-1512";
    public static String ERROR1513 = "UPG-1513";
    public static String ERROR1514 = "UPG-1514";
    public static String ERROR1515 = "UPG-1515";
    public static String ERROR1516 = "UPG-1516";
    public static String ERROR1517 = "UPG-1517";
    public static String ERROR1518 = "UPG-1518";
    public static String ERROR1519 = "UPG-1519";
    public static String ERROR1520 = "UPG-1520";
    public static String ERROR1521 = "UPG-1521";
    public static String ERROR1522 = "UPG-1522";

    public static String ERROR1600 = "UPG-1600";
    public static String ERROR1601 = "UPG-1601";
    public static String ERROR1602 = "UPG-1602";
    public static String ERROR1603 = "UPG-1603";
    public static String ERROR1604 = "UPG-1604";
    public static String ERROR1605 = "UPG-1605";
    public static String ERROR1606 = "UPG-1606";
    public static String ERROR1607 = "UPG-1607";
    public static String ERROR1608 = "UPG-1608";

    public static String ERROR1699 = "UPG-1699";

    public static String ERROR1700 = "UPG-1700";
    public static String ERROR1701 = "UPG-1701";
    public static String ERROR1702 = "UPG-1702";
    public static String ERROR1703 = "UPG-1703";
    public static String ERROR1704 = "UPG-1704";
    public static String ERROR1705 = "UPG-1705";
    public static String ERROR1706 = "UPG-1706";
    public static String ERROR1707 = "UPG-1707";
    public static String ERROR1708 = "UPG-1708";
    public static String ERROR1709 = "UPG-1709";

    public static String ERROR1800 = "UPG-1800";

    public static String ERROR1900 = "UPG-1900";
    public static String ERROR1901 = "UPG-1901";

    public static String ERROR2000 = "UPG-2000";
    public static String ERROR2001 = "UPG-2001";
    public static String ERROR2002 = "UPG-2002";
    public static String ERROR2003 = "UPG-2003";

    public static String ERROR3000 = "UPG-3000";
    public static String ERROR3001 = "UPG-3001";
    public static String ERROR3002 = "UPG-3002";
    public static String ERROR3003 = "UPG-3003";
    public static String ERROR3004 = "UPG-3004";
    public static String ERROR3005 = "UPG-3005";
    public static String ERROR3006 = "UPG-3006";
    public static String ERROR3007 = "UPG-3007";
    public static String ERROR3008 = "UPG-3008";

    public static String ERROR3100 = "UPG-3100";
    public static String ERROR3101 = "UPG-3101";
    public static String ERROR3102 = "UPG-3102";
    public static String ERROR3103 = "UPG-3103";
    public static String ERROR3104 = "UPG-3104";
    public static String ERROR3105 = "UPG-3105";
    public static String ERROR3106 = "UPG-3106";
    public static String ERROR3107 = "UPG-3107";
    public static String ERROR3108 = "UPG-3108";
    public static String ERROR3109 = "UPG-3109";
    public static String ERROR3110 = "UPG-3110";
    public static String ERROR3111 = "UPG-3111";
    public static String ERROR3112 = "UPG-3112";

    /**
     * Error Management routine errors
     */
    public static String ERROR4000 = "CON-4000";
    /**
     * This group uses the CON- prefix instead of UPG-.
     */
    public static String ERROR4001 = "CON-4001";
}
