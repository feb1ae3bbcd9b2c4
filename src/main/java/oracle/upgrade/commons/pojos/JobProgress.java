package oracle.upgrade.commons.pojos;

import java.util.Map;
import java.util.TreeMap;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.upgrade.autoupgrade.utils.status.ManageProgress;

/**
 * How far a job's current stage is: for a check or fixup stage, how many of its checks or fixups
 * each container has done. Each change is written to progress.json.
 */
public class JobProgress {
    private final int jobId;
    private final UpgradeConfig uc;
    private String stage = "N/A";
    private final Map<String, int[]> containers = new TreeMap<>();

    public JobProgress(int jobId, UpgradeConfig uc) {
        this.jobId = jobId;
        this.uc = uc;
    }

    public UpgradeConfig getUpgConfig() {
        return uc;
    }

    public synchronized void setCurrentStage(String stage) {
        this.stage = stage;
        containers.clear();
        ManageProgress.getInstance().update(this);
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
        ManageProgress.getInstance().update(this);
    }

    /**
     * @return the share of the stage's work done, in percent (100 when there is none)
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

    public synchronized JsonObject getJson() {
        JsonObjectBuilder cons = Json.createObjectBuilder();
        containers.forEach((con, c) -> cons.add(con, c[0] + "/" + c[1]));
        return Json.createObjectBuilder().add("jobId", jobId).add("dbName", uc.getDbName())
                .add("stage", stage).add("percentCompleted", getPercentCompleted()).add("containers", cons).build();
    }
}
