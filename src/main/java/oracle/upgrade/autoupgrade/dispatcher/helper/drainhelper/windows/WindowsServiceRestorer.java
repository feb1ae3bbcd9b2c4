/*
 * Undoes the service move by building one DispatcherHelper for the source database at the GRP
 * stage. That helper is handed to DispatcherHelperEngine, once to delete the target service and
 * once to start the source one. Neither method throws: each catches the AutoUpgException, logs it
 * and returns false, so the caller decides whether to go on. The class leaves the order of the two
 * calls to its caller.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Puts the Windows services back for a restore: the target home's service goes, the source
 * home's service starts.
 */
public class WindowsServiceRestorer {
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final DispatcherHelper dispatcherHelper;

    public WindowsServiceRestorer(UpgradeConfig uc, UpgLogger logger, int jobId) {
        this.logger = logger;
        // The helper is built once and shared by both methods; it points at the source database
        // and tags its work with the GRP stage and the given job id.
        this.dispatcherHelper = new DispatcherHelper.DispatcherHelperBuilder()
                .db(Database.useSource(logger, uc, Stage.GRP.name()))
                .uc(uc)
                .logger(logger)
                .job(jobId)
                .stage(Stage.GRP.name())
                .build();
    }

    /**
     * @return whether the target home's service was deleted
     */
    public boolean deleteTargetService() {
        try {
            DispatcherHelperEngine.deleteService(dispatcherHelper);
            return true;
        } catch (AutoUpgException e) {
            // The error is logged with its stack trace and not rethrown, so a failed delete
            // reaches the caller only as false.
            logger.error(lang.entxt("WINDOWS_COMMAND_ERROR", e.getMessage()), e);
            return false;
        }
    }

    /**
     * @return whether the source home's service was started
     */
    public boolean startSourceService() {
        try {
            DispatcherHelperEngine.startServiceSource(dispatcherHelper);
            return true;
        } catch (AutoUpgException e) {
            logger.error(lang.entxt("WINDOWS_COMMAND_ERROR", e.getMessage()), e);
            return false;
        }
    }
}
