/*
 * Rebuilds the upgraded database's spfile from the job's AFTER_UPGRADE pfile, run from the target
 * home, as one post upgrade step. executeStep moves the step from PENDING to SUCCESS or FAILURE
 * and keeps the exception, and getDetails and getENDetails read those fields. Called before
 * executeStep, they report PENDING. Error lines printed by the tool go through a CheckForErrors
 * bound to the POSTUPGRADE stage.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.util.concurrent.ArrayBlockingQueue;

import oracle.upgrade.autoupgrade.dbupgrade.DbCreateSpFile;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Post upgrade step that creates the upgraded database's spfile from the job's after upgrade
 * pfile, from the target home.
 */
public class CreateFinalSpfile implements PostUpgradeStep {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private final int jobId;
    private PostActions.PostStatus spfileStatus = PostActions.PostStatus.PENDING;
    private AutoUpgException spfileException;

    public CreateFinalSpfile(UpgradeConfig upgcfg, UpgLogger logger, int jobId) {
        this.upgcfg = upgcfg;
        this.logger = logger;
        this.jobId = jobId;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("FINAL_SPFILE", upgcfg.getDbName(), jobId));
        // Passing ManageStatus makes any error lines found also land in the job's status under
        // POSTUPGRADE, keyed by the database name.
        CheckForErrors checkForErrors = new CheckForErrors(upgcfg.getTargetHome(), upgcfg.getSID(), logger,
                upgcfg.getDbName(), ManageStatus.getInstance(), Stage.POSTUPGRADE.name());
        try {
            new DbCreateSpFile(upgcfg, logger, ExecuteSql.execFromTarget(logger, upgcfg), checkForErrors,
                    new ArrayBlockingQueue<>(2048)).fromPfile(PFileScope.AFTER_UPGRADE);
        } catch (AutoUpgException e) {
            // Status and exception are set before rethrowing, so the details still report the
            // failure after the caller catches it.
            spfileStatus = PostActions.PostStatus.FAILURE;
            spfileException = e;
            logger.error(lang.entxt("EXCEPTION_ERROR"), e, lang.txt("EXCEPTION_ERROR"));
            throw e;
        }
        // Reached only when fromPfile returned normally.
        spfileStatus = PostActions.PostStatus.SUCCESS;
        logger.info(lang.entxt("END") + lang.entxt("FINAL_SPFILE", upgcfg.getDbName(), jobId));
        logger.info(lang.entxt("STOP"));
    }

    @Override
    public String getMessage() {
        return lang.txt("FINAL_SPFILE_MSG");
    }

    @Override
    public String getDetails() {
        // spfileException is non-null exactly when the status is FAILURE, because both are set
        // together in executeStep.
        final String exceptionDetails = spfileStatus == PostActions.PostStatus.FAILURE ?
            spfileException.toString() : lang.txt("NONE");
        return lang.txt("FINAL_SPFILE_DETAILS", upgcfg.getDbName(), lang.txt(spfileStatus.name()), exceptionDetails);
    }

    @Override
    public String getENDetails() {
        final String exceptionDetails = spfileStatus == PostActions.PostStatus.FAILURE ?
            spfileException.toString() : lang.entxt("NONE");
        return lang.entxt("FINAL_SPFILE_DETAILS", upgcfg.getDbName(), lang.entxt(spfileStatus.name()),
                exceptionDetails);
    }
}
