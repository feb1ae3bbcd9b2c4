/*
 * Scans a tool's output line by line against the REAL_ERRORS pattern and collects each trimmed
 * matching line. When any match, it logs them all in one error entry naming the home, SID and
 * stage. If a ManageStatus was given, it also writes them to the job's status for dbName and
 * stageName. All fields are fixed at construction.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Looks for error lines (ORA-, PLS-, SP2-, Warning) in what a home's tool printed, logs them
 * and, when given a ManageStatus, records them in the job's status.
 */
public class CheckForErrors {
    private static final Pattern REAL_ERRORS = Pattern.compile(Constants.REAL_ERRORS);
    private final String oracleHome;
    private final String sid;
    private final UpgLogger logger;
    private final String dbName;
    private final ManageStatus manageStatus;
    private final String stageName;

    public CheckForErrors(String oracleHome, String sid, UpgLogger logger, String dbName,
                          ManageStatus manageStatus, String stageName) {
        this.oracleHome = oracleHome;
        this.sid = sid;
        this.logger = logger;
        this.dbName = dbName;
        this.manageStatus = manageStatus;
        this.stageName = stageName;
    }

    /**
     * @return the number of error lines found
     */
    public int checkBuf(String buf) {
        StringBuilder errors = new StringBuilder();
        int count = 0;
        // \R splits on any line break, so \n, \r\n and \r output all count lines the same way.
        for (String line : buf.split("\\R")) {
            // find matches anywhere in the trimmed line, and a line counts once even if it holds
            // several errors.
            if (REAL_ERRORS.matcher(line.trim()).find()) {
                count++;
                errors.append(line.trim()).append(System.lineSeparator());
            }
        }
        if (count > 0) {
            logger.error("Errors from " + oracleHome + " for " + sid + " in " + stageName + ":"
                    + System.lineSeparator() + errors);
            if (manageStatus != null) {
                try {
                    // Trimming drops the final line separator, and the same text goes in as both
                    // the message and the error detail.
                    manageStatus.writeJsonStatus(dbName, stageName, 11, errors.toString().trim(),
                            "N/A", "N/A", "N/A", true, errors.toString().trim());
                } catch (oracle.upgrade.commons.errors.UpgException e) {
                    // A failed status write is only warned about, and the count is still returned.
                    logger.warn(e.getMessage());
                }
            }
        }
        return count;
    }
}
