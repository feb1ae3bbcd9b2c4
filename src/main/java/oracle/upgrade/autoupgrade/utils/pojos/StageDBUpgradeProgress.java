/*
 * Tracks database upgrade stage progress per container and keeps the stage percentage as the mean
 * of every container's upgrade and compile percentages. Entries are built from the upgrade
 * configuration or from a saved JSON object. For a CDB this is CDB$ROOT, then each PDB; otherwise
 * it is one entry named after the database. The JSON object's "containers" array is what getJson
 * writes back out. updatePDB routes a container's report to its entry, then update recomputes the
 * stage percentage and passes the timestamp on to the owning job progress. The map's insertion
 * order fixes the container order in both getContainers and the JSON.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.upgrade.autoupgrade.dbupgrade.DbUpgThreads;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.StageProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Stage progress for the DB upgrade stage, tracked per container.
 * If it is a CDB, an entry for CDB$ROOT and for every PDB will be created.
 * Otherwise only a single entry will be created, named as the database.
 * The stage progress is computed from the per-container progress.
 */
public class StageDBUpgradeProgress extends StageProgress {

    /**
     * Keyed by container name; LinkedHashMap keeps creation order, so CDB$ROOT stays first in
     * lists and JSON. Putting a name that already exists replaces the value but keeps its first
     * position, so a repeated PDB name yields one entry.
     */
    protected LinkedHashMap<String, StageDBUpgradePDBProgress> pdbsProgress = new LinkedHashMap<>();

    public StageDBUpgradeProgress(UpgradeConfig config, JobProgress jobProgress) {
        super(config, jobProgress, Stage.DBUPGRADE.name());
        // we must create an entry for every single PDB
        if (isCDB) {
            StageDBUpgradePDBProgress pdbProgress = new StageDBUpgradePDBProgress();
            pdbProgress.container = "CDB$ROOT";
            pdbProgress.lastUpdateTime = Utilities.getUtcDate();
            pdbsProgress.put("CDB$ROOT", pdbProgress);

            List<String> pdbList = config.getPdbNamesList();
            for (String pdb : pdbList) {
                pdbProgress = new StageDBUpgradePDBProgress();
                pdbProgress.container = pdb;
                pdbProgress.lastUpdateTime = Utilities.getUtcDate();
                pdbsProgress.put(pdbProgress.container, pdbProgress);
            }

        } else {
            // a single entry, named as the database
            StageDBUpgradePDBProgress pdbProgress = new StageDBUpgradePDBProgress();
            // For a non-CDB the single key is the database name, which updatePDB also substitutes
            // for whatever container name it is given.
            pdbProgress.container = config.getDbName();
            pdbProgress.lastUpdateTime = Utilities.getUtcDate();
            pdbsProgress.put(pdbProgress.container, pdbProgress);
        }
    }

    /**
     * Creation from json
     */
    public StageDBUpgradeProgress(JsonObject stage, JobProgress jobProgress) throws Exception {
        super(jobProgress.getUpgConfig(), stage, jobProgress, Stage.DBUPGRADE.name());

        // now read the containers
        JsonArray containers = stage.getJsonArray("containers");
        // Each element must carry all seven keys with string or int values; the javax.json getters
        // throw on a missing key or wrong type, failing the whole load. A missing "containers"
        // array makes getJsonArray return null, so the loop throws.
        for (int i = 0; i < containers.size(); i++) {
            JsonObject container = containers.getJsonObject(i);
            StageDBUpgradePDBProgress pdbProgress = new StageDBUpgradePDBProgress();
            String cName = container.getString("container");
            pdbProgress.container = cName;
            pdbProgress.operation = container.getString("operation");
            pdbProgress.progress = container.getString("progress");
            pdbProgress.upgradePercent = container.getInt("upgradePercent");
            pdbProgress.compilePercent = container.getInt("compilePercent");
            pdbProgress.additionalInfo = container.getString("additionalInfo");
            pdbProgress.lastUpdateTime = container.getString("lastUpdateTime");
            pdbsProgress.put(cName, pdbProgress);
        }
    }

    /**
     * Returns a new list in map order, but its elements are the live entry objects, so changes
     * made through them show up in this stage.
     */
    public ArrayList<StageDBUpgradePDBProgress> getContainers() {
        ArrayList<StageDBUpgradePDBProgress> ret = new ArrayList<>();
        for (StageDBUpgradePDBProgress progress : pdbsProgress.values()) {
            ret.add(progress);
        }
        return ret;
    }

