/*
 * Writes the content of the glogin.sql script under the given home's sqlplus/admin folder to the
 * log, or a line saying it is absent.
 */
package oracle.upgrade.commons.helpers;

import java.io.File;

import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Logs the home's sqlplus/admin/glogin.sql, which runs at every sqlplus start and can change
 * what the program reads back.
 */
public class GLoginLogger {
    private final String oracleHome;
    private final UpgLogger logger;

    public GLoginLogger(String oracleHome, UpgLogger logger) {
        this.oracleHome = oracleHome;
        this.logger = logger;
    }

    public void log() {
        File glogin = new File(String.join(File.separator, oracleHome, "sqlplus", "admin", "glogin.sql"));
        // isFile() is false both for a missing path and for a folder, and both are logged as
        // absent.
        if (glogin.isFile()) {
            try {
                logger.info("Content of " + glogin + ":" + System.lineSeparator() + Utilities.readFile(glogin.getPath()));
            } catch (UpgException e) {
                logger.info(e.getMessage());
            }
        } else {
            logger.info("No " + glogin);
        }
    }
}
