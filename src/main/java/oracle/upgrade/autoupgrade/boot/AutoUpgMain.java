package oracle.upgrade.autoupgrade.boot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.autoupgrade.config.CLIProcessor;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.links.AutoUpgradeLocker;
import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.pojos.Job;

/**
 * The start of the program.
 */
public final class AutoUpgMain {
    /**
     * The settings of this run, once the command line and the config are processed.
     */
    public static Settings settings = null;
    /**
     * The jobs of this run, by job id.
     */
    public static final Map<Integer, Job> jobsTable = new ConcurrentHashMap<>();

    private AutoUpgMain() {
    }

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * @return the exit code of the run
     */
    public static int run(String[] args) {
        try {
            SettingsGear gear = new CLIProcessor(args, jobsTable).processCLIParams();
            settings = gear.getSettings();
            return 0;
        } catch (BootStopRequest e) {
            return 0;
        } catch (ConfigurationError e) {
            System.err.println(e.getMessage());
            return 1;
        } finally {
            AutoUpgradeLocker.release();
        }
    }
}
