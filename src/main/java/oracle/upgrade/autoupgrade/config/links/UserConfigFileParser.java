/*
 * Reads the user config into the gear on the first execution and hands the gear on. It stores the
 * file's checksum, which ContextFinder compares on a later run to decide whether to resume. It
 * stores the global before and after actions, and one map of parameter values per database prefix.
 * The prefixes are found first, by scanning the lines. Each prefix is then filled with a value for
 * every non-global parameter, so later links always find a key, holding NOT_DEFINED when there is
 * no value.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UserAction;

/**
 * Reads the user config: its checksum, the global parameters and actions, and for each database
 * entry (the prefix of prefix.sid=...) the value of every parameter as its scope gives it: its
 * own, the global one, or the default. A required parameter with no value stops the run.
 */
public final class UserConfigFileParser extends CLILink {
    private static final String GLOBAL = oracle.upgrade.autoupgrade.utils.schema.Constants.GLOBAL_PARAM_PREFIX;
    /**
     * The pattern matches "prefix.name=" lines and captures the prefix. A name with another dot,
     * as in "upg1.a.b=", does not match.
     */
    private static final Pattern ENTRY = Pattern.compile("^\\s*(\\w+)\\.\\w+\\s*=");
    private final Language lang = Language.getInstance();

    @Override
    public void process(SettingsGear gear) {
        UpgLogger logger = gear.getLogger();
        // A resumed run takes the saved Settings and upgrade configs, so the file is not parsed
        // again.
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIP", this.getClass().getName()));
            nextLink(gear);
            return;
        }
        FileParser parser;
        try {
            parser = FileParser.newInstance(gear.getUserConfigFile());
        } catch (IOException e) {
            throw new ConfigurationError(lang.txt("GC_CONFIG_UNREADABLE", e.getMessage()));
        }
        gear.setUserConfigChecksum(Utilities.configFileChecksum(gear.getUserConfigFile()));
        logger.info(lang.entxt("UCP_CONFIG", gear.getUserConfigFile(), String.join(Constants.NEW_LINE, parser.getLines())));

        gear.getUserActions().put(ConfigParameters.beforeAction, UserAction.fromConfig(
                parser.getPropertyValue(GLOBAL, ConfigParameters.beforeAction.getName())));
        gear.getUserActions().put(ConfigParameters.afterAction, UserAction.fromConfig(
                parser.getPropertyValue(GLOBAL, ConfigParameters.afterAction.getName())));

        // LinkedHashMap keeps file order, and putIfAbsent gives each prefix one entry. Lines
        // upg1.sid, upg1.source_home and upg2.sid give upg1 then upg2.
        Map<String, Map<String, String>> entries = new LinkedHashMap<>();
        for (String line : parser.getLines()) {
            Matcher m = ENTRY.matcher(line);
            if (m.find() && !m.group(1).equals(GLOBAL)) {
                entries.putIfAbsent(m.group(1), new LinkedHashMap<>());
            }
        }
        if (entries.isEmpty()) {
            throw new ConfigurationError(lang.txt("UCP_NO_ENTRIES", gear.getUserConfigFile()));
        }
        for (Map.Entry<String, Map<String, String>> entry : entries.entrySet()) {
            String prefix = entry.getKey();
            for (ConfigParameter p : ConfigParameter.all()) {
                String local = parser.getPropertyValue(prefix, p.getName());
                String global = parser.getPropertyValue(GLOBAL, p.getName());
                String value;
                // GLOBAL parameters are not stored per entry. OVERRIDABLE ones take the entry's
                // value, then the global one, then the default. All other scopes take the entry's
                // value, then the default.
                switch (p.getScope()) {
                    case GLOBAL:
                        continue;
                    case OVERRIDABLE:
                        value = local != null ? local : global != null ? global : p.getDefaultValue();
                        break;
                    default:
                        value = local != null ? local : p.getDefaultValue();
                        break;
                }
                // Missing and blank values both become NOT_DEFINED, so later code compares strings
                // instead of checking for null.
                if (value == null || value.isEmpty()) {
                    value = Constants.NOT_DEFINED;
                }
                // The first required parameter left NOT_DEFINED ends the run, unless it is marked
                // derivable.
                if (p.isRequired() && !p.isDerivable() && value.equals(Constants.NOT_DEFINED)) {
                    throw new ConfigurationError(lang.txt("UCP_MISSING_PARAM", prefix + "." + p.getName()));
                }
                entry.getValue().put(p.getName(), value);
            }
        }
        gear.setEntries(entries);
        nextLink(gear);
    }
}
