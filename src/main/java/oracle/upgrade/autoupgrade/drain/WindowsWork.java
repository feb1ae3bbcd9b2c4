/*
 * Runs dispatcherHelperEngine.windowsWork, after an info log, when Constants.IS_WINDOWS is set,
 * and returns at once on any other platform. The engine instance comes in through the constructor.
 */
package oracle.upgrade.autoupgrade.drain;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Drain step that moves the database's Windows service over to the target home; elsewhere it
 * does nothing.
 */
public class WindowsWork implements DrainStep {
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final DispatcherHelperEngine dispatcherHelperEngine;

    WindowsWork(UpgLogger drainLogger, DispatcherHelperEngine dispatcherHelperEngine) {
        this.logger = drainLogger;
        this.dispatcherHelperEngine = dispatcherHelperEngine;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        if (Constants.IS_WINDOWS) {
            logger.info(lang.entxt("WINDOWS_WORK"));
            // An AutoUpgException from the engine is not caught here, so it fails the drain step.
            dispatcherHelperEngine.windowsWork();
        }
    }

    @Override
    public String getMessage() {
        return lang.txt("WINDOWS_WORK_MSG");
    }
}