    /**
     * An unknown container name updates no entry but still recomputes the stage percentage and
     * refreshes the timestamps.
     */
    public void updatePDB(String conName, String operation,String progress, int percentComplete, String additionalInfo) {
        if (!isCDB) {
            conName = config.getDbName();
        }
        String lastUpdateTime = Utilities.getUtcDate();
        StageDBUpgradePDBProgress pdbProgress = pdbsProgress.get(conName);
        if (pdbProgress != null) {
            pdbProgress.update(operation, progress, percentComplete, additionalInfo, lastUpdateTime);
        }
        update(lastUpdateTime);
    }

    @Override
    public String getAdditionalInfo() {
        return additionalInfo;
    }

    @Override
    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    @Override
    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    @Override
    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    @Override
    public JsonObject getJson() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        // Base stage fields go first, then the containers in map order under the same key the JSON
        // constructor reads back.
        super.getJson(builder);
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        for (StageDBUpgradePDBProgress progress : pdbsProgress.values()) {
            arrayBuilder.add(progress.getJson());
        }
        builder.add("containers", arrayBuilder.build());
        return builder.build();
    }

    /**
     * Averages both figures over all containers, truncated. For example, root at 100/50 and one
     * PDB at 40/0 give 190 / (2 * 2) = 47.5, stored as 47. With no containers the float division
     * yields NaN, which the int cast turns into 0.
     */
    public void update(String lastUpdateTime) {
        float totalComplete = 0;
        for (Map.Entry<String, StageDBUpgradePDBProgress> e : pdbsProgress.entrySet()) {
            totalComplete = totalComplete + (e.getValue().upgradePercent + e.getValue().compilePercent);
        }

        this.percentCompleted = (int) (totalComplete / (pdbsProgress.size() * 2));
        // The job total is recomputed only after this stage's percentCompleted already holds the
        // new value.
        jobProgress.computeTotalPercentCompleted();
        this.lastUpdateTime = lastUpdateTime;
        jobProgress.update(lastUpdateTime);
    }

    /**
     * Non-static inner class, one per container; its fields are package visible so the JSON
     * constructor fills them directly.
     */
    class StageDBUpgradePDBProgress {
        String container = "";
        String operation = "";
        String progress = "";
        int upgradePercent = 0;
        int compilePercent = 0;
        String additionalInfo = "";
        String lastUpdateTime = "";

        /**
         * The percentage lands in upgradePercent or compilePercent by matching operation against
         * the two DbUpgThreads constants. Any other operation records its text, info and time but
         * leaves both percentages unchanged. A null operation throws NullPointerException.
         */
        public void update(String operation, String progress, int percentComplete, String additionalInfo, String lastUpdateTime) {
            this.operation = operation;
            this.progress = progress;

            if (operation.equals(DbUpgThreads.UPGRADE_RUNNING)) {
                this.upgradePercent = percentComplete;
            } else if (operation.equals(DbUpgThreads.COMPILE_RUNNING)) {
                this.compilePercent = percentComplete;
            }

            this.additionalInfo = additionalInfo;
            this.lastUpdateTime = lastUpdateTime;
        }

        public String getContainer() {
            return container;
        }

        public String getOperation() {
            return operation;
        }

        public String getProgress() {
            return progress;
        }

        public int getUpgradePercent() {
            return upgradePercent;
        }

        public int getCompilePercent() {
            return compilePercent;
        }

        public String getAdditionalInfo() {
            return additionalInfo;
        }

        public String getLastUpdateTime() {
            return lastUpdateTime;
        }

        /**
         * Keys match those the outer JSON constructor reads, so a saved entry loads back with the
         * same values.
         */
        public JsonObject getJson() {
            JsonObjectBuilder builder = Json.createObjectBuilder();
            builder.add("container", getContainer());
            builder.add("operation", getOperation());
            builder.add("progress", getProgress());
            builder.add("upgradePercent", getUpgradePercent());
            builder.add("compilePercent", getCompilePercent());
            builder.add("additionalInfo", getAdditionalInfo());
            builder.add("lastUpdateTime", getLastUpdateTime());
            return builder.build();
        }
    }
}
