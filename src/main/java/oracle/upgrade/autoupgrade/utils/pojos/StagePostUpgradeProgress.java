package oracle.upgrade.autoupgrade.utils.pojos;

import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.StageProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Progress of the POSTUPGRADE stage: the share of its steps done, with their details.
 */
public class StagePostUpgradeProgress extends StageProgress {

    public StagePostUpgradeProgress(UpgradeConfig config, JobProgress jobProgress) {
        super(config, jobProgress, Stage.POSTUPGRADE.name());
    }
}
