package oracle.upgrade.autoupgrade.drain;

import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Tells the job's progress and status how the DRAIN stage goes.
 */
public class DrainProgressHelper {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    DrainProgressHelper(UpgradeConfig uc, UpgLogger logger) {
        this.uc = uc;
        this.logger = logger;
    }

    /**
     * @param status 0 when the stage starts, 1 when it is done
     */
    public void updateProgress(int status, String msg) {
        AutoJobProgress progress = (AutoJobProgress) ManageProgress.getInstance().getProgress().getJob(uc.getSID());
        progress.getStageProgress(Stage.DRAIN.name()).update(status, msg);
    }

    /**
     * Writes in the status file that the stage went well; a failure to write is only a warning.
     */
    public void writeStatusSuccess() {
        try {
            ManageStatus.getInstance().writeJsonStatus(uc.getDbName(), Stage.DRAIN.name(), 0, "N/A",
                    Status.FINISHED.name(), "N/A", "N/A", false, "N/A");
        } catch (UpgException e) {
            logger.warn(lang.entxt("ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE")), e,
                    lang.txt("ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE")));
        }
    }
}
