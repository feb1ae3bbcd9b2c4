/*
 * A rule that applies only on Windows and only in DEPLOY and UPGRADE modes; in any other mode, and
 * on any other platform, it is never checked. isValidSetup looks for oradim in the bin folder of
 * target_home, logs where it looked, and on failure keeps a localized and an English message for
 * the broken-rule getters, which stay empty until a check fails.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.io.File;
import java.util.Optional;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * On Windows the database's service is moved to the target home with the target home's oradim,
 * which must be there when deploying or upgrading.
 */
public class WindowsServiceAvailability implements Validable {
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private String message = null;
    private String messageEN = null;

    private WindowsServiceAvailability(UpgLogger logger) {
        this.logger = logger;
    }

    public static WindowsServiceAvailability newInstance(UpgLogger logger) {
        return new WindowsServiceAvailability(logger);
    }

    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
        // With IS_WINDOWS false the rule never applies, whatever the mode.
        return Constants.IS_WINDOWS && (depMode == DeployMode.DEPLOY || depMode == DeployMode.UPGRADE);
    }

    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
        // The parts are joined with the platform's separator, so a target_home of C:\home gives
        // C:\home\bin\oradim followed by the WINDOWS_EXE suffix.
        File oradim = new File(String.join(Constants.FILE_SEP, uc.getTargetHome(), "bin", "oradim" + Constants.WINDOWS_EXE));
        logger.info(lang.entxt("WSA_M1", oradim, uc.getSID()));
        // isFile requires an existing regular file, so a folder of that name fails the check.
        if (oradim.isFile()) {
            return true;
        }
        message = lang.txt("WSA_M2", oradim, uc.getSID());
        messageEN = lang.entxt("WSA_M2", oradim, uc.getSID());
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
        return lang.txt("WSA_M3");
    }
}
