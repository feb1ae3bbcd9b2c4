/*
 * Prechecks whether a database being converted into a pluggable database would raise plug-in
 * violations against the configured target container, and reports them as an error. checkCode
 * picks a violation filter from the deployment option and builds conversion properties tied to the
 * job that getJobId finds. It hands both to QuickPluginCompatibility, whose reportable violations
 * become the result text. Normal deployments, an engine told to ignore an unavailable target
 * container, and one specific SQL error code all end in SUCCESS.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;
import java.util.function.BiPredicate;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CheckPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.QuickPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "jdoe", fixable = false, lastModified = "11/01/19")
public class target_cdb_compatibility extends Check {

    /**
     * Runs only in the AutoUpgrade scope before the upgrade, on sources from 12.1 with no upper
     * bound, and has no fixup, so a finding must be resolved by hand.
     */
    public target_cdb_compatibility(ChecksEngine engine) {
        super(engine);
        // Cannot run this check in PDB
        this.PDBCompatible = false;
        this.fixable = false;
        this.minIncVersion = Version.V121;
        this.maxExcVersion = Constants.NONE;
        this.introducedInRelease = Version.V122;
        this.stage = Stage.PRECHECKS;
        this.severity = Severity.ERROR;
        this.runScope = RunScope.AUTOUPGRADE;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        DeployOption deployOption = uc.getDeployOption();
        if (deployOption == DeployOption.normal) {
            return Action.newJavaResult("SUCCESS");
        }

        // The filter is chosen before the target-container test, so an unsupported deployment
        // option throws even where that test would have returned SUCCESS.
        BiPredicate<PluginViolation, UpgradeConfig> compatibilityPredicate;
        switch (deployOption) {
            case noncdb2pdb:
                // Violations caused by components are not reported here
                compatibilityPredicate = CheckPluginCompatibility.DEFAULT_PREDICATE
                        .and((violation, uc) -> !violation
                                .hasCause(PluginViolation.PluginCause.COMPONENT));
                break;
            case noncdb20:
                compatibilityPredicate = CheckPluginCompatibility.DEFAULT_PREDICATE;
                break;
            default:
                throw new IllegalArgumentException(deployOption.name());
        }

        if (engine.ignoreTargetCdbUnavailable()) {
            return Action.newJavaResult("SUCCESS");
        }

        // getJobId throws IllegalArgumentException when no job matches the SID, and that exception
        // leaves checkCode unchecked.
        NonCDBToPDBProperties properties = new NonCDBToPDBProperties.NonCDBBuilder()
                .job(getJobId())
                .logger(logger)
                .uc(uc)
                .stage(stage)
                .build();
        try {
            QuickPluginCompatibility quickPluginCompatibility =
                    new QuickPluginCompatibility(properties, compatibilityPredicate);
            List<PluginViolation> violations = quickPluginCompatibility.getReportableViolations();
            // Example: violations A and B give "\nA\nB\n#SID#CDB", with the SID and the target
            // container name after the two '#' signs.
            if (violations.size() > 0) {
                StringBuilder sb = new StringBuilder(Constants.NEW_LINE);
                for (PluginViolation violation : violations) {
                    sb.append(violation.getReportableString()).append(Constants.NEW_LINE);
                }

                return Action.newJavaResult(sb.toString() + "#" + uc.getSID() + "#" +
                        uc.getTargetCdb());
            }
        } catch (SQLException e) {
            // Only this one vendor error code becomes SUCCESS; every other SQLException is
            // rethrown to the caller.
            if (e.getErrorCode() == 65081) // This error code does not fail the check
                return Action.newJavaResult("SUCCESS");
            else
                throw e;
        }
        return Action.newJavaResult("SUCCESS");
    }

    /**
     * Finds the id of the job whose database name matches this SID.
     * @return the job id
     */
    private int getJobId() {
        // Returns the first job in the shared jobs table whose database name equals the SID
        // ignoring case, so 'ORCL' matches 'orcl'; if several match, the map's iteration order
        // decides.
        for (Job job : AutoUpgMain.jobsTable.values()) {
            if (job.getDbname().equalsIgnoreCase(uc.getSID())) {
                return job.getJobId();
            }
        }
        throw new IllegalArgumentException(uc.getSID());
    }
}
