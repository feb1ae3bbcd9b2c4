/*
 * Base for the oradim service actions. The constructor picks the source or target home from
 * SelectDB, and each subclass's action calls oradim with its own arguments and error code. oradim
 * builds the command as the home's bin/oradim followed by those arguments, logs it, and runs it
 * through ProcExecutor with the shared DispatcherHelper and SelectDB. It then logs what
 * ProcExecutor returns.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.proc.ProcExecutor;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * One action on the database's Windows service, done through oradim of the selected home.
 */
public abstract class WindowsWork {
    protected final UpgLogger logger;
    protected final Language lang = Language.getInstance();
    protected final UpgradeConfig uc;
    /**
     * The selected home.
     */
    protected final String home;

    private final DispatcherHelper dispatcherHelper;
    private final ExecutionEnv.SelectDB selectDB;

    protected WindowsWork(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        this.dispatcherHelper = dispatcherHelper;
        this.selectDB = selectDB;
        this.logger = dispatcherHelper.getLogger();
        this.uc = dispatcherHelper.getUc();
        // Any value other than SOURCE selects the target home.
        this.home = selectDB == ExecutionEnv.SelectDB.SOURCE ? uc.getSourceHome() : uc.getTargetHome();
    }

    /**
     * Runs oradim with the arguments; a failure throws the error code with what oradim printed.
     */
    protected void oradim(String error, String... args) throws AutoUpgException {
        List<String> commands = new ArrayList<>();
        // The executable path is the home, bin and oradim joined with Constants.FILE_SEP. The
        // arguments follow as separate list items.
        commands.add(home + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "oradim");
        commands.addAll(Arrays.asList(args));
        logger.info(lang.entxt("WINDOWS_COMMAND", commands));
        // The result is logged only once ProcExecutor returns. The error code is passed through so
        // a failure is reported under the subclass's code.
        logger.info(lang.entxt("WINDOWS_COMMAND",
                ProcExecutor.execProcess(commands, "", error, null, dispatcherHelper, selectDB)));
    }

    public abstract void action() throws AutoUpgException;
}
