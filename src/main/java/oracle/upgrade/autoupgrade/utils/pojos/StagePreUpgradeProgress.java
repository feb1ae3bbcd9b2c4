package oracle.upgrade.autoupgrade.utils.pojos;

import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.StageProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Progress of the PREUPGRADE stage, which is either started (0) or done (1).
 */
public class StagePreUpgradeProgress extends StageProgress {

    public StagePreUpgradeProgress(UpgradeConfig config, JobProgress jobProgress) {
        super(config, jobProgress, Stage.PREUPGRADE.name());
    }

    /**
     * @param status 0 when the stage starts, 1 when it is done
     */
    @Override
    public void update(int status, String message) {
        super.update(status == 1 ? 100 : 0, message);
    }
}
