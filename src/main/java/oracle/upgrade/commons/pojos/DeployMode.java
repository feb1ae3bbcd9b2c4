package oracle.upgrade.commons.pojos;

/**
 * The modes a run works in, as given with -mode.
 */
public enum DeployMode {
    ANALYZE, FIXUPS, DEPLOY, UPGRADE
}
