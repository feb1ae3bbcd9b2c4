/*
 * Assembles the final Settings object from the values that earlier links placed on the gear,
 * stores it back on the gear and continues the chain. When this is not the first execution, it
 * logs a skip and returns without invoking the next link.
 */
package oracle.upgrade.autoupgrade.config.links;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsBuilder;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UserAction;

public final class SettingsMaker extends CLILink {

    private final Language lang = Language.getInstance();

    @Override
    public void process(SettingsGear gear) {
        UpgLogger logger = gear.getLogger();
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIP", this.getClass().getName()));
            return;
        }
        logger.debug(this.getClass().getName());
        logger.debug("Crafting final settings object");

        // Each value is read from the gear at this moment, so the links that set the raw settings,
        // checksums, upgrade configs and user actions must run before this one. The user actions
        // are looked up by ConfigParameters key and cast to UserAction; a key with no entry yields
        // null for that setter.
        Settings settings = new SettingsBuilder()
                .setUpgLogger(gear.getLogger())
                .setStateFile(gear.getStateFile())
                .setAutoUpgLogs(gear.getLogsBase())
                .setConfigFilesBase(gear.getConfigFilesBase())
                .setConfigFilePath(gear.getUserConfigFile())
                .setSettingsFilePath(gear.getInternalConfigFile())
                .setConsole(gear.isConsole())
                .setDepMode(gear.getDeployMode())
                .setFirstExecution(gear.isFirstExecution())
                .setBuild(gear.getBuildInfo())
                .setDebug(gear.isDebug())
                .setDbs(gear.getUpgradeConfigs())
                .addSysParams(gear.getRawSettings())
                .setRestoreOnFail(gear.isRestoreOnFail())
                .setAfterAction((UserAction) gear.getUserActions().get(ConfigParameters.afterAction))
                .setBeforeAction((UserAction) gear.getUserActions().get(ConfigParameters.beforeAction))
                .setUserConfigChecksum(gear.getUserConfigChecksum())
                .setInternalConfigChecksum(gear.getInternalConfigChecksum())
                .setGlobalLogsBase(gear.getGlobalLogsBase())
                .setSqlFileDir(gear.getSqlFileDir())
                .create();

        // JobRulesValidator obtains its settings through gear.getSettings(), which is where this
        // object is placed.
        gear.setSettings(settings);

        nextLink(gear);
    }
}
