/*
 * Checks every upgrade config entry in the built settings against a fixed list of validation
 * rules, on the first execution only. A rule is evaluated for an entry only when it applies to
 * that entry under the current deploy mode. Each broken rule adds a starred summary and optional
 * details to a localized report, and English details to a parallel report. After all entries have
 * been checked, any finding raises one ConfigurationError carrying the localized report. The
 * English report is logged alongside it.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.jvalid.GLoginValidator;
import oracle.upgrade.autoupgrade.config.jvalid.NonCDBConversion;
import oracle.upgrade.autoupgrade.config.jvalid.Noncdb2PDBUpgMode;
import oracle.upgrade.autoupgrade.config.jvalid.PendingPlugInViolationsInSourceDB;
import oracle.upgrade.autoupgrade.config.jvalid.TargetCDBAvailability;
import oracle.upgrade.autoupgrade.config.jvalid.UpgradeTargetCompatible;
import oracle.upgrade.autoupgrade.config.jvalid.Validable;
import oracle.upgrade.autoupgrade.config.jvalid.WindowsServiceAvailability;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public final class JobRulesValidator extends CLILink {

    @Override
    public void process(SettingsGear gear) {
        Settings settings = gear.getSettings();
        UpgLogger logger = gear.getLogger();
        StringBuilder reportFindings = new StringBuilder();
        StringBuilder reportFindingsEN = new StringBuilder();
        Language lang = Language.getInstance();
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIP", this.getClass().getName()));
            nextLink(gear);
            return;
        }
        // The rule objects are created once and reused for every entry; each entry is checked
        // against them in this list order, so report findings are grouped by entry, then by rule.
        List<Validable> validations = Arrays.asList(new Validable[]{
                PendingPlugInViolationsInSourceDB.newInstance(logger),
                Noncdb2PDBUpgMode.newInstance(),
                UpgradeTargetCompatible.newInstance(logger),
                NonCDBConversion.newInstance(logger),
                GLoginValidator.newInstance(logger),
                TargetCDBAvailability.newInstance(gear, logger),
                WindowsServiceAvailability.newInstance(logger)
        });

        // The static settings reference on AutoUpgMain is set before any rule is evaluated.
        AutoUpgMain.settings = settings;

        for (UpgradeConfig uc : settings.getUpgradeConfigEntries()) {
            for (Validable rule : validations) {
                if (!rule.appliesTo(uc, settings.getDepMode())) {
                    continue;
                }
                if (!rule.isValidSetup(uc, settings.getDepMode())) {
                    // Only the localized report gets the starred summary and separating newlines,
                    // so the English report can be empty when the rules that failed supply no
                    // English details.
                    reportFindings.append("*").append(rule.validationSummary())
                            .append(Constants.NEW_LINE);
                    rule.getBrokenRuleDetails().ifPresent(reportFindings::append);
                    rule.getBrokenRuleDetailsEN().ifPresent(reportFindingsEN::append);
                    reportFindings.append(Constants.NEW_LINE);
                }
            }
        }

        // The decision rests on the localized report alone; any broken rule adds at least the "*"
        // line to it, so a single failure is enough to abort.
        if (reportFindings.length() > 0) {
            logger.error(reportFindingsEN.toString(), reportFindings.toString());
            String message = Constants.NEW_LINE + lang.txt("JRV_M1") + Constants.NEW_LINE + Constants.NEW_LINE + reportFindings.toString();
            throw new ConfigurationError(message);
        }
    }
}
