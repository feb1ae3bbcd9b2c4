/*
 * A rule that covers every entry whose target_cdb is set, in any mode. isValidSetup logs the
 * check, passes a database that is not a CDB, and for a CDB keeps a localized and an English
 * message for the two broken-rule getters. Until a check fails, both getters return an empty
 * Optional.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Optional;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Only a non-CDB can be turned into a PDB of target_cdb.
 */
public class NonCDBConversion implements Validable {
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private String message = null;
    private String messageEN = null;

    private NonCDBConversion(UpgLogger logger) {
        this.logger = logger;
    }

    public static NonCDBConversion newInstance(UpgLogger logger) {
        return new NonCDBConversion(logger);
    }

    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
        // N/A marks target_cdb as not set, and then the rule does not apply.
        return !uc.getTargetCdb().equals("N/A");
    }

    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
        logger.info(lang.entxt("NCC_M1", uc.getSID(), uc.isCdb(), uc.getTargetCdb()));
        // A non-CDB passes and leaves the messages as they were.
        if (!uc.isCdb()) {
            return true;
        }
        message = lang.txt("NCC_M2", uc.getSID(), uc.getTargetCdb());
        messageEN = lang.entxt("NCC_M2", uc.getSID(), uc.getTargetCdb());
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
        return lang.txt("NCC_M3");
    }
}
