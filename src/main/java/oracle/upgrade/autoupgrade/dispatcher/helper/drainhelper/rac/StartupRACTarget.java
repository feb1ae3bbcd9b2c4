/*
 * Runs srvctl start database -d with the database name through the selected home's srvctl, and
 * logs the command line and then its output.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Starts the cluster database through srvctl of the selected home.
 */
public class StartupRACTarget extends RACWork {

    public StartupRACTarget(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
    }

    @Override
    public void action() throws AutoUpgException {
        List<String> commands = Arrays.asList(homeBin + "srvctl", "start", "database", dbFlag, uc.getDbName());
        // The command is logged before it runs, so a failure still leaves it in the log.
        logger.info(lang.entxt("RAC_COMMAND", commands));
        // A failed start is reported as ERROR3106, with a null ignore pattern.
        logger.info(lang.entxt("RAC_COMMAND", process(commands, "", Constants.ERROR3106, null)));
    }
}
