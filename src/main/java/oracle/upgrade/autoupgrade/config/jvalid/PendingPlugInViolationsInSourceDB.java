package oracle.upgrade.autoupgrade.config.jvalid;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 *
 * Inspects the CDB$ROOT container (view SYS.PDB_PLUG_IN_VIOLATIONS) for
 * pending plug-in violations of type ERROR that will prevent an upgrade
 * from happening.
 *
 */
public class PendingPlugInViolationsInSourceDB implements Validable {

    /**
     * We need a handle to the current logger
     */
    private final UpgLogger logger;

    private final Language lang = Language.getInstance();

    /**
     * StringBuilder Result of the validation, if any
     */
    private final StringBuilder sb = new StringBuilder();
    /**
     * Both builders stay empty when no violations are found. Text is appended, never reset, so
     * every failing call adds another block.
     */
    private final StringBuilder sbEn = new StringBuilder();

    /**
     * Private constructor, instances are created with the newInstance method.
     *
     * Please note, this class does not have a connection to the DB, it will be
     * obtained via an ExecuteSql call
     *
     * @param logger
     */
    private PendingPlugInViolationsInSourceDB(UpgLogger logger) {
        this.logger = logger;
    }

    /**
     * Create a new instance of this class.
     *
     * @param logger the logger
     * @return a new instance of this class
     */
    public static PendingPlugInViolationsInSourceDB newInstance(UpgLogger logger) {
        return new PendingPlugInViolationsInSourceDB(logger);
    }

    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
        // Only applies to CDBs
        return uc.isCdb();
    }

    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
        logger.info(lang.entxt("PPIV_M1", uc.getSID()));
        // Because "|" is very common on the message we need to use a different
        // char as delimiter
        String delimiter = ":_:";
        // Each row comes back as "NAME:_:MESSAGE", for example "PDB1:_:some text". Joining with
        // V$PDBS limits rows to PDBs known to this CDB.
        StringBuilder qry = new StringBuilder();
        // Look for pending violations on ERROR considering the plug in violations
        // related only to PDBs listed in V$PDBS
        qry.append("SELECT ")
                .append("NVL(A.NAME,'N/A')||'")
                .append(delimiter)
                .append("'||NVL(A.MESSAGE,'N/A') ")
                .append("FROM SYS.PDB_PLUG_IN_VIOLATIONS A ")
                .append("JOIN V$PDBS B ON (A.NAME=B.NAME) ")
                .append("WHERE STATUS = 'PENDING' AND TYPE = 'ERROR'")
                .append(";");
        ExecuteSql sql;
        // Run from the target when upgrading, otherwise from the source
        if (depMode == DeployMode.UPGRADE) {
            sql = ExecuteSql.execFromTarget(logger, uc);
        } else {
            sql = ExecuteSql.execFromSource(logger, uc);
        }
        try {
            // Query the instance execute from root container
            List<String> rows = sql.quickSQL("CDB$ROOT", qry.toString(), false);

            // No pending ERROR violations means the CDB passes.
            if (rows.size() == 0) {
                logger.info(lang.entxt("PPIV_M3", uc.getSID()));
                return true; // Validation ok
            }

            StringBuilder details = new StringBuilder();
            logger.info(lang.entxt("PPIV_M2", rows.size(), uc.getSID()));
            for (String row : rows) {
                // ":_:" has no regex special characters, so split matches it literally. If a
                // message also contains ":_:", only the text before that second delimiter is kept.
                String[] parts = row.split(delimiter);
                String conName = parts[0];
                String message = parts[1];
                details.append(conName).append("|").append(message)
                        .append(Constants.NEW_LINE);
            }
            // Remove the last new line
            details.deleteCharAt(details.length() - 1);
            // rows is non-empty here, so details always had a trailing line break to trim. A
            // single one is added back after the block.
            sbEn.append(lang.entxt("PPIV_M4", uc.getSID())).append(Constants.NEW_LINE)
                    .append(details.toString()).append(Constants.NEW_LINE);
            sb.append(lang.txt("PPIV_M4", uc.getSID())).append(Constants.NEW_LINE)
                    .append(details.toString()).append(Constants.NEW_LINE);
            return false;
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            // A query failure aborts configuration instead of returning false.
            throw new ConfigurationError(e.getMessage());
        }

    }

    @Override
    public Optional<String> getBrokenRuleDetails() {
        // Returns an empty string rather than an empty Optional when the check passed.
        return Optional.of(sb.toString());
    }

    @Override
    public Optional<String> getBrokenRuleDetailsEN() {
        return Optional.of(sbEn.toString());
    }

    @Override
    public String validationSummary() {
        return lang.txt("PPIV_M5");
    }

}
