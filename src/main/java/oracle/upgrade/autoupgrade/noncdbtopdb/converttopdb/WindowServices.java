/*
 * On Windows, runs a DeleteService work item for the source database and then the target database,
 * and does nothing on other platforms. Both items share one DispatcherHelper built from this
 * step's configuration, logger and stage.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.DeleteService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsWork;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class WindowServices extends AbstractNonCDBToPDB {
    public WindowServices(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    @Override
    public void action() throws AutoUpgException {
        // Returns before any logging or helper creation, so on non-Windows hosts the step has no
        // effect.
        if (!Constants.IS_WINDOWS) {
            return;
        }
        this.upgLogger.info(lang.entxt("EXECUTING_NONCDB_WINDOWSWORK"));
        // Built from the upgrade configuration, the logger and the current stage name.
        final DispatcherHelper dispatcherHelper = new DispatcherHelper
                .DispatcherHelperBuilder()
                .uc(this.upgcfg)
                .logger(this.upgLogger)
                .stage(getNonCDBToPDBProperties().getStage().name())
                .build();
        final List<WindowsWork> windowsWork;
        // Create the stops and deletes for the source and target database
        windowsWork = new ArrayList<>();
        windowsWork.add(new DeleteService(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE));
        windowsWork.add(new DeleteService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET));
        // Items run in list order, source before target; an exception from the source item leaves
        // the loop, so the target item does not run.
        for (WindowsWork work : windowsWork) {
            work.action();
        }
        this.upgLogger.info(lang.entxt("STOP"));
    }
}
