package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiPredicate;

import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * <code>Check Plugin compatibility</code>.
 **/
public class CheckPluginCompatibility extends AbstractNonCDBToPDB implements DrainStep {

    private final String targetPdbName;
    /**
     * Field initializers run after the super constructor, so the properties are already available
     * here.
     */
    private final String xmlDescFullPath = getNonCDBToPDBProperties().getXmlDescFullPath();
    private final BiPredicate<PluginViolation, UpgradeConfig> compatibilityPredicate;

    /**
     * Default Predicate used to evaluate if some plugin violation can be ignored (excluded) or not.
     * <ul>
     *     <li>Ignore any plugin cause VERSION_MISMATCH </li>
     *     <li>Ignore any plugin cause SQLPATCH unless the source version compares higher than the target version</li>
     * </ul>
     */
    public static final BiPredicate<PluginViolation, UpgradeConfig> DEFAULT_PREDICATE =
            (violation, uc) -> !violation.hasCause(PluginViolation.PluginCause.VERSION_MISMATCH)
                    && (!violation.hasCause(PluginViolation.PluginCause.SQLPATCH) || Utilities.cmpVersions(uc.getSourceVersion(), uc.getTargetVersion()) > 0);

    /**
     * <code>CheckPluginCompatibility</code> constructor with dependencies to be injected.
     *
     * @param nonCDBToPDBProperties Local properties
     * @param compatibilityPredicate set which plugin violations to be ignored and which to report when performing the non-CDB
     *                               to PDB conversion analysis
     */
    public CheckPluginCompatibility(NonCDBToPDBProperties nonCDBToPDBProperties,  BiPredicate<PluginViolation, UpgradeConfig> compatibilityPredicate) {
        super(nonCDBToPDBProperties);
        this.targetPdbName = nonCDBToPDBProperties.getTargetPdbName();
        // A null predicate falls back to DEFAULT_PREDICATE.
        this.compatibilityPredicate = compatibilityPredicate != null ? compatibilityPredicate
                : DEFAULT_PREDICATE;
    }

    /**
     * <code>CheckPluginCompatibility</code> constructor with dependencies to be injected.
     *
     * @param nonCDBToPDBProperties Local properties
     */
    public CheckPluginCompatibility(NonCDBToPDBProperties nonCDBToPDBProperties) {
        this(nonCDBToPDBProperties, DEFAULT_PREDICATE);
    }

    /**
     * <code>Check Plug-In compatibility</code>.
     */
    @Override
    public void action() throws AutoUpgException {
        updateMessageAndDetails(getMessage(), lang.txt("CHECK_PLUG_IN_MSG"));
        upgLogger.info(lang.entxt("CHECK_PLUG_IN_MSG"));
        upgLogger.info(lang.entxt("CHECK_PLUG_IN", xmlDescFullPath));
        execCheckPlugIn();
        upgLogger.info(lang.entxt("CHECK_PLUG_IN_OK"));
        updateDetails(lang.txt("END_PLUG_IN_MSG"));
        upgLogger.info(lang.entxt("END_PLUG_IN_MSG"));
    }

    /**
     * <code>Check Plug-In Compatibility</code>. Queries the database for plug-in violations, logs them and fails if any must be reported.
     */
    private void execCheckPlugIn() throws AutoUpgException {
        try {

            List<PluginViolation> violations = getReportableViolations();
            // Fails only when at least one violation survives the predicate and the check returned
            // NO.
            if (violations.size() > 0) {
                StringBuilder sb = new StringBuilder(Constants.NEW_LINE);
                for (PluginViolation row : violations) {
                    sb.append(row.getReportableString()).append(Constants.NEW_LINE);
                }
                upgLogger.error(lang.entxt("CHECK_PLUG_IN_FAILURE", sb.toString()));
                throw new AutoUpgException(
                        Constants.ERROR3003 + "#" +
                                lang.txt(
                                        "CHECK_PLUG_IN_NOT_OK",
                                        upgcfg.getTargetCdb(),
                                        targetPdbName,
                                        sb.toString().trim()
                                )
                );
            }
        } catch (SQLException e) {
            upgLogger.error(lang.entxt("DATABASE_ERROR",
                    e.getErrorCode()), e);
            // Query failures use ERROR3000, kept distinct from ERROR3003, which means reportable
            // violations.
            throw new AutoUpgException(Constants.ERROR3000 + "#" +
                    e.getMessage());
        }
    }

