package oracle.upgrade.autoupgrade.preupgrade;

import java.io.File;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.StagePreUpgradeProgress;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionsExecutor;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * This class contains actions that are performed by autoupgrade during the preupgrade phase.
 */
public class AutoUpgPreActions extends BackBone {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger jobLogger;
    private final UpgLogger logger;

    /**
     * Private constructor, instances are created through newInstance.
     */
    private AutoUpgPreActions(UpgradeConfig uc, UpgLogger jobLogger, int jobId) {
        setJobId(jobId);
        this.uc = uc;
        this.jobLogger = jobLogger;
        // The stage logger writes preupgrade.log in the preupgrade directory and shares the job
        // logger's local and incident loggers. It is stopped in the finally block of
        // runPreActions, so it must not be used after that method returns.
        logger = new UpgLoggerBuilder(uc.path(Directories.PREUPGRADE_DIR.name()))
                .newAppender("preupgrade.log")
                .shareLocalLoggers(jobLogger)
                .shareIncidentLoggers(jobLogger)
                .create();
    }

    public static AutoUpgPreActions newInstance(UpgradeConfig uc, UpgLogger logger, int jobId) {
        return new AutoUpgPreActions(uc, logger, jobId);
    }

    /**
     * Performs preupgrades actions
     *
     * @throws AutoUpgException if the preupgrade directory cannot be created or the user action fails
     */
    public void runPreActions() throws AutoUpgException {
        try {
            jobLogger.info(lang.entxt("START"));
            // Progress starts at 0 with an empty message before any check runs.
            updateProgress(0, "");
            // create preupgrade log directory
            File file = new File(uc.path(Directories.PREUPGRADE_DIR.name()));
            // The exists check comes first because mkdirs returns false for a directory that
            // already exists. Only a real creation failure raises ERROR1900.
            if (!file.exists() && !file.mkdirs()) {
                String errMsg = lang.txt("CANNOT_CREATE_PREUPGRADE_DIR", Directories.PREUPGRADE_DIR.name(), Constants.ERROR1900);
                jobLogger.error(errMsg);
                updateStatus(getJob().getDbname(), getJob().getStageName(), 1, lang.txt("NONE"), lang.txt("NONE"),
                        lang.txt("MANUAL"), lang.txt("NONE"), true, errMsg);
                updateProgress(1, errMsg);
                throw new AutoUpgException(Constants.ERROR1900);
            }

            // Without a before action this stage only creates the directory.
            if (uc.getBeforeAction().isUndefined()) {
                logger.info("No preupgrade user action defined");
            } else {
                logger.info("Executing before upgrade user-defined action " + uc.getBeforeAction().getScript() +
                        " critical " + uc.getBeforeAction().isCritical());

                try {
                    ActionsExecutor.runBeforeAction(uc, logger);
                } catch (IllegalStateException e) {
                    updateStatus(getJob().getDbname(), getJob().getStageName(), 1, lang.txt("NONE"), lang.txt("NONE"),
                            lang.txt("MANUAL"), lang.txt("NONE"), true, new AutoUpgException(Constants.ERROR1901).getMessage());
                    updateProgress(1, new AutoUpgException(Constants.ERROR1901).getMessage());
                    throw new AutoUpgException(Constants.ERROR1901);
                }
            }
            updateStatus(getJob().getDbname(), getJob().getStageName(), 0, "", "", "",
                    "", false, lang.txt("NONE"));
            updateProgress(1, "");

        } finally {
            // This runs on every exit, so the error status and progress written above stay.
            jobLogger.info(lang.entxt("END"));
            logger.stopStageLogger();
        }
    }

    /**
     * A missing job progress only logs a warning. A missing preupgrade stage progress is skipped
     * silently.
     */
    private void updateProgress(int status, String message) throws AutoUpgException {
        AutoJobProgress progress = ((AutoJobProgress) ManageProgress.getInstance().getProgress().getJob(uc.getSID()));
        if (progress != null) {
            progress.setCurrentStage(Stage.PREUPGRADE.name());
            StagePreUpgradeProgress pp = (StagePreUpgradeProgress) progress.getStageProgress(Stage.PREUPGRADE.name());
            if (pp != null) {
                pp.update(status, message);
            }
        } else {
            logger.warn(lang.entxt("PROGRESS_IS_NULL"), lang.txt("PROGRESS_IS_NULL"));
        }
    }


    /**
     * Write the status of preupgrade into the job status file
     *
     * @param dbName the database name
     * @param moduleName the stage name
     * @param status the status code
     * @param cause the cause
     * @param reason the reason
     * @param action the action
     * @param info additional information
     * @param isExecutionError if there is an error
     * @param errorMsg the error message
     */
    private void updateStatus(String dbName, String moduleName, int status, String cause,
                              String reason, String action, String info, boolean isExecutionError, String errorMsg) {
        try {
            // A failed status write is logged as a warning and swallowed, so the preupgrade stage
            // is not stopped by it.
            ManageStatus.getInstance().writeJsonStatus(dbName, moduleName, status, cause, reason, action, info, isExecutionError, errorMsg);
        } catch (UpgException e) {
            String msgeng = lang.entxt("ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE"));
            String msgLoc = lang.txt("ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE"));
            logger.warn(msgeng, e, msgLoc);
        }
    }
}
