package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.util.Collections;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Runs the user's scripts of a config entry: before_action from the source home's environment
 * before the upgrade, after_action from the target home's after it.
 */
public final class ActionsExecutor {

    private ActionsExecutor() {
    }

    /**
     * @throws IllegalStateException when a critical script fails
     */
    public static void runBeforeAction(UpgradeConfig uc, UpgLogger logger) {
        run(uc.getBeforeAction(), ExecutionEnv.getEnv(uc, ExecutionEnv.SelectDB.SOURCE), logger);
    }

    /**
     * @throws IllegalStateException when a critical script fails
     */
    public static void runAfterAction(UpgradeConfig uc, UpgLogger logger) {
        run(uc.getAfterAction(), ExecutionEnv.getEnv(uc, ExecutionEnv.SelectDB.TARGET), logger);
    }

    /**
     * Runs a global action of the config (before or after all the jobs) in the program's own
     * environment.
     *
     * @throws IllegalStateException when a critical script fails
     */
    public static void runGlobalAction(UserAction action, UpgLogger logger) {
        run(action, null, logger);
    }

    private static void run(UserAction action, ExecutionEnv env, UpgLogger logger) {
        if (action.isUndefined()) {
            return;
        }
        ExecuteProcess.ProcessResult result = new ExecuteProcess(env, logger)
                .doCmds(Collections.singletonList(action.getScript()), null, null);
        if (!result.wasSuccessful()) {
            String msg = "The user action " + action + " ended with code " + result.getErrorCode();
            if (action.isCritical()) {
                throw new IllegalStateException(msg);
            }
            logger.warn(msg);
        }
    }
}
