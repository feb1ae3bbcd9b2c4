package oracle.upgrade.autoupgrade.utils.dbstate;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.postupgrade.PostActions;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The state of the source database that the DRAIN stage saved (for a CDB, the PDBs that were open
 * and their open mode), brought back on the upgraded database as a post upgrade step.
 */
public class DBState implements PostUpgradeStep, Serializable {
    private static final long serialVersionUID = 1L;
    private static final Language lang = Language.getInstance();

    private final String dbName;
    /**
     * Open mode (READ WRITE or READ ONLY) of each PDB that was open, by PDB name; empty for a
     * non-CDB.
     */
    private final LinkedHashMap<String, String> openPdbs;
    /**
     * Set by deserialize; null for the empty state.
     */
    private transient UpgradeConfig uc;
    private transient UpgLogger logger;
    private PostActions.PostStatus status = PostActions.PostStatus.PENDING;
    private transient Exception exception;

    /**
     * An empty state: it restores nothing and reports success.
     */
    public DBState() {
        this("", new LinkedHashMap<>());
    }

    /**
     * @param openPdbs open mode of each PDB that was open, by PDB name
     */
    public DBState(String dbName, LinkedHashMap<String, String> openPdbs) {
        this.dbName = dbName;
        this.openPdbs = openPdbs;
    }

    /**
     * @return the state that SaveDBState saved in the job's temp folder
     * @throws AutoUpgException when no saved state can be read
     */
    public static DBState deserialize(UpgLogger logger, UpgradeConfig uc) throws AutoUpgException {
        String file = uc.path(Directories.TEMP_DIR.name()) + File.separator + Parameters.DB_STATE.val();
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(Paths.get(file)))) {
            DBState state = (DBState) in.readObject();
            state.uc = uc;
            state.logger = logger;
            return state;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            logger.warn(lang.entxt("DBSTATE_NOT_READ", file, e.toString()), lang.txt("DBSTATE_NOT_READ", file,
                    e.toString()));
            throw new AutoUpgException(Constants.ERROR1516 + "#" + file + ": " + e);
        }
    }

    @Override
    public void executeStep() throws AutoUpgException {
        if (uc == null) {
            status = PostActions.PostStatus.SUCCESS;
            return;
        }
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("DBSTATE_RESTORE", dbName));
        ExecuteSql sql = ExecuteSql.execFromTarget(logger, uc);
        for (Map.Entry<String, String> pdb : openPdbs.entrySet()) {
            logger.info(lang.entxt("DBSTATE_OPEN_PDB", pdb.getKey(), pdb.getValue()),
                    lang.txt("DBSTATE_OPEN_PDB", pdb.getKey(), pdb.getValue()));
            try {
                sql.quickSQL(null, "alter pluggable database " + pdb.getKey() + " open"
                        + (pdb.getValue().equals("READ ONLY") ? " read only" : "") + ";");
            } catch (SQLException e) {
                // ORA-65019: the PDB is open already, as the state wants it.
                if (e.getErrorCode() != 65019) {
                    status = PostActions.PostStatus.FAILURE;
                    exception = e;
                    logger.error(lang.entxt("DBSTATE_RESTORE_FAIL", dbName), e, lang.txt("DBSTATE_RESTORE_FAIL", dbName));
                    throw new AutoUpgException(Constants.ERROR1514 + "#" + e.getMessage());
                }
            }
        }
        status = PostActions.PostStatus.SUCCESS;
        logger.info(lang.entxt("END") + lang.entxt("DBSTATE_RESTORE", dbName));
        logger.info(lang.entxt("STOP"));
    }

    @Override
    public String getMessage() {
        return lang.txt("DBSTATE_MSG");
    }

    @Override
    public String getDetails() {
        if (uc == null) {
            return lang.txt("DBSTATE_NO_STATE");
        }
        final String exceptionDetails = status == PostActions.PostStatus.FAILURE ? exception.toString() : lang.txt("NONE");
        return lang.txt("DBSTATE_DETAILS", dbName, String.join(", ", openPdbs.keySet()), lang.txt(status.name()),
                exceptionDetails);
    }

    @Override
    public String getENDetails() {
        if (uc == null) {
            return lang.entxt("DBSTATE_NO_STATE");
        }
        final String exceptionDetails = status == PostActions.PostStatus.FAILURE ? exception.toString() : lang.entxt("NONE");
        return lang.entxt("DBSTATE_DETAILS", dbName, String.join(", ", openPdbs.keySet()), lang.entxt(status.name()),
                exceptionDetails);
    }
}