    /**
     * Returns violations only when both conditions hold: the check printed exactly "NO" and at
     * least one violation is not ignorable. A "YES" result, or a "NO" with only ignorable
     * violations, returns an empty list.
     */
    List<PluginViolation> getReportableViolations() throws SQLException {
        // Query the DBMS_PDB.check_plug_compatibility procedure.
        String chkPlgStmt = getChkPlgStmt();
        // Runs against the target CDB, where the XML descriptor is checked and the
        // PDB_PLUG_IN_VIOLATIONS rows are recorded before they are read below.
        String chkPlugIn = getExecuteSql(true)
                .simpleQuery(chkPlgStmt);

        upgLogger.info(lang.entxt("CHECK_PLUGIN_COMPATIBILITY", chkPlugIn));

        // Gather more details on some plugin violations.
        List<PluginViolation> plugInViolations = getPDBPlugInViolations();

        // Get only the violations that we cannot (based on compatibilityPredicate) ignore
        List<PluginViolation> nonIgnorableInViolations = getNonIgnorableViolations(plugInViolations);

        // Report only when the compatibility check failed and some violations cannot be ignored
        if(nonIgnorableInViolations.size() > 0 && chkPlugIn.equals("NO"))
            return nonIgnorableInViolations;

        return Collections.emptyList();
    }

    /**
     * Keeps only the violations that the compatibility predicate does not allow to ignore.
     */
    private List<PluginViolation> getNonIgnorableViolations(List<PluginViolation> plugInViolations) {
        List<PluginViolation> nonIgnorableInViolations = new ArrayList<>();
        // skip the violations rejected by the compatibility predicate
        for (PluginViolation violation : plugInViolations) {
            String reportableString = violation.getReportableString();

            // A false result from the predicate means the violation is ignored. It is logged but
            // not returned.
            if (!compatibilityPredicate.test(violation, upgcfg)) {
                upgLogger.info(lang.entxt(
                        "NCP_M2",
                        reportableString
                ));
                continue;
            }
            upgLogger.info(lang.entxt(
                    "NCP_M3",
                    reportableString
            ));

            nonIgnorableInViolations.add(violation);
        }

        // Logs how many violations remain after filtering; zero is a valid outcome.
        upgLogger.info(lang.entxt(
                "NCP_M4",
                nonIgnorableInViolations.size()
        ));

        return nonIgnorableInViolations;
    }

    /**
     * Builds the PL/SQL block that calls DBMS_PDB.CHECK_PLUG_COMPATIBILITY and prints YES or NO.
     */
    private String getChkPlgStmt() {
        // SERVEROUTPUT is turned on so PUT_LINE output is returned, and feedback is turned off so
        // the printed YES or NO is the only line. The descriptor path and PDB name are placed
        // inside quoted literals as they are, and the trailing "/" executes the block.
        return String.join(Constants.NEW_LINE,
                "SET feedback off SERVEROUTPUT ON",
                "DECLARE",
                "  compatibleOK  boolean ;",
                "  compatibleStr VARCHAR2(3) ;",
                "BEGIN",
                "  compatibleOK  := DBMS_PDB.CHECK_PLUG_COMPATIBILITY(pdb_descr_file => '" + xmlDescFullPath + "', pdb_name => '" + targetPdbName + "');",
                "  compatibleStr := (CASE when compatibleOK then 'YES' else 'NO' end);",
                "",
                "  DBMS_OUTPUT.PUT_LINE(compatibleStr);",
                "END;",
                "/",
                ""
        );
    }

    @Override
    public void executeStep() throws AutoUpgException {
        // The drain framework runs the same logic as action().
        action();
    }

    @Override
    public String getMessage() {
        return lang.txt("CHECK_PLUG_IN_MSG_SHORT");
    }
}
