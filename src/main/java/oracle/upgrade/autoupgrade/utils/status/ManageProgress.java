package oracle.upgrade.autoupgrade.utils.status;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonReader;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.commons.pojos.JobProgress;

/**
 * Keeps the progress of each job in progress.json, in the global logs' status folder.
 */
public final class ManageProgress {
    private static final ManageProgress INSTANCE = new ManageProgress();
    private final Map<Integer, JobProgress> jobs = new TreeMap<>();
    private int lastJobId = 0;

    private ManageProgress() {
    }

    public static ManageProgress getInstance() {
        return INSTANCE;
    }

    /**
     * @return the progress of this run's jobs
     */
    public ManageProgress getProgress() {
        return this;
    }

    /**
     * @return the progress of the job of this SID, or null when it has none; the SID is the
     * entry's now (a non-CDB's entry takes its target CDB's SID once it is a PDB), and of the jobs
     * that have it, the one last updated is the one that runs
     */
    public synchronized JobProgress getJob(String sid) {
        JobProgress last = jobs.get(lastJobId);
        if (last != null && last.getUpgConfig().getSID().equals(sid)) {
            return last;
        }
        for (JobProgress job : jobs.values()) {
            if (job.getUpgConfig().getSID().equals(sid)) {
                return job;
            }
        }
        return null;
    }

    /**
     * @return the jobs' progress as an earlier run left it in progress.json, by job id
     */
    public Map<Integer, JsonObject> earlierJobs() {
        Map<Integer, JsonObject> earlier = new TreeMap<>();
        File file = new File(new File(AutoUpgMain.settings.getGlobalLogsBase(), "status"), Constants.DB_PROGRESS_FILE);
        if (file.exists()) {
            try (JsonReader reader = Json.createReader(Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))) {
                for (JsonObject job : reader.readObject().getJsonArray("jobs").getValuesAs(JsonObject.class)) {
                    earlier.put(job.getInt("jobId"), job);
                }
            } catch (IOException | RuntimeException e) {
                AutoUpgMain.settings.getLogger().error(e.getMessage(), e);
            }
        }
        return earlier;
    }

    public synchronized void update(JobProgress progress) {
        lastJobId = progress.getJobId();
        jobs.put(lastJobId, progress);
        JsonArrayBuilder all = Json.createArrayBuilder();
        jobs.values().forEach(j -> all.add(j.getJson()));
        File dir = new File(AutoUpgMain.settings.getGlobalLogsBase(), "status");
        try {
            Files.createDirectories(dir.toPath());
            Files.write(Paths.get(dir.getPath(), Constants.DB_PROGRESS_FILE),
                    Json.createObjectBuilder().add("jobs", all).build().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            AutoUpgMain.settings.getLogger().error(e.getMessage(), e);
        }
    }
}
