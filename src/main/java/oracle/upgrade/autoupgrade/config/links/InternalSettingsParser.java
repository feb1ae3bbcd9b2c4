/*
 * Loads the internal settings file on the first execution only; later executions go straight to
 * the next link. It either copies the bundled template into the config directory or uses the path
 * given on the gear. It then records the file's checksum, parses it, and requires a value for
 * every SysParameter. The fatal-errors value must be a comma-separated list, which is split into a
 * list. Both the raw settings map and that list are stored on the gear before the chain continues,
 * and any failure to copy, parse or find a parameter ends in a ConfigurationError.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.autoupgrade.utils.pojos.cfgPath;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public final class InternalSettingsParser extends CLILink {

    private final Language lang = Language.getInstance();
    /**
     * Anchored at both ends, so the whole value must be one or more comma-separated items of word
     * characters, hyphens or whitespace: "ORA-00001, ORA-00600" matches, while "ORA-1;ORA-2" and
     * an empty string do not.
     */
    private static final Pattern csv = Pattern.compile("^[\\w_\\-\\s]+(,[\\w_\\-\\s]+)*$");
    /**
     * Keyed by every SysParameter once loadSettingsFileIntoMemory succeeds; the same map instance
     * is handed to the gear.
     */
    private final Map<SysParameter, String> rawSettings = new HashMap<>();
    /**
     * Assigned in process just before loadSettingsFileIntoMemory reads from it, so that method
     * must not be called before the parse step.
     */
    private FileParser parser;

    @Override
    public void process(SettingsGear gear) {
        UpgLogger logger = gear.getLogger();
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIP", this.getClass().getName()));
            nextLink(gear);
            return;
        }
        logger.debug(this.getClass().getName());

        String settingsFile;
        // Only the exact literal "default" selects the bundled template; any other value is used
        // as the settings file path as given.
        if (gear.getInternalConfigFile().equals("default")) {
            System.out.println(lang.txt("OP_LAUNCH_OPTIONS", "default"));
            //copy the bundled settings template into the config directory
            String targetDestination = gear.getConfigFilesBase()
                    + File.separator
                    + Parameters.DEFAULT_INTERNAL_CONFIG.val();
            try {
                copyTemplateOfSettingsFile(targetDestination, logger);
                settingsFile = targetDestination;
            } catch (IOException e) {
                logger.error(lang.entxt("OP_RESOURCE_FAILED",
                        cfgPath.INTERNAL_SETTING.val()),
                        e, lang.txt("OP_RESOURCE_FAILED", cfgPath.INTERNAL_SETTING.val()));
                throw new ConfigurationError(lang.entxt("OP_RESOURCE_FAILED",
                        cfgPath.INTERNAL_SETTING.val()));
            }

        } else {
            System.out.println(lang.txt("OP_LAUNCH_OPTIONS", "custom"));
            settingsFile = gear.getInternalConfigFile();
        }
        System.out.println(lang.txt("ISP_M1"));
        // The checksum is taken from the file actually chosen, so in the default case it reflects
        // the freshly copied template.
        String currentInternalConfigFileChecksum = Utilities.configFileChecksum(settingsFile);
        logger.info(lang.entxt("CTX_11", settingsFile, currentInternalConfigFileChecksum));
        gear.setInternalConfigChecksum(currentInternalConfigFileChecksum);
        //parse the settings file
        try {
            parser = FileParser.newInstance(settingsFile);
            logger.info(lang.entxt("SP_MSG_8",
                    String.join(Constants.NEW_LINE, parser.getLines())));
        } catch (IOException e) {
            logger.error(lang.entxt("SP_MSG_1"), e, lang.txt("SP_MSG_1"));
            throw new ConfigurationError(lang.entxt("SP_MSG_1"));
        }

        // Throws on the first SysParameter without a value, so parameters after it in enum order
        // are not checked.
        loadSettingsFileIntoMemory();

        //process fatal errors
        String rawFatalErrors = rawSettings.get(SysParameter.DB_UPGRADE_FATAL_ERRORS);
        // rawFatalErrors cannot be null here because the load step rejects missing values; find()
        // on the anchored pattern amounts to a full-string match.
        Matcher matcher = csv.matcher(rawFatalErrors);
        if (!matcher.find()) {
            logger.error(lang.entxt("SP_MSG_2"), lang.txt("SP_MSG_2"));
            throw new ConfigurationError(lang.entxt("SP_MSG_2"));
        }
        // One entry per comma-separated error code.
        List<String> fatalErrors = Arrays
                .asList(rawFatalErrors
                        .split("\\s*,\\s*"));

        gear.setRawSettings(rawSettings);

        gear.setUpgFatalErrors(fatalErrors);
        nextLink(gear);
    }

    private void loadSettingsFileIntoMemory() {
        for (SysParameter param : SysParameter.values()) {
            String propertyValue = parser.getPropertyValue(param.val());
            if (propertyValue == null) {
                throw new ConfigurationError(lang.txt("SP_MSG_3", param));
            }
            rawSettings.put(param, propertyValue);
        }

    }

    /**
     * Creates missing parent directories, replaces any existing file, and writes the resource text
     * using the platform default charset, since getBytes() is called without a charset.
     */
    private void copyTemplateOfSettingsFile(String destPath, UpgLogger logger) throws IOException {
        ResourceFinder resourceFinder = new ResourceFinder(cfgPath.INTERNAL_SETTING.val());
        File parentDir = new File(destPath).getParentFile();
        if (!parentDir.isDirectory()) {
            if (!parentDir.mkdirs()) {
                throw new IOException(lang.entxt("SP_MSG_4", parentDir.getAbsolutePath()));
            }
            logger.debug("Created directory " + parentDir.getAbsolutePath());
        }
        File configFile = new File(destPath);
        // If the delete fails, only a warning is logged; createNewFile below then returns false
        // for the still-existing file and the IOException is thrown.
        if (configFile.exists() && configFile.isFile()) {
            if (!configFile.delete()) {
                logger.warn(lang.entxt("SP_MSG_5"), lang.txt("SP_MSG_5"));
            }
        }
        if (!configFile.createNewFile()) {
            throw new IOException(lang.entxt("SP_MSG_6", destPath));
        }
        logger.debug("Created file " + configFile.getAbsolutePath());
        Files.write(configFile.toPath(), resourceFinder.getResourceAsText().getBytes());
    }

}
