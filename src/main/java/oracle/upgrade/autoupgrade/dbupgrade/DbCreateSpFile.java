/*
 * Builds the spfile of the job's instance with one create spfile statement. The statement names a
 * pfile from the job's temp folder, chosen by the PFileScope given, and the lines it prints go to
 * the caller's queue.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Creates the database's spfile from one of the job's pfiles.
 */
public class DbCreateSpFile {
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final ExecuteSql sql;
    private final CheckForErrors checkForErrors;
    private final BlockingQueue<String> output;

    /**
     * @param output receives what the statement printed, line by line
     */
    public DbCreateSpFile(UpgradeConfig uc, UpgLogger logger, ExecuteSql sql, CheckForErrors checkForErrors,
                          BlockingQueue<String> output) {
        this.uc = uc;
        this.logger = logger;
        this.sql = sql;
        this.checkForErrors = checkForErrors;
        this.output = output;
    }

    /**
     * On a SQL failure the message first goes to checkForErrors.checkBuf and is then thrown as
     * ERROR1500. Since quickSQL throws before forEach runs, a failed statement puts nothing in the
     * queue.
     */
    public void fromPfile(PFileScope scope) throws AutoUpgException {
        String pfile = uc.path(Directories.TEMP_DIR.name()) + Constants.FILE_SEP + scope.getFileName(uc.getSID());
        logger.info("Creating the spfile of " + uc.getSID() + " from " + pfile);
        try {
            // offer does not wait, so on a full bounded queue a line is dropped rather than
            // blocking the create.
            sql.quickSQL(null, "create spfile from pfile='" + pfile + "';").forEach(output::offer);
        } catch (SQLException e) {
            checkForErrors.checkBuf(e.getMessage());
            throw new AutoUpgException(Constants.ERROR1500 + "#" + e.getMessage());
        }
    }
}
