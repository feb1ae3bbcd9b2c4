package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.io.File;
import java.sql.SQLException;

import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Writes the XML description of the non-CDB (DBMS_PDB.DESCRIBE) that the target CDB plugs it in
 * with. The non-CDB is opened read only for it.
 */
public class PerformDescribe extends AbstractNonCDBToPDB implements DrainStep {

    /**
     * Whether the non-CDB is shut down after the describe.
     */
    private final boolean shutDownAfter;

    public PerformDescribe(NonCDBToPDBProperties nonCDBToPDBProperties, boolean shutDownAfter) {
        super(nonCDBToPDBProperties);
        this.shutDownAfter = shutDownAfter;
    }

    @Override
    public void action() throws AutoUpgException {
        final String xmlDescFullPath = getNonCDBToPDBProperties().getXmlDescFullPath();
        updateMessageAndDetails(getMessage(), lang.txt("PERFORM_DESCRIBE", xmlDescFullPath));
        upgLogger.info(lang.entxt("PERFORM_DESCRIBE", xmlDescFullPath));
        shutDb();
        try {
            getExecuteSql(false).quickSQL(null, "startup open read only;");
            describe(getExecuteSql(false), xmlDescFullPath);
        } catch (SQLException e) {
            upgLogger.error(lang.entxt("DATABASE_ERROR", e.getErrorCode()), e);
            throw new AutoUpgException(Constants.ERROR3002 + "#" + e.getMessage());
        }
        if (shutDownAfter) {
            shutDb();
        }
        updateDetails(lang.txt("END_PERFORM_DESCRIBE"));
        upgLogger.info(lang.entxt("END_PERFORM_DESCRIBE"));
    }

    /**
     * Runs DBMS_PDB.DESCRIBE on the database of sql, into xmlDescFullPath (its folder is made
     * first).
     */
    static void describe(ExecuteSql sql, String xmlDescFullPath) throws SQLException {
        new File(xmlDescFullPath).getParentFile().mkdirs();
        sql.quickSQL(null, String.join(Constants.NEW_LINE,
                "BEGIN",
                "  DBMS_PDB.DESCRIBE(pdb_descr_file => '" + xmlDescFullPath + "');",
                "END;",
                "/"));
    }

    @Override
    public void executeStep() throws AutoUpgException {
        action();
    }

    @Override
    public String getMessage() {
        return lang.txt("PERFORM_DESCRIBE_MSG");
    }
}
