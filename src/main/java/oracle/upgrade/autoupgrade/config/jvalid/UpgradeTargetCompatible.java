/*
 * A rule checked on every entry in every mode. isValidSetup compares the target and source
 * versions with Utilities.cmpVersions, logs the check, and on failure keeps a localized and an
 * English message for the broken-rule getters, which stay empty until a check fails.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Optional;

import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The target version must be newer than the source version; the same version is taken only when
 * the database is turned into a PDB of target_cdb, with no upgrade.
 */
public class UpgradeTargetCompatible implements Validable {
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private String message = null;
    private String messageEN = null;

    private UpgradeTargetCompatible(UpgLogger logger) {
        this.logger = logger;
    }

    public static UpgradeTargetCompatible newInstance(UpgLogger logger) {
        return new UpgradeTargetCompatible(logger);
    }

    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
        // The rule applies to every entry in every mode.
        return true;
    }

    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
        int cmp = Utilities.cmpVersions(uc.getTargetVersion(), uc.getSourceVersion());
        logger.info(lang.entxt("UTC_M1", uc.getSID(), uc.getSourceVersion(), uc.getTargetVersion()));
        // A positive cmp passes; a zero cmp passes only when target_cdb is set, and fails when it
        // is N/A; a negative cmp always fails.
        if (cmp > 0 || (cmp == 0 && !uc.getTargetCdb().equals("N/A"))) {
            return true;
        }
        message = lang.txt("UTC_M2", uc.getSID(), uc.getSourceVersion(), uc.getTargetVersion());
        messageEN = lang.entxt("UTC_M2", uc.getSID(), uc.getSourceVersion(), uc.getTargetVersion());
        return false;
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
        return lang.txt("UTC_M3");
    }
}
