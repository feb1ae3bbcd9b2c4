package oracle.upgrade.commons.pojos;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.upgrade.commons.helpers.Utilities;

/**
 * How far one stage of a job is, in percent, with what it last told; part of the job's progress in
 * progress.json.
 */
public class StageProgress {
    protected final UpgradeConfig config;
    protected final JobProgress jobProgress;
    protected final boolean isCDB;
    protected final String stage;
    protected int percentCompleted = 0;
    protected String additionalInfo = "";
    protected String lastUpdateTime;

    public StageProgress(UpgradeConfig config, JobProgress jobProgress, String stage) {
        this.config = config;
        this.jobProgress = jobProgress;
        this.isCDB = config.isCdb();
        this.stage = stage;
        this.lastUpdateTime = Utilities.getUtcDate();
    }

    /**
     * Creation from the stage's object in progress.json.
     */
    public StageProgress(UpgradeConfig config, JsonObject json, JobProgress jobProgress, String stage) {
        this(config, jobProgress, stage);
        fromJson(json);
    }

    /**
     * Takes up the percent and information of the stage's object in progress.json.
     */
    public void fromJson(JsonObject json) {
        this.percentCompleted = json.getInt("percentCompleted");
        this.additionalInfo = json.getString("additionalInfo");
        this.lastUpdateTime = json.getString("lastUpdateTime");
    }

    public int getPercentCompleted() {
        return percentCompleted;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Sets the stage's percent and information, and writes the job's progress.
     */
    public void update(int percentCompleted, String additionalInfo) {
        set(percentCompleted, additionalInfo);
    }

    /**
     * Marks the stage done.
     */
    public void complete(String additionalInfo) {
        set(100, additionalInfo);
    }

    private void set(int percentCompleted, String additionalInfo) {
        this.percentCompleted = percentCompleted;
        this.additionalInfo = additionalInfo;
        this.lastUpdateTime = Utilities.getUtcDate();
        jobProgress.computeTotalPercentCompleted();
        jobProgress.update(lastUpdateTime);
    }

    protected void getJson(JsonObjectBuilder builder) {
        builder.add("stage", stage).add("percentCompleted", percentCompleted)
                .add("additionalInfo", String.valueOf(additionalInfo)).add("lastUpdateTime", lastUpdateTime);
    }

    public JsonObject getJson() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        getJson(builder);
        return builder.build();
    }
}
