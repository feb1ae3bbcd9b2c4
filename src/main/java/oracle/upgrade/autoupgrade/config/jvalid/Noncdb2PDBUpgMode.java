package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Optional;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * In UPGRADE mode the database is already started in upgrade mode from target_home, so it cannot
 * also be turned into a PDB: an entry with target_cdb is refused in that mode.
 */
public class Noncdb2PDBUpgMode implements Validable {
    private final Language lang = Language.getInstance();
    private String message = null;
    private String messageEN = null;

    private Noncdb2PDBUpgMode() {
    }

    public static Noncdb2PDBUpgMode newInstance() {
        return new Noncdb2PDBUpgMode();
    }

    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
        return depMode == DeployMode.UPGRADE && !uc.getTargetCdb().equals("N/A");
    }

    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
        message = lang.txt("NCUM_M1", uc.getSID(), uc.getTargetCdb());
        messageEN = lang.entxt("NCUM_M1", uc.getSID(), uc.getTargetCdb());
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
        return lang.txt("NCUM_M2");
    }
}
