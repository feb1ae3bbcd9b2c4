package oracle.upgrade.autoupgrade.drain;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.LinkedHashMap;

import oracle.upgrade.autoupgrade.utils.dbstate.DBState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Drain step that saves the state of the source database before it is shut down (for a CDB, the
 * PDBs that are open and their open mode) into the job's temp folder, where DBState.deserialize
 * reads it in the POSTUPGRADE stage.
 */
public class SaveDBState implements DrainStep {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    SaveDBState(UpgradeConfig uc, UpgLogger logger) {
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("DBSTATE_SAVE", uc.getDbName()));
        String file = uc.path(Directories.TEMP_DIR.name()) + File.separator + Parameters.DB_STATE.val();
        LinkedHashMap<String, String> openPdbs = new LinkedHashMap<>();
        try {
            if (uc.isCdb()) {
                ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
                // Each row is the PDB name and its open mode, such as "PDB1 READ WRITE". The seed is
                // opened by the database itself.
                for (String row : sql.quickSQL(null, "select name, open_mode from sys.v$pdbs;")) {
                    String[] cols = row.split("\\s+", 2);
                    if (cols.length == 2 && !cols[0].equalsIgnoreCase("PDB$SEED") && cols[1].startsWith("READ")) {
                        openPdbs.put(cols[0], cols[1].trim());
                    }
                }
            }
            try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(Paths.get(file)))) {
                out.writeObject(new DBState(uc.getDbName(), openPdbs));
            }
        } catch (SQLException | IOException e) {
            logger.error(lang.entxt("DBSTATE_SAVE_FAIL", file), e, lang.txt("DBSTATE_SAVE_FAIL", file));
            throw new AutoUpgException(Constants.ERROR1513 + "#" + e.getMessage());
        }
        logger.info(lang.entxt("DBSTATE_SAVED", file, String.join(", ", openPdbs.keySet())));
        logger.info(lang.entxt("END") + lang.entxt("DBSTATE_SAVE", uc.getDbName()));
        logger.info(lang.entxt("STOP"));
    }

    @Override
    public String getMessage() {
        return lang.txt("DBSTATE_SAVE_MSG");
    }
}
