/*
 * Stops the database's Windows service by running oradim -SHUTDOWN -SID with the job's SID. The
 * home whose oradim runs is the one named by the SelectDB given to the constructor.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Stops the database's service from the selected home.
 */
public class StopService extends WindowsWork {

    public StopService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
    }

    @Override
    public void action() throws AutoUpgException {
        // ERROR3111 is the code a failed stop is reported under.
        oradim(Constants.ERROR3111, "-SHUTDOWN", "-SID", uc.getSID());
    }
}
