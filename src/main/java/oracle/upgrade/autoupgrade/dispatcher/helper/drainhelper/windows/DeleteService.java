/*
 * Deletes the database's Windows service by running oradim -DELETE -SID with the job's SID. The
 * home whose oradim runs is the one named by the SelectDB passed to the constructor.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Deletes the database's service.
 */
public class DeleteService extends WindowsWork {

    public DeleteService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
    }

    @Override
    public void action() throws AutoUpgException {
        // ERROR3109 is the code a failed delete is reported under.
        oradim(Constants.ERROR3109, "-DELETE", "-SID", uc.getSID());
    }
}
