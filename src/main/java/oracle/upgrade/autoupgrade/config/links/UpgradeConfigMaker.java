/*
 * Turns the per-database entries that UserConfigFileParser put on the gear into UpgradeConfigs and
 * hands the list on. Each entry is built by asking the running database and both homes for what
 * the config leaves out. A failing entry's ConfigurationError is collected and the loop moves to
 * the next entry. Only after every entry has been tried do the collected messages end the run, so
 * a user sees all bad entries at once. On a resumed run the whole step is skipped.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.OracleHomeValidator;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.UpgradeConfigDBValidator;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.PatchRecord;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Makes one UpgradeConfig per database entry of the config, from its values and from what its
 * running database and its homes tell: versions, CDB or not, containers, edition, compatible,
 * instance, patches, and the homes' base folders. The database runs from source_home, or from
 * target_home in UPGRADE mode. Every entry is checked before the problems found stop the run.
 */
public final class UpgradeConfigMaker extends CLILink {
    private final Language lang = Language.getInstance();

    @Override
    public void process(SettingsGear gear) {
        UpgLogger logger = gear.getLogger();
        // On a resumed run ContextFinder has already given the gear the saved UpgradeConfigs, so
        // nothing is rebuilt and no database is contacted.
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIP", this.getClass().getName()));
            nextLink(gear);
            return;
        }
        List<UpgradeConfig> ucs = new ArrayList<>();
        StringBuilder problems = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> entry : gear.getEntries().entrySet()) {
            try {
                ucs.add(make(entry.getKey(), entry.getValue(), gear, logger));
            } catch (ConfigurationError e) {
                // Only ConfigurationError is collected, one message per line. Any other exception
                // leaves the loop at once.
                problems.append(e.getMessage()).append(Constants.NEW_LINE);
            }
        }
        if (problems.length() > 0) {
            logger.error(problems.toString());
            // trim drops the last newline.
            throw new ConfigurationError(problems.toString().trim());
        }
        gear.setUpgradeConfigs(ucs);
        nextLink(gear);
    }

    private UpgradeConfig make(String prefix, Map<String, String> values, SettingsGear gear, UpgLogger logger) {
        DeployMode mode = gear.getDeployMode();
        // In UPGRADE mode the database is reached through the target home, so the TNS and LDAP
        // folders also come from the target parameters.
        boolean upgrade = mode == DeployMode.UPGRADE;
        String sid = values.get(ConfigParameters.sid.getName());
        String sourceHome = values.get(ConfigParameters.sourceHome.getName());
        String targetHome = values.get(ConfigParameters.targetHome.getName());
        logger.info(lang.entxt("UCM_1", prefix, sid));

        UpgradeConfigDBValidator db = new UpgradeConfigDBValidator(upgrade ? targetHome : sourceHome, sid,
                values.get((upgrade ? ConfigParameters.targetTnsAdminDir : ConfigParameters.sourceTnsAdminDir).getName()),
                values.get((upgrade ? ConfigParameters.targetLdapAdminDir : ConfigParameters.sourceLdapAdminDir).getName()),
                gear, mode, logger, false);
        if (!db.getDBUp()) {
            throw new ConfigurationError(lang.txt("UCM_2", prefix, sid));
        }
        // Both home validators get the unique name, but only the source one gets the database
        // validator; the target one gets null.
        String dbName = db.getDbUniqueName();
        OracleHomeValidator.OHDetails source = new OracleHomeValidator(sourceHome, dbName, db, logger).runAllUtilities();
        OracleHomeValidator.OHDetails target = new OracleHomeValidator(targetHome, dbName, null, logger).runAllUtilities();
        String sourceVersion = source.getOraVersion();
        // A value the config gives wins. With no target version configured, the version read from
        // the target home is used.
        String targetVersion = given(values, ConfigParameters.targetVersion, target.getOraVersion());
        String targetBase = given(values, ConfigParameters.targetBase, target.getOraBase());
        // NOT_DEFINED here means the home could not tell its version or base, and the message
        // names the home parameter at fault.
        if (sourceVersion.equals(Constants.NOT_DEFINED)) {
            throw new ConfigurationError(lang.txt("UCM_3", prefix, ConfigParameters.sourceHome.getName(), sourceHome));
        }
        if (targetVersion.equals(Constants.NOT_DEFINED) || targetBase.equals(Constants.NOT_DEFINED)) {
            throw new ConfigurationError(lang.txt("UCM_3", prefix, ConfigParameters.targetHome.getName(), targetHome));
        }
        // These are written back into the entry's own map, which the gear's entries also hold, so
        // the UpgradeConfig and later readers see the derived values.
        values.put(ConfigParameters.targetVersion.getName(), targetVersion);
        values.put(ConfigParameters.targetBase.getName(), targetBase);

        // Null means the CDB setting could not be found.
        String isCDB = db.findCDBValue(sourceVersion);
        if (isCDB == null) {
            throw new ConfigurationError(lang.txt("UCM_4", prefix, sid));
        }
        // The last defined list in this order wins, so pdbs beats inclusion_list, which beats
        // exclusion_list. With none defined, pdbs is passed with its NOT_DEFINED value.
        ConfigParameter listType = ConfigParameters.pdbs;
        for (ConfigParameter p : new ConfigParameter[]{ConfigParameters.exclusion_list, ConfigParameters.inclusion_list,
                ConfigParameters.pdbs}) {
            if (!values.get(p.getName()).equals(Constants.NOT_DEFINED)) {
                listType = p;
            }
        }
        List<Container> containers = db.generateContainersList(values.get(listType.getName()), isCDB, false,
                sourceVersion, values.get(ConfigParameters.targetPdbName.getName()), listType);
        // Null means no container list could be made from the chosen parameter and its value.
        if (containers == null) {
            throw new ConfigurationError(lang.txt("UCM_5", prefix, listType.getName(), values.get(listType.getName())));
        }
        DbEdition edition = db.getDbEdition(sourceVersion);
        Multimap<String, PatchRecord> patches = db.findPatchInfo(containers, isCDB, sourceVersion, upgrade);
        // Null means the patch information could not be read.
        if (patches == null) {
            throw new ConfigurationError(lang.txt("UCM_6", prefix, sid));
        }
        UpgradeConfig uc = new UpgradeConfig(prefix, values, dbName, sourceVersion, targetVersion,
                source.getOraBase(), targetBase, source.getOraBaseHome(), target.getOraBaseHome(), target.getOraBaseConfig(),
                isCDB.equalsIgnoreCase(Constants.YES), containers, edition, db.findDBCompatible(),
                db.findInstanceName(), patches);
        logger.info(lang.entxt("UCM_7", uc));
        return uc;
    }

    /**
     * @return the value the config gives, or else the one derived from the home
     */
    private static String given(Map<String, String> values, ConfigParameter p, String derived) {
        // An entry's map holds NOT_DEFINED for a parameter the config left empty, and that is what
        // marks it as not given.
        String value = values.get(p.getName());
        return value.equals(Constants.NOT_DEFINED) ? derived : value;
    }
}
