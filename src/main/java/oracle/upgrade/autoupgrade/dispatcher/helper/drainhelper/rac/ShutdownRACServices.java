/*
 * Runs srvctl stop service -d with the database name from the selected home, and logs the command
 * line and then what it printed.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Stops the services of the cluster database through srvctl.
 */
public class ShutdownRACServices extends RACWork {

    public ShutdownRACServices(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
    }

    @Override
    public void action() throws AutoUpgException {
        List<String> commands = Arrays.asList(homeBin + "srvctl", "stop", "service", dbFlag, uc.getDbName());
        // The command is logged before it runs, so the log shows it even when process throws.
        logger.info(lang.entxt("RAC_COMMAND", commands));
        // A failed stop is reported as ERROR3104, with a null ignore pattern.
        logger.info(lang.entxt("RAC_COMMAND", process(commands, "", Constants.ERROR3104, null)));
    }
}
