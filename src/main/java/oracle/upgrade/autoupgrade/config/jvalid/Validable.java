/*
 * appliesTo picks the entries and modes a rule covers; isValidSetup checks one, and on failure the
 * broken-rule details hold its message, localized and in English.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Optional;

import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * A rule that JobRulesValidator checks on each config entry.
 */
public interface Validable {
    boolean appliesTo(UpgradeConfig uc, DeployMode depMode);

    boolean isValidSetup(UpgradeConfig uc, DeployMode depMode);

    Optional<String> getBrokenRuleDetails();

    Optional<String> getBrokenRuleDetailsEN();

    String validationSummary();
}
