package oracle.upgrade.commons.pojos;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.helpers.Utilities;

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
    private final String targetBaseHome;
    private final String targetBaseConfig;
    private final boolean cdb;
    private final List<Container> containers;
    private final DbEdition dbEdition;
    private final String compatible;
    private final String instanceName;
    private final Multimap<String, PatchRecord> patches;
    private int jobId = 0;

    /**
     * @param params the entry's values by parameter name, each as it applies to this entry
     */
    public UpgradeConfig(String prefix, Map<String, String> params, String dbName, String sourceVersion,
                         String targetVersion, String sourceBase, String targetBase, String targetBaseHome,
                         String targetBaseConfig, boolean cdb, List<Container> containers, DbEdition dbEdition,
                         String compatible, String instanceName, Multimap<String, PatchRecord> patches) {
        this.prefix = prefix;
        this.params = params;
        this.dbName = dbName;
        this.sourceVersion = sourceVersion;
        this.targetVersion = targetVersion;
        this.sourceBase = sourceBase;
        this.targetBase = targetBase;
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
     */
    public String getLogDir() {
        String logDir = param(ConfigParameters.logsDirectory);
        return (logDir.equals("N/A") ? AutoUpgMain.settings.getAutoUpgLogs() : logDir) + File.separator + getSID();
    }

    /**
     * Gives the entry its job, whose folders path() names.
     */
    public void setJobId(int jobId) {
        this.jobId = jobId;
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

    public boolean isRunTimeZoneUpg() {
        return param(ConfigParameters.timezoneUpg).equalsIgnoreCase("YES");
    }

    /**
     * @return normal without target_cdb; with it, sameverpdb when the versions are the same, else
     * noncdb2pdb
     */
    public DeployOption getDeployOption() {
        if (getTargetCdb().equals("N/A")) {
            return DeployOption.normal;
        }
        return Utilities.cmpVersions(sourceVersion, targetVersion) == 0 ? DeployOption.sameverpdb : DeployOption.noncdb2pdb;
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

    public String getTargetPdbName() {
        return param(ConfigParameters.targetPdbName);
    }

    public PdbConversionOption getTargetPdbCopyOption() {
        return PdbConversionOption.fromConfig(param(ConfigParameters.targetPdbCopyOption));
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
