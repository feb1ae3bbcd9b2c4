/*
 * Declares every config-file parameter as a shared static ConfigParameter constant, built by
 * factory methods whose names give each parameter's scope (global, local, overridable or
 * non-inherited) and whether it is required. Local and optional overridable parameters also get a
 * default string from the factory call, while global, required overridable and non-inherited ones
 * do not. The private constructor means the class is only a holder for these constants and is
 * never instantiated.
 */
package oracle.upgrade.autoupgrade.config;

import static oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter.newOptionalGlobalParameter;
import static oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter.newOptionalLocalParameter;
import static oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter.newOptionalNonInheritedParameter;
import static oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter.newOptionalOverridableParameter;
import static oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter.newRequiredGlobalParameter;
import static oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter.newRequiredLocalParameter;
import static oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter.newRequiredOverridableParameter;

import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;

/**
 * Configuration parameters known to the config file, grouped by scope.
 */
public class ConfigParameters {

    /**
     * Blocks instantiation; all members are static constants.
     */
    private ConfigParameters() {
    }

    // global ones
    public static final ConfigParameter autoUpgLogDir         = newRequiredGlobalParameter("autoupg_log_dir");
    /**
     * Optional and global, with no default passed to the factory.
     */
    public static final ConfigParameter upgradeXML         = newOptionalGlobalParameter("upgradexml");


    // local ones
    // 1. required, can be defaulted
    public static final ConfigParameter sid              = newRequiredLocalParameter("sid", "N/A");
    /**
     * Like sid, defaults to the placeholder string "N/A".
     */
    public static final ConfigParameter sourceHome       = newRequiredLocalParameter("source_home", "N/A");
    /**
     * The only required local parameter with a concrete default, "localhost", rather than "N/A".
     */
    public static final ConfigParameter upgradeNode      = newRequiredLocalParameter("upgrade_node", "localhost");

    // 2. optional, can be defaulted
    public static final ConfigParameter logsDirectory = newOptionalLocalParameter("log_dir", "N/A");
    /**
     * Defaults to "NOW" rather than "N/A".
     */
    public static final ConfigParameter startTime = newOptionalLocalParameter("start_time", "NOW");
    /**
     * The parameters from here to target_pdb_copy_option share the "N/A" default, except run_utlrp
     * and timezone_upg.
     */
    public static final ConfigParameter pdbs = newOptionalLocalParameter("pdbs", "N/A");
    public static final ConfigParameter inclusion_list = newOptionalLocalParameter("inclusion_list", "N/A");
    public static final ConfigParameter exclusion_list = newOptionalLocalParameter("exclusion_list", "N/A");
    public static final ConfigParameter checkList = newOptionalLocalParameter("checklist", "N/A");
    public static final ConfigParameter sourceTnsAdminDir = newOptionalLocalParameter("source_tns_admin_dir", "N/A");
    public static final ConfigParameter targetTnsAdminDir = newOptionalLocalParameter("target_tns_admin_dir", "N/A");
    public static final ConfigParameter sourceLdapAdminDir = newOptionalLocalParameter("source_ldap_admin_dir", "N/A");
    public static final ConfigParameter targetLdapAdminDir = newOptionalLocalParameter("target_ldap_admin_dir", "N/A");
    /**
     * Defaults to "YES", as does timezone_upg on the next line.
     */
    public static final ConfigParameter runUtlrp = newOptionalLocalParameter("run_utlrp", "YES");
    public static final ConfigParameter timezoneUpg = newOptionalLocalParameter("timezone_upg", "YES");
    public static final ConfigParameter env = newOptionalLocalParameter("env", "N/A");
    public static final ConfigParameter targetCdb = newOptionalLocalParameter("target_cdb", "N/A");
    public static final ConfigParameter targetPdbName = newOptionalLocalParameter("target_pdb_name", "N/A");
    public static final ConfigParameter targetPdbCopyOption = newOptionalLocalParameter("target_pdb_copy_option", "N/A");

    // overrridables
    public static final ConfigParameter targetHome        = newRequiredOverridableParameter("target_home");
    /**
     * Passes an extra true flag that target_home does not; target_base does the same.
     */
    public static final ConfigParameter targetVersion     = newRequiredOverridableParameter("target_version", true);
    public static final ConfigParameter targetBase        = newRequiredOverridableParameter("target_base", true);

    /**
     * Optional overridable parameters carry defaults: "NO" here and for drop_grp_after_upgrade,
     * and "YES" for restoration.
     */
    public static final ConfigParameter removeUnderscoreParameters = newOptionalOverridableParameter("remove_underscore_parameters", "NO");
    public static final ConfigParameter restoration        = newOptionalOverridableParameter("restoration", "YES");
    public static final ConfigParameter dropGRPAfterUpgrade = newOptionalOverridableParameter("drop_grp_after_upgrade", "NO");

    // non inheritable
    public static final ConfigParameter delDuringUpg  = newOptionalNonInheritedParameter("del_during_upgrade_pfile");
    /**
     * The pfile add and delete parameters, for during and after the upgrade, are all built without
     * a default value.
     */
    public static final ConfigParameter addDuringUpg  = newOptionalNonInheritedParameter("add_during_upgrade_pfile");

    public static final ConfigParameter delAfterUpg = newOptionalNonInheritedParameter("del_after_upgrade_pfile");
    public static final ConfigParameter addAfterUpg = newOptionalNonInheritedParameter("add_after_upgrade_pfile");

    /**
     * before_action and after_action are non-inherited too and have no default.
     */
    public static final ConfigParameter beforeAction = newOptionalNonInheritedParameter("before_action");
    public static final ConfigParameter afterAction = newOptionalNonInheritedParameter("after_action");

}
