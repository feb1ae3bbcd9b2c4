package oracle.upgrade.commons.pojos;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.commons.helpers.Utilities;

/**
 * How far a job is: the progress of each stage it entered, and for a check or fixup stage how
 * many of its checks or fixups each container has done. Each change is written to progress.json.
 */
public class JobProgress {
    private final int jobId;
    private final UpgradeConfig uc;
    private String stage = "N/A";
    private final Map<String, int[]> containers = new TreeMap<>();
    private final Map<String, StageProgress> stages = new LinkedHashMap<>();
    private int totalPercentCompleted = 0;
    private String lastUpdateTime = Utilities.getUtcDate();

    public JobProgress(int jobId, UpgradeConfig uc) {
        this.jobId = jobId;
        this.uc = uc;
    }

    public int getJobId() {
        return jobId;
    }

    public UpgradeConfig getUpgConfig() {
        return uc;
    }

    public synchronized void setCurrentStage(String stage) {
        this.stage = stage;
        containers.clear();
        stages.computeIfAbsent(stage, this::newStageProgress);
        ManageProgress.getInstance().update(this);
    }

    /**
     * Takes up the progress of a stage of the job's earlier run.
     */
    protected synchronized void putStageProgress(String stage, StageProgress progress) {
        stages.put(stage, progress);
    }

    /**
     * Takes up the stage and percent of the job's earlier run.
     */
    protected synchronized void resumeJob(String stage, int totalPercentCompleted) {
        this.stage = stage;
        this.totalPercentCompleted = totalPercentCompleted;
    }

    protected StageProgress newStageProgress(String stage) {
        return new StageProgress(uc, this, stage);
    }

    public synchronized StageProgress getStageProgress(String stage) {
        return stages.get(stage);
    }

    /**
     * @param checks the number of checks by container
     */
    public void initChecks(Map<String, Integer> checks) {
        init(checks);
    }

    /**
     * @param fixups the number of fixups by container
     */
    public void initFixups(Map<String, Integer> fixups) {
        init(fixups);
    }

    private synchronized void init(Map<String, Integer> counts) {
        containers.clear();
        counts.forEach((con, n) -> containers.put(con, new int[]{0, n}));
        ManageProgress.getInstance().update(this);
    }

    public void checkDone(String conName) {
        done(conName);
    }

    public void fixupDone(String conName) {
        done(conName);
    }

    private synchronized void done(String conName) {
        containers.computeIfAbsent(conName, c -> new int[]{0, 0})[0]++;
        stages.get(stage).update(getPercentCompleted(), "");
    }

    /**
     * @return the share of the check or fixup stage's work done, in percent (100 when there is none)
     */
    public synchronized int getPercentCompleted() {
        int done = 0;
        int total = 0;
        for (int[] c : containers.values()) {
            done += Math.min(c[0], c[1]);
            total += c[1];
        }
        return total == 0 ? 100 : done * 100 / total;
    }

    /**
     * The job's percent is the mean of the percents of the stages it entered.
     */
    public synchronized void computeTotalPercentCompleted() {
        int sum = 0;
        for (StageProgress s : stages.values()) {
            sum += s.getPercentCompleted();
        }
        totalPercentCompleted = stages.isEmpty() ? 0 : sum / stages.size();
    }

    /**
     * Writes the job's progress with the time of its last change.
     */
    public synchronized void update(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
        ManageProgress.getInstance().update(this);
    }

    public synchronized JsonObject getJson() {
        JsonObjectBuilder cons = Json.createObjectBuilder();
        containers.forEach((con, c) -> cons.add(con, c[0] + "/" + c[1]));
        JsonArrayBuilder all = Json.createArrayBuilder();
        stages.values().forEach(s -> all.add(s.getJson()));
        return Json.createObjectBuilder().add("jobId", jobId).add("dbName", uc.getDbName())
                .add("stage", stage).add("percentCompleted", getPercentCompleted()).add("containers", cons)
                .add("totalPercentCompleted", totalPercentCompleted).add("lastUpdateTime", lastUpdateTime)
                .add("stages", all).build();
    }
}
