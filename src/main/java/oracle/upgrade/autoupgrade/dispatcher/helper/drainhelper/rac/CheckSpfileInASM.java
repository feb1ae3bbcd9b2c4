/*
 * Reads the spfile parameter through SQL in the selected home's environment and logs one of two
 * texts, depending on whether the value points into ASM; it changes nothing.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Tells in the log whether the cluster database's spfile is kept in ASM (a value starting with '+').
 */
public class CheckSpfileInASM extends RACWork {
    private final ExecuteSql sql;

    public CheckSpfileInASM(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        // ExecuteSql is built from the selected home's environment rather than from the job's
        // config.
        this.sql = ExecuteSql.execNoConfig(ExecutionEnv.getEnv(uc, selectDB), logger);
    }

    @Override
    public void action() throws AutoUpgException {
        String spfile;
        try {
            spfile = sql.simpleQuery("SELECT VALUE FROM SYS.V$PARAMETER WHERE NAME = 'spfile';");
        } catch (SQLException e) {
            // A failed query ends the action with ERROR3105, and nothing is logged about the
            // spfile.
            throw new AutoUpgException(Constants.ERROR3105 + "#" + e.getMessage());
        }
        // A null or empty value counts as not in ASM; only a value starting with + counts as in
        // ASM.
        boolean inAsm = spfile != null && spfile.startsWith("+");
        logger.info(lang.entxt(inAsm ? "RAC_SPFILE_IN_ASM" : "RAC_SPFILE_NOT_IN_ASM", uc.getDbName(), spfile));
    }
}
