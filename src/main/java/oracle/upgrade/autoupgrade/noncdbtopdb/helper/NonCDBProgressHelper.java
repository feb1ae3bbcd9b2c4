/*
 * Reports the non-CDB to PDB conversion stage to the job's shared trackers. update moves the
 * stage's percent and message in the ManageProgress singleton, found by SID, while
 * writeStatusSuccess and writeStatusError write one final record through the ManageStatus
 * singleton, keyed by database name. A failure to write that record is logged as a warning and
 * swallowed, so the conversion's own result is never changed by it.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.helper;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.StageProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * The NONCDBTOPDB stage's progress (progress.json) and its final status (status.json).
 */
public class NonCDBProgressHelper {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public NonCDBProgressHelper(NonCDBToPDBProperties nonCDBToPDBProperties) {
        this.uc = nonCDBToPDBProperties.getUc();
        this.logger = nonCDBToPDBProperties.getLogger();
    }

    /**
     * Sets the stage's percent and message, when the job has progress for the stage.
     */
    public void update(int percent, String msg) {
        // getJob gives null when no job is tracked under this SID, and the job may lack a
        // NONCDBTOPDB stage; either way the update is dropped silently.
        JobProgress jobProgress = ManageProgress.getInstance().getProgress().getJob(uc.getSID());
        StageProgress stageProgress = jobProgress == null ? null : jobProgress.getStageProgress(Stage.NONCDBTOPDB.name());
        if (stageProgress != null) {
            stageProgress.update(percent, msg);
        }
    }

    public void writeStatusSuccess() {
        writeStatus(0, Status.FINISHED.name(), lang.txt("NCDB_SUCCESS", uc.getTargetPdbName(), uc.getTargetCdb()),
                false, "N/A");
    }

    public void writeStatusError(AutoUpgException exception) {
        // String.valueOf turns a null exception message into the text "null" rather than passing
        // null on; 11 and ERROR are the same code and reason pair that CheckForErrors writes for
        // errors.
        writeStatus(11, Status.ERROR.name(), "N/A", true, String.valueOf(exception.getMessage()));
    }

    private void writeStatus(int status, String reason, String info, boolean isError, String errorMsg) {
        try {
            ManageStatus.getInstance().writeJsonStatus(uc.getDbName(), Stage.NONCDBTOPDB.name(), status, "N/A", reason,
                    "N/A", info, isError, errorMsg);
        } catch (UpgException e) {
            // Logs the English text with the user-language text, each saying the run goes on.
            logger.warn(lang.entxt("ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE")), e,
                    lang.txt("ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE")));
        }
    }
}
