/*
 * Base of the srvctl actions. The constructor takes the logger and config from the
 * DispatcherHelper and picks the bin folder of the source or the target home. process runs a
 * command through ProcExecutor in that same home's environment. Subclasses build a srvctl command
 * line from homeBin, dbFlag and the database name and call process from action.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.proc.ProcExecutor;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * One piece of cluster work, done through srvctl of the selected home.
 */
public abstract class RACWork {
    protected final UpgLogger logger;
    protected final Language lang = Language.getInstance();
    protected final UpgradeConfig uc;
    /**
     * The selected home's bin folder, ending with a separator.
     */
    protected final String homeBin;
    /**
     * srvctl's database flag.
     */
    protected final String dbFlag = "-d";

    private final DispatcherHelper dispatcherHelper;
    private final ExecutionEnv.SelectDB selectDB;

    protected RACWork(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        this.dispatcherHelper = dispatcherHelper;
        this.selectDB = selectDB;
        this.logger = dispatcherHelper.getLogger();
        this.uc = dispatcherHelper.getUc();
        // Only SOURCE picks the source home; every other selection picks the target home.
        String home = selectDB == ExecutionEnv.SelectDB.SOURCE ? uc.getSourceHome() : uc.getTargetHome();
        this.homeBin = home + Constants.FILE_SEP + "bin" + Constants.FILE_SEP;
    }

    /**
     * Runs the command in the selected home's environment.
     *
     * @return what it printed
     */
    protected String process(List<String> cmds, String token, String error, Pattern ignore) throws AutoUpgException {
        // The helper and the selection are passed on, so the command runs in the same home whose
        // srvctl was picked. The token, error and ignore values reach ProcExecutor unchanged.
        return ProcExecutor.execProcess(cmds, token, error, ignore, dispatcherHelper, selectDB);
    }

    public abstract void action() throws AutoUpgException;
}
