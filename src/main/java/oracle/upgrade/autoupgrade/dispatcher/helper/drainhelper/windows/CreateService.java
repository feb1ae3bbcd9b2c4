package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.io.File;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Creates the database's service in the selected home, started by hand; with -SPFILE when the
 * home has the database's spfile.
 */
public class CreateService extends WindowsWork {

    public CreateService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
    }

    @Override
    public void action() throws AutoUpgException {
        if (new File(home + Constants.pfileForTZUpgPath, "spfile" + uc.getSID() + ".ora").exists()) {
            oradim(Constants.ERROR3108, "-NEW", "-SID", uc.getSID(), "-STARTMODE", "manual", "-SPFILE");
        } else {
            oradim(Constants.ERROR3108, "-NEW", "-SID", uc.getSID(), "-STARTMODE", "manual");
        }
    }
}
