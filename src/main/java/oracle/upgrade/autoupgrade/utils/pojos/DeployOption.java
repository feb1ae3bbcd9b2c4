/*
 * Lists the deployment modes, each fixed at creation with a flag that isRequiresUpgradeService
 * returns unchanged.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

public enum DeployOption {
    noncdb20(false),
    noncdb2pdb(true),
    sameverpdb(false),
    normal(true);

    private boolean requiresUpgradeService;

    DeployOption(boolean requiresUpgradeService) {
        this.requiresUpgradeService = requiresUpgradeService;
    }

    public boolean isRequiresUpgradeService() {
        return requiresUpgradeService;
    }
}
