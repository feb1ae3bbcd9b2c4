/*
 * Builds the global logger in the global logs folder, with debug output when the gear asks for it.
 * It stores the logger on the gear so later links log through it, and it needs GlobalConstants to
 * have set that folder first.
 */
package oracle.upgrade.autoupgrade.config.links;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;

/**
 * Makes the global logger: autoupgrade.log in the global logs, and autoupgrade_err.log for its
 * warnings and errors.
 */
public final class LoggerMaker extends CLILink {

    @Override
    public void process(SettingsGear gear) {
        UpgLogger logger = new UpgLoggerBuilder(gear.getGlobalLogsBase())
                .newAppender("autoupgrade.log")
                .newIncidentAppender("autoupgrade_err.log")
                .debug(gear.isDebug())
                .create();
        gear.setLogger(logger);
        logger.info("Build " + gear.getBuildInfo() + ", mode " + gear.getDeployMode());
        nextLink(gear);
    }
}
