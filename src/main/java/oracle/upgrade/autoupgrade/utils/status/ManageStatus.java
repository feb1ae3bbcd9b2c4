/*
 * Holds one JSON status object per database name in a sorted in-memory map and mirrors the whole
 * map to status.json after every write. A single shared instance serves all jobs, and its two
 * public operations are synchronized on it, so concurrent writers never interleave their updates
 * to the map or the file. resume should run before the first writeJsonStatus of a run; otherwise a
 * resumed run's earlier statuses would be dropped from the file at the next write.
 */
package oracle.upgrade.autoupgrade.utils.status;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.commons.errors.UpgException;

/**
 * Keeps the last status of each database's job in status.json, in the global logs' status
 * folder.
 */
public final class ManageStatus {
    private static final ManageStatus INSTANCE = new ManageStatus();
    private final Map<String, JsonObject> statuses = new TreeMap<>();

    private ManageStatus() {
    }

    public static ManageStatus getInstance() {
        return INSTANCE;
    }

    public ManageProgress getManageProgress() {
        return ManageProgress.getInstance();
    }

    /**
     * Starts this run's statuses: none on a first execution, else those that the earlier run of
     * the same command left in status.json.
     */
    public synchronized void resume(boolean firstExecution) {
        // Clearing first means a repeated resume never mixes entries from an earlier call with
        // those read now.
        statuses.clear();
        File file = new File(new File(AutoUpgMain.settings.getGlobalLogsBase(), "status"), Constants.DB_STATUS_FILE);
        // A missing file, or a path that is a folder, leaves the map empty just as a first
        // execution does.
        if (!firstExecution && file.isFile()) {
            try (JsonReader reader = Json.createReader(Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))) {
                // Each top-level member is keyed by its database name; a member that is not a JSON
                // object throws, and entries read before it stay in the map.
                reader.readObject().forEach((db, status) -> statuses.put(db, status.asJsonObject()));
            } catch (IOException | RuntimeException e) {
                // Read failures are only logged, so the run goes on with whatever statuses were
                // loaded.
                AutoUpgMain.settings.getLogger().error(e.getMessage(), e);
            }
        }
    }

    /**
     * @param status 0 when the stage went well, 11 when it failed
     */
    public synchronized void writeJsonStatus(String dbName, String moduleName, int status, String cause,
                                             String reason, String action, String info,
                                             boolean isExecutionError, String errorMsg) throws UpgException {
        // This replaces any earlier status of the same database; null texts are stored as the
        // string "null" through String.valueOf.
        statuses.put(dbName, Json.createObjectBuilder()
                .add("dbName", dbName).add("stage", moduleName).add("status", status)
                .add("cause", String.valueOf(cause)).add("reason", String.valueOf(reason))
                .add("action", String.valueOf(action)).add("info", String.valueOf(info))
                .add("isExecutionError", isExecutionError).add("errorMsg", String.valueOf(errorMsg)).build());
        JsonObjectBuilder all = Json.createObjectBuilder();
        // The whole map is written each time, so the file holds every database's latest status, in
        // name order.
        statuses.forEach(all::add);
        File dir = new File(AutoUpgMain.settings.getGlobalLogsBase(), "status");
        try {
            Files.createDirectories(dir.toPath());
            Files.write(Paths.get(dir.getPath(), Constants.DB_STATUS_FILE),
                    all.build().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Unlike resume, a write failure is thrown, though the in-memory map already holds the
            // new status.
            throw new UpgException(e.toString());
        }
    }
}
