/*
 * Keeps a job's progress using this program's own stage types for PREUPGRADE, DRAIN, DBUPGRADE and
 * POSTUPGRADE, and JobProgress's default for any other stage. resume rebuilds each stage saved in
 * progress.json, then restores the job's current stage and total percent.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import javax.json.JsonObject;

import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.StageProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * A job's progress in this program: each stage it enters gets the stage's own progress.
 */
public class AutoJobProgress extends JobProgress {

    public AutoJobProgress(int jobId, UpgradeConfig uc) {
        super(jobId, uc);
    }

    /**
     * Takes up the stage, percent and stages of the job's earlier run, as progress.json kept them.
     */
    public void resume(JsonObject earlier) throws Exception {
        for (JsonObject stage : earlier.getJsonArray("stages").getValuesAs(JsonObject.class)) {
            String name = stage.getString("stage");
            // DBUPGRADE progress is built from the saved stage object itself, while every other
            // stage is made fresh and then filled by fromJson.
            StageProgress progress = name.equals(Stage.DBUPGRADE.name()) ? new StageDBUpgradeProgress(stage, this)
                    : newStageProgress(name);
            progress.fromJson(stage);
            putStageProgress(name, progress);
        }
        resumeJob(earlier.getString("stage"), earlier.getInt("totalPercentCompleted"));
    }

    @Override
    protected StageProgress newStageProgress(String stage) {
        // Stage.valueOf throws IllegalArgumentException for a name that is not a Stage, and resume
        // lets it out through its throws clause.
        switch (Stage.valueOf(stage)) {
            case PREUPGRADE:
                return new StagePreUpgradeProgress(getUpgConfig(), this);
            case DRAIN:
                return new StageDrainProgress(getUpgConfig(), this);
            case DBUPGRADE:
                return new StageDBUpgradeProgress(getUpgConfig(), this);
            case POSTUPGRADE:
                return new StagePostUpgradeProgress(getUpgConfig(), this);
            default:
                return super.newStageProgress(stage);
        }
    }
}
