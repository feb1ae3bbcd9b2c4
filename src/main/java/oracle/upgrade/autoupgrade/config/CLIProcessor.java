/*
 * Turns the raw command-line arguments into one SettingsGear by passing it through a fixed chain
 * of twelve CLILink handlers. Each link is wired to the one after it, and only the first link is
 * invoked here, so the list order is the order in which control can pass along the chain. The jobs
 * table reaches the chain only through ContextFinder. After the chain returns, the whole gear is
 * logged at debug level unless zip mode is set.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.links.AutoUpgradeLocker;
import oracle.upgrade.autoupgrade.config.links.CLIOptionsParser;
import oracle.upgrade.autoupgrade.config.links.ContextFinder;
import oracle.upgrade.autoupgrade.config.links.GlobalConstants;
import oracle.upgrade.autoupgrade.config.links.InternalSettingsParser;
import oracle.upgrade.autoupgrade.config.links.JobRulesValidator;
import oracle.upgrade.autoupgrade.config.links.LoggerMaker;
import oracle.upgrade.autoupgrade.config.links.LoginFileCreator;
import oracle.upgrade.autoupgrade.config.links.SettingsMaker;
import oracle.upgrade.autoupgrade.config.links.UpgradeConfigMaker;
import oracle.upgrade.autoupgrade.config.links.UserConfigFileParser;
import oracle.upgrade.autoupgrade.config.links.ZipMaker;
import oracle.upgrade.commons.pojos.Job;

/**
 * Processes the CLI parameters by passing them through a chain of links that
 * build up the settings.
 */

public final class CLIProcessor {
    /**
     * Passed unchanged to CLIOptionsParser, which is the first link and the only one that receives
     * them.
     */
    private final String[] args;
    /**
     * Shared with ContextFinder rather than copied.
     */
    private final Map<Integer, Job> jobsTable;

    /**
     * Main constructor
     */
    public CLIProcessor(final String[] args, final Map<Integer, Job> jobsTable) {
        this.args = args;
        this.jobsTable = jobsTable;
    }

    /**
     * Main router function
     *
     * @return processed CLI params, configFile, etc etc
     */
    public SettingsGear processCLIParams() {
        // One gear instance is shared by every link in the chain and then returned to the caller.
        final SettingsGear gear = new SettingsGear();

        // following the chain of responsibility pattern
        final List<CLILink> links = Arrays.asList(
                new CLIOptionsParser(this.args),
                new GlobalConstants(),
                new ZipMaker(),
                new AutoUpgradeLocker(),
                new LoggerMaker(),
                new ContextFinder(this.jobsTable),
                new UserConfigFileParser(),
                new InternalSettingsParser(),
                new LoginFileCreator(),
                new UpgradeConfigMaker(),
                new SettingsMaker(),
                new JobRulesValidator()
        );

        // Stops one short of the end so the last link gets no successor; with twelve links this
        // makes eleven setNextLink calls, i running from 0 to 10.
        for (int i = 0; i < links.size() - 1; i++) {
            links.get(i).setNextLink(links.get(i + 1));
        }

        // Only the head is called here; every later link runs only if the link before it passes
        // control on.
        links.get(0).process(gear);

        // In zip mode the gear is not logged at debug level.
        if (!gear.isZip()) {
            gear.getLogger().debug(gear.toString());
        }

        return gear;
    }
}
