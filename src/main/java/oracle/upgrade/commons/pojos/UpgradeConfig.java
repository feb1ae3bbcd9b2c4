package oracle.upgrade.commons.pojos;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * One database entry of the user config: the values given for it (or inherited and defaulted)
 * and what was found on its database and homes.
 */
public final class UpgradeConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String prefix;
    private final Map<String, String> params;
    private final String dbName;
    private final String sourceVersion;
    private final String targetVersion;
    private final String sourceBase;
    private final String targetBase;
    private final String sourceBaseHome;
    private final String targetBaseHome;
    private final String targetBaseConfig;
    private boolean cdb;
    private List<Container> containers;
    /**
     * The target CDB's SID, once the non-CDB is a PDB of it (setCDBAfterPdbCreation).
     */
    private String cdbSid = null;
    private final DbEdition dbEdition;
    private final String compatible;
    private final String instanceName;
    private final Multimap<String, PatchRecord> patches;
    private int jobId = 0;

    /**
     * @param params the entry's values by parameter name, each as it applies to this entry
     */
    public UpgradeConfig(String prefix, Map<String, String> params, String dbName, String sourceVersion,
                         String targetVersion, String sourceBase, String targetBase, String sourceBaseHome,
                         String targetBaseHome,
                         String targetBaseConfig, boolean cdb, List<Container> containers, DbEdition dbEdition,
                         String compatible, String instanceName, Multimap<String, PatchRecord> patches) {
        this.prefix = prefix;
        this.params = params;
        this.dbName = dbName;
        this.sourceVersion = sourceVersion;
        this.targetVersion = targetVersion;
        this.sourceBase = sourceBase;
        this.targetBase = targetBase;
        this.sourceBaseHome = sourceBaseHome;
        this.targetBaseHome = targetBaseHome;
        this.targetBaseConfig = targetBaseConfig;
        this.cdb = cdb;
        this.containers = containers;
        this.dbEdition = dbEdition;
        this.compatible = compatible;
        this.instanceName = instanceName;
        this.patches = patches;
    }

    private String param(ConfigParameter p) {
        return params.get(p.getName());
    }

    public String getSID() {
        return cdbSid == null ? param(ConfigParameters.sid) : cdbSid;
    }

    /**
     * @return the SID that the config gives, also once the entry is the target CDB's
     */
    public String getConfigSID() {
        return param(ConfigParameters.sid);
    }

    /**
     * @return the database's unique name
     */
    public String getDbName() {
        return dbName;
    }

    /**
     * @return the database's log folder: log_dir, or else the global autoupg_log_dir, and the SID
     * (the config's, also once the entry is the target CDB's)
     */
    public String getLogDir() {
        String logDir = param(ConfigParameters.logsDirectory);
        return (logDir.equals("N/A") ? AutoUpgMain.settings.getAutoUpgLogs() : logDir) + File.separator + getConfigSID();
    }

    /**
     * Gives the entry its job, whose folders path() names.
     */
    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public int getJobId() {
        return jobId;
    }

    /**
     * @return the name of the target's Windows service; none, as no config parameter names one
     */
    public Optional<String> getTargetService() {
        return Optional.empty();
    }

    /**
     * @param directory the name of a Directories member
     * @return the folder of the job: the log folder, the job id and the member's folder
     */
    public String path(String directory) {
        String folder = Directories.valueOf(directory).getFolder();
        return getLogDir() + File.separator + jobId + (folder.isEmpty() ? "" : File.separator + folder);
    }

    /**
     * @return the checklist file the user gave, or N/A
     */
    public String getCheckList() {
        return param(ConfigParameters.checkList);
    }

    public UserAction getBeforeAction() {
        return UserAction.fromConfig(params.get(ConfigParameters.beforeAction.getName()));
    }

    public UserAction getAfterAction() {
        return UserAction.fromConfig(params.get(ConfigParameters.afterAction.getName()));
    }

    public boolean isRunUtlrp() {
        return param(ConfigParameters.runUtlrp).equalsIgnoreCase("YES");
    }

    /**
     * @return start_time as the config gives it: NOW, or a time to wait for
     */
    public String getStartTime() {
        return param(ConfigParameters.startTime);
    }

    /**
     * @return the value of a pfile parameter of the entry (add_during_upgrade_pfile and the like), or
     * null when not given
     */
    public String getPfileParam(ConfigParameter p) {
        return params.get(p.getName());
    }

    public boolean isRunTimeZoneUpg() {
        return param(ConfigParameters.timezoneUpg).equalsIgnoreCase("YES");
    }

    public boolean isRestoration() {
        return param(ConfigParameters.restoration).equalsIgnoreCase("YES");
    }

    public boolean isDropGRPAfterUpgrade() {
        return param(ConfigParameters.dropGRPAfterUpgrade).equalsIgnoreCase("YES");
    }

    /**
     * @return normal without target_cdb; with it, sameverpdb when the versions are the same, else
     * noncdb20 when the target is 20 or later (no non-CDB there: the PDB is made before the
     * upgrade), else noncdb2pdb
     */
    public DeployOption getDeployOption() {
        if (getTargetCdb().equals("N/A")) {
            return DeployOption.normal;
        }
        return Utilities.cmpVersions(sourceVersion, targetVersion) == 0 ? DeployOption.sameverpdb
                : Utilities.cmpVersions(targetVersion, Version.V20) >= 0 ? DeployOption.noncdb20 : DeployOption.noncdb2pdb;
    }

    public String getSourceHome() {
        return param(ConfigParameters.sourceHome);
    }

    public String getTargetHome() {
        return param(ConfigParameters.targetHome);
    }

    public String getSourceVersion() {
        return sourceVersion;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public String getSourceTnsAdminDir() {
        return param(ConfigParameters.sourceTnsAdminDir);
    }

    public String getTargetTnsAdminDir() {
        return param(ConfigParameters.targetTnsAdminDir);
    }

    public String getSourceLdapAdminDir() {
        return param(ConfigParameters.sourceLdapAdminDir);
    }

    public String getTargetLdapAdminDir() {
        return param(ConfigParameters.targetLdapAdminDir);
    }

    /**
     * @return the source home's ORACLE_BASE_HOME (orabasehome)
     */
    public String getSourceOrabaseHome() {
        return sourceBaseHome;
    }

    /**
     * @return the target home's ORACLE_BASE_HOME (orabasehome)
     */
    public String getTargetOrabaseHome() {
        return targetBaseHome;
    }

    public boolean isCdb() {
        return cdb;
    }

    /**
     * @return the names of the containers the job works on
     */
    public List<String> getPdbNamesList() {
        List<String> names = new ArrayList<>();
        for (Container c : containers) {
            names.add(c.getName());
        }
        return names;
    }

    public String getTargetCdb() {
        return param(ConfigParameters.targetCdb);
    }

    /**
     * @return target_pdb_name, or else the database's name
     */
    public String getTargetPdbName() {
        String name = param(ConfigParameters.targetPdbName);
        return name.equals("N/A") ? dbName : name;
    }

    public PdbConversionOption getTargetPdbCopyOption() {
        return PdbConversionOption.fromConfig(param(ConfigParameters.targetPdbCopyOption));
    }

    /**
     * Once the non-CDB is a PDB of target_cdb, the entry is the target CDB's, with that PDB as its
     * only container.
     */
    public void setCDBAfterPdbCreation(UpgLogger logger) {
        cdbSid = getTargetCdb();
        cdb = true;
        containers = new ArrayList<>();
        containers.add(Container.newContainer("N/A", getTargetPdbName(), false, false, false, "N/A", false));
        logger.info("Entry " + prefix + " is now CDB " + cdbSid + " with the container " + getTargetPdbName());
    }

    public DbEdition getDbEdition() {
        return dbEdition;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(prefix).append(": dbName=").append(dbName)
                .append(" sourceVersion=").append(sourceVersion).append(" targetVersion=").append(targetVersion)
                .append(" cdb=").append(cdb).append(" containers=").append(containers)
                .append(" edition=").append(dbEdition).append(" compatible=").append(compatible)
                .append(" instance=").append(instanceName).append(" sourceBase=").append(sourceBase)
                .append(" targetBase=").append(targetBase).append(" targetBaseHome=").append(targetBaseHome)
                .append(" targetBaseConfig=").append(targetBaseConfig).append(" patches=").append(patches);
        params.forEach((p, v) -> sb.append(' ').append(p).append('=').append(v));
        return sb.toString();
    }
}
