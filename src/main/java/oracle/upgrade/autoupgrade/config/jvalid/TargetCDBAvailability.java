/*
 * Checks, for a run that names a target CDB, that the CDB is up, that it really is a container
 * database, that it does not already hold the requested PDB name, and that its settings suit the
 * chosen PDB copy option. isValidSetup builds one UpgradeConfigDBValidator for the target home and
 * CDB, runs the checks in that order and returns false at the first failure. Each failure stores a
 * localized and an English message in the two message fields, which the broken-rule methods hand
 * back.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Optional;

import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.UpgradeConfigDBValidator;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.PdbConversionOption;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class TargetCDBAvailability implements Validable {

    private final SettingsGear gear;
    private final UpgLogger logger;

    /**
     * Both stay null until a check fails, so a passing run leaves the broken-rule Optionals empty.
     */
    private String message = null;
    private String messageEN = null;

    private Language lang = Language.getInstance();

    /**
     * private constructor used by newInstance()
     *
     * @param gear
     * @param logger
     */
    private TargetCDBAvailability(SettingsGear gear, UpgLogger logger) {
        this.gear = gear;
        this.logger = logger;
    }

    /**
     * Builder
     *
     * @param gear
     * @param logger
     * @return a TargetCDBAvailability object
     */
    public static TargetCDBAvailability newInstance(SettingsGear gear, UpgLogger logger) {
        return new TargetCDBAvailability(gear, logger);
    }

    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {

        String sid = uc.getSID();
        String targetCdb = uc.getTargetCdb();
        String targetPdbName = uc.getTargetPdbName();
        String targetVersion = uc.getTargetVersion();
        PdbConversionOption targetPdbCopyOption = uc.getTargetPdbCopyOption();
        // A single validator serves every check below, so all queries go to the same target CDB.
        UpgradeConfigDBValidator dbValidatorTargetCDB =
                new UpgradeConfigDBValidator(uc.getTargetHome(),
                        targetCdb, uc.getTargetTnsAdminDir(),
                        uc.getTargetLdapAdminDir(), gear, depMode, logger, true);

        logger.debug("validating target CDB database is available for DB ["
                + sid + "]");
        // When the CDB is down, ANALYZE and FIXUPS pass at once and skip the remaining checks,
        // since those need a running CDB; every other mode fails with TCA_M1.
        if (dbValidatorTargetCDB.getDBUp() == false) {
            if ((depMode == DeployMode.ANALYZE) || (depMode == DeployMode.FIXUPS)) {
                return true;                        // target database may not be there
            } else {
                message = lang.txt("TCA_M1", targetCdb, sid);
                messageEN = lang.entxt("TCA_M1", targetCdb, sid);
                return false;
            }
        }

        logger.debug("validating target CDB database is a CDB for DB ["
                + sid + "]");
        String targetDBIsCDB = dbValidatorTargetCDB.findCDBValue(targetVersion);
        // A null answer is treated like "NO", so an unknown CDB status fails the check rather than
        // letting it through.
        if ((targetDBIsCDB == null) || (targetDBIsCDB.equals("NO"))) {
            message = lang.txt("TCA_M2", targetCdb, sid);
            messageEN = lang.entxt("TCA_M2", targetCdb, sid);
            return false;
        }

        logger.debug("validating that target_pdb_name does not exist in target_cdb for DB ["
                + sid + "]");
        // True means the name is already taken in the target CDB, so the PDB cannot be created
        // under it.
        if (dbValidatorTargetCDB.hasPdb(targetPdbName, targetVersion)) {
            message = lang.txt("TCA_M3", targetCdb, targetPdbName, sid);
            messageEN = lang.entxt("TCA_M3", targetCdb, targetPdbName, sid);
            return false;
        }

        logger.debug("validating that the target DB's system parameters "
                + "are usable with the specified options for DB [" + sid + "]");
        // The copy option decides which system parameters matter and checks them through the same
        // validator.
        if (targetPdbCopyOption.validateTargetCDB(dbValidatorTargetCDB,
                logger) == false) {
            message = lang.txt("TCA_M4", targetCdb, sid);
            messageEN = lang.entxt("TCA_M4", targetCdb, sid);
            return false;
        }

        return true;
    }

    /**
     * getTargetCdb must not be null here, because equals is called on it directly.
     */
    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
        // Only used when a target CDB is specified
        return !uc.getTargetCdb().equals("N/A");
    }

    @Override
    public Optional<String> getBrokenRuleDetails() {
        return Optional.ofNullable(message);
    }

    @Override
    public Optional<String> getBrokenRuleDetailsEN() {
        return Optional.ofNullable(messageEN);
    }

    @Override
    public String validationSummary() {
        return lang.txt("TCA_M6");
    }
}
