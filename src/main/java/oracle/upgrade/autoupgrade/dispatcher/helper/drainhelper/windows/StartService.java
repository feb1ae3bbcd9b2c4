/*
 * Starts the database's Windows service by running oradim -STARTUP -SID with the job's SID. The
 * home whose oradim runs is the one named by the SelectDB given to the constructor.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Starts the database's service from the selected home.
 */
public class StartService extends WindowsWork {

    public StartService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
    }

    @Override
    public void action() throws AutoUpgException {
        // ERROR3110 is the code a failed start is reported under.
        oradim(Constants.ERROR3110, "-STARTUP", "-SID", uc.getSID());
    }
}
