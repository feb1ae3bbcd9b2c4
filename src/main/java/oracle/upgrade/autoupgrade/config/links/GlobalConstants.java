/*
 * Works out where this run reads its configuration and writes its files, and hands the gear on
 * only after those paths are set and the folders exist. It first checks that a deploy mode was
 * given, then resolves the settings file and the user config. A -config_values string is turned
 * into config lines and takes precedence over -config. From global.autoupg_log_dir it builds the
 * fixed folder layout and stores each path on the gear. ContextFinder reads the state file and the
 * config files folder, and LoggerMaker reads the global logs folder, so this link must run before
 * both.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.CliOption;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.lang.Language;

import org.apache.commons.cli.CommandLine;

/**
 * Finds the user config (-config, or -config_values written into a config file), the settings
 * file (-settings) and the global log base (global.autoupg_log_dir), and makes the folders under
 * it: the global logs, the config files, the SQL files, and the saved state's place.
 */
public final class GlobalConstants extends CLILink {
    private final Language lang = Language.getInstance();

    @Override
    public void process(SettingsGear gear) {
        CommandLine cli = gear.getOptionsList();
        // Without a mode, only -zip and -clear_recovery_data may go on, because ZipMaker and
        // ContextFinder end those runs themselves.
        if (gear.getDeployMode() == null && !gear.isZip() && !gear.isDisableRecovery()) {
            throw new ConfigurationError(lang.txt("GC_NO_MODE"));
        }
        // The literal "default" is kept as given; any other value must name an existing file and
        // is replaced by its absolute path.
        String settingsFile = cli.getOptionValue(CliOption.SETTINGS.val(), "default");
        if (!settingsFile.equals("default")) {
            settingsFile = checkedFile(settingsFile);
        }
        gear.setInternalConfigFile(settingsFile);

        List<String> configValueLines = null;
        String logsBase;
        try {
            // The log base comes from the config value lines. When several lines set it, the last
            // one wins, so "global.autoupg_log_dir=/u01/logs" gives "/u01/logs".
            if (gear.getConfigValues() != null) {
                configValueLines = configValuesToLines(gear.getConfigValues());
                logsBase = null;
                for (String line : configValueLines) {
                    // A limit of 2 keeps any later "=" inside the value.
                    String[] pair = line.split("=", 2);
                    if (pair[0].trim().equals(Constants.GLOBAL_PARAM_PREFIX + "." + ConfigParameters.autoUpgLogDir.getName())) {
                        logsBase = pair[1].trim();
                    }
                }
            } else if (cli.hasOption(CliOption.CONFIG.val())) {
                gear.setUserConfigFile(checkedFile(cli.getOptionValue(CliOption.CONFIG.val())));
                logsBase = FileParser.newInstance(gear.getUserConfigFile()).getPropertyValue(
                        Constants.GLOBAL_PARAM_PREFIX, ConfigParameters.autoUpgLogDir.getName());
            } else {
                throw new ConfigurationError(lang.txt("GC_NO_CONFIG"));
            }
        } catch (IOException e) {
            throw new ConfigurationError(lang.txt("GC_CONFIG_UNREADABLE", e.getMessage()));
        }
        // Null means the parameter was absent, and empty means it was given blank; both stop the
        // run.
        if (logsBase == null || logsBase.isEmpty()) {
            throw new ConfigurationError(lang.txt("UCP_MISSING_PARAM",
                    Constants.GLOBAL_PARAM_PREFIX + "." + ConfigParameters.autoUpgLogDir.getName()));
        }
        // For a log base of /u01/logs this gives /u01/logs/cfgtoollogs/upgrade/auto, with
        // config_files and sql folders under it.
        String globalLogsBase = String.join(File.separator, logsBase, "cfgtoollogs", "upgrade", "auto");
        String configFilesBase = globalLogsBase + File.separator + "config_files";
        gear.setLogsBase(logsBase);
        gear.setGlobalLogsBase(globalLogsBase);
        gear.setConfigFilesBase(configFilesBase);
        gear.setSqlFileDir(globalLogsBase + File.separator + "sql");
        // The saved Settings sit in config_files, next to the jobs table that ContextFinder keeps
        // there.
        gear.setStateFile(configFilesBase + File.separator + Parameters.SETTINGS.val());
        try {
            // createDirectories also makes every missing parent, including the global logs folder,
            // and does nothing for folders that already exist.
            Files.createDirectories(Paths.get(configFilesBase));
            Files.createDirectories(Paths.get(gear.getSqlFileDir()));
            // The user config file now points at the written config_values.cfg, so later links
            // checksum and parse it like a -config file. The same values write the same content on
            // every run, so the checksum still matches when the run is resumed.
            if (configValueLines != null) {
                gear.setUserConfigFile(configFilesBase + File.separator + "config_values.cfg");
                Files.write(Paths.get(gear.getUserConfigFile()), configValueLines);
            }
        } catch (IOException e) {
            throw new ConfigurationError(lang.txt("GC_DIR_FAILED", logsBase, e.getMessage()));
        }
        nextLink(gear);
    }

    /**
     * The absolute path keeps later uses independent of the working folder.
     */
    private String checkedFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            throw new ConfigurationError(lang.txt("GC_FILE_NOT_FOUND", path));
        }
        return file.getAbsolutePath();
    }

    /**
     * -config_values gives one database as name=value pairs separated by commas (a value may hold
     * commas itself, as pdbs does). Global parameters go under global., the others under upg1.
     */
    private List<String> configValuesToLines(String configValues) {
        List<String> lines = new ArrayList<>();
        // The split happens only at commas followed by a name and "=". So
        // "sid=DB1,pdbs=PDB1,PDB2,source_home=/h" becomes "sid=DB1", "pdbs=PDB1,PDB2" and
        // "source_home=/h".
        for (String pair : configValues.split(",(?=\\s*[\\w.]+\\s*=)")) {
            String name = pair.split("=", 2)[0].trim();
            boolean global = name.equals(ConfigParameters.autoUpgLogDir.getName())
                    || name.equals(ConfigParameters.upgradeXML.getName());
            String prefix = global ? Constants.GLOBAL_PARAM_PREFIX : "upg1";
            // A name that already has a dot keeps its own prefix, and "sid=DB1" becomes
            // "upg1.sid=DB1".
            lines.add(name.contains(".") ? pair.trim() : prefix + "." + pair.trim());
        }
        return lines;
    }
}
