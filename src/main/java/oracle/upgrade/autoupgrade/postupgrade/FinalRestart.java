/*
 * Restarts the upgraded database from the target home as the last post upgrade step, after the
 * spfile has been rebuilt. executeStep records SUCCESS, or FAILURE with the exception, before
 * rethrowing, and getDetails and getENDetails build their text from those two fields. Before the
 * step runs they report PENDING with no exception text.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Post upgrade step that restarts the upgraded database from the target home with the spfile that
 * CreateFinalSpfile made.
 */
public class FinalRestart implements PostUpgradeStep {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private final int jobId;
    private PostActions.PostStatus restartStatus = PostActions.PostStatus.PENDING;
    private AutoUpgException restartException;

    public FinalRestart(UpgradeConfig upgcfg, UpgLogger logger, int jobId) {
        this.upgcfg = upgcfg;
        this.logger = logger;
        this.jobId = jobId;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("FINAL_RESTART", upgcfg.getDbName(), jobId));
        try {
            // useTarget binds the database to the target home and the POSTUPGRADE stage, and the
            // restart runs as part of that same stage.
            Database.useTarget(logger, upgcfg, Stage.POSTUPGRADE.name()).restartDB(Stage.POSTUPGRADE);
        } catch (AutoUpgException e) {
            // Setting these before the rethrow lets a caller that catches the exception still
            // report the failure through getDetails.
            restartStatus = PostActions.PostStatus.FAILURE;
            restartException = e;
            logger.error(lang.entxt("EXCEPTION_ERROR"), e, lang.txt("EXCEPTION_ERROR"));
            throw e;
        }
        restartStatus = PostActions.PostStatus.SUCCESS;
        logger.info(lang.entxt("END") + lang.entxt("FINAL_RESTART", upgcfg.getDbName(), jobId));
        logger.info(lang.entxt("STOP"));
    }

    @Override
    public String getMessage() {
        return lang.txt("FINAL_RESTART_MSG");
    }

    @Override
    public String getDetails() {
        // restartException is set only together with FAILURE, so the toString call never meets
        // null here.
        final String exceptionDetails = restartStatus == PostActions.PostStatus.FAILURE ?
            restartException.toString() : lang.txt("NONE");
        return lang.txt("FINAL_RESTART_DETAILS", upgcfg.getDbName(), lang.txt(restartStatus.name()),
                exceptionDetails);
    }

    @Override
    public String getENDetails() {
        final String exceptionDetails = restartStatus == PostActions.PostStatus.FAILURE ?
            restartException.toString() : lang.entxt("NONE");
        return lang.entxt("FINAL_RESTART_DETAILS", upgcfg.getDbName(), lang.entxt(restartStatus.name()),
                exceptionDetails);
    }
}
