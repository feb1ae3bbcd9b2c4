/*
 * Opens the source Database for the DRAIN stage and returns early when it is already closed.
 * Otherwise it reads cluster_database from V$PARAMETER and stores the rac flag in the job context
 * as y or n. For a cluster database it then builds a DispatcherHelper and runs, in this order, the
 * spfile check, the RAC service shutdown and the stop, disable and start sequence. Last, it tells
 * the progress helper the shutdown begins and shuts the database down unless its status is CLOSED.
 */
package oracle.upgrade.autoupgrade.drain;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Drain step that shuts the source database down from the source home. A cluster database is
 * first stopped and disabled through srvctl and restarted on this node alone, and the job's
 * context records whether it is one.
 */
public class PosixWork extends BackBone implements DrainStep {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final DrainProgressHelper drainProgressHelper;

    PosixWork(UpgradeConfig uc, UpgLogger drainLogger, DrainProgressHelper drainProgressHelper) {
        setJobId(uc.getJobId());
        this.uc = uc;
        this.logger = drainLogger;
        this.drainProgressHelper = drainProgressHelper;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        Database db = Database.useSource(logger, uc, Stage.DRAIN.name());
        // A rerun after the shutdown finds the database closed; the context kept its rac value.
        if (db.getDbStatus() == DBStatus.CLOSED) {
            logger.info(lang.entxt("DRAIN_DB_CLOSED", uc.getDbName()));
            return;
        }

        String cluster = ExecuteSql.execFromSource(logger, uc)
                .simpleQueryNoError("SELECT VALUE FROM SYS.V$PARAMETER WHERE NAME = 'cluster_database';");
        // Only a value equal to TRUE, in any case, marks a cluster database; any other result,
        // including null, gives rac = false.
        boolean rac = "TRUE".equalsIgnoreCase(cluster);
        // The flag is stored under ContextValues.rac; on a rerun the early return above skips this
        // line, so the value from the earlier run stays.
        addJobContext(ContextValues.rac.name(), rac ? "y" : "n");

        if (rac) {
            logger.info(lang.entxt("DRAIN_RAC", uc.getDbName()));
            DispatcherHelper dispatcherHelper = new DispatcherHelper.DispatcherHelperBuilder()
                    .db(db)
                    .uc(uc)
                    .logger(logger)
                    .job(uc.getJobId())
                    .stage(Stage.DRAIN.name())
                    .build();
            // The spfile check comes first, so if it throws, none of the RAC services or instances
            // have been stopped yet.
            DispatcherHelperEngine.checkSpfileLocation(dispatcherHelper);
            DispatcherHelperEngine.shutdownRACServices(dispatcherHelper);
            DispatcherHelperEngine.shutdownDisableStartRAC(dispatcherHelper);
        }

        drainProgressHelper.updateProgress(0, lang.txt("DRAIN_SHUTDOWN", uc.getDbName()));
        logger.info(lang.entxt("DRAIN_SHUTDOWN", uc.getDbName()));
        // The status is checked again after the RAC steps, so shutDownDatabase is called only on a
        // database that is not CLOSED.
        if (db.getDbStatus() != DBStatus.CLOSED) {
            db.shutDownDatabase();
        }
    }

    @Override
    public String getMessage() {
        return lang.txt("DRAIN_SHUTDOWN_MSG");
    }
}
