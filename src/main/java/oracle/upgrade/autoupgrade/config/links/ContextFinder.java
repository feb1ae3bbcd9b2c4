package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

/**
 * Finds the saved state of an earlier run of the same command (same config file content and
 * mode): its Settings and jobs table. When there is one, this run is not the first execution and
 * takes them up; when there is none, the rest of the chain runs and the state it builds is saved.
 * With -clear_recovery_data the saved state is removed first, and without a mode the run ends
 * there.
 */
public final class ContextFinder extends CLILink {
    private final Language lang = Language.getInstance();
    private final Map<Integer, Job> jobsTable;

    public ContextFinder(Map<Integer, Job> jobsTable) {
        this.jobsTable = jobsTable;
    }

    @Override
    public void process(SettingsGear gear) {
        UpgLogger logger = gear.getLogger();
        File stateFile = new File(gear.getStateFile());
        File jobsFile = new File(gear.getConfigFilesBase(), Parameters.JOBS_TABLE.val());
        if (gear.isDisableRecovery()) {
            boolean cleared = stateFile.delete() | jobsFile.delete();
            logger.info(lang.entxt("CTX_CLEARED", cleared, gear.getConfigFilesBase()));
            System.out.println(lang.txt("CTX_CLEARED", cleared, gear.getConfigFilesBase()));
            if (gear.getDeployMode() == null) {
                throw new BootStopRequest();
            }
        }
        Settings saved = stateFile.isFile() ? (Settings) load(stateFile) : null;
        if (saved != null && saved.getDepMode() == gear.getDeployMode()
                && saved.getUserConfigChecksum().equals(Utilities.configFileChecksum(gear.getUserConfigFile()))) {
            logger.info(lang.entxt("CTX_RESUME", stateFile));
            System.out.println(lang.txt("CTX_RESUME", stateFile));
            saved.setLogger(logger);
            saved.setFirstExecution(false);
            gear.setFirstExecution(false);
            gear.setSettings(saved);
            gear.setUpgradeConfigs(saved.getUpgradeConfigEntries());
            if (jobsFile.isFile()) {
                @SuppressWarnings("unchecked")
                Map<Integer, Job> jobs = (Map<Integer, Job>) load(jobsFile);
                jobsTable.putAll(jobs);
            }
            nextLink(gear);
            return;
        }
        logger.info(lang.entxt("CTX_FIRST", stateFile));
        nextLink(gear);
        save(stateFile, gear.getSettings());
        save(jobsFile, jobsTable);
    }

    private Object load(File file) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new ConfigurationError(lang.txt("CTX_LOAD_FAILED", file, e.getMessage()));
        }
    }

    /**
     * Saves a part of the state, as the jobs table after each stage of its jobs.
     */
    public static synchronized void save(File file, Object state) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(state instanceof Map ? new HashMap<>((Map<?, ?>) state) : state);
        } catch (IOException e) {
            throw new ConfigurationError(Language.getInstance().txt("CTX_SAVE_FAILED", file, e.getMessage()));
        }
    }
}
