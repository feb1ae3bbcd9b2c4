/*
 * Runs a command list in the source or target database environment and returns its raw output. It
 * raises an AutoUpgException unless the run succeeded and the output contains the expected token.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.proc;

import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class ProcExecutor {


    public static String execProcess(List<String> runCommand,
                                    String token,
                                    String error,
                                    Pattern ignorePattern,
                                    DispatcherHelper dispatcherHelper,
                                    ExecutionEnv.SelectDB executionEnv) throws AutoUpgException {

        ExecuteProcess exProc = new ExecuteProcess(ExecutionEnv.getEnv(dispatcherHelper.getUc(),
                executionEnv),
                dispatcherHelper.getLogger());

        ExecuteProcess.ProcessResult pResult = exProc.doCmds(runCommand, null, null, false);
        String rawOutput = pResult.getRawOutput();
        // The output is lowercased before the search, so token must be lowercase to match. A
        // failed run and a missing token both count as failure.
        if (!pResult.wasSuccessful() || !rawOutput.toLowerCase().contains(token)) {
            final String excMessage = error + "#" + rawOutput;
            // The ignore pattern is searched in the combined error#output message; a match turns
            // the failure into a normal return of the output.
            if (ignorePattern == null || !ignorePattern.matcher(excMessage).find()) {
                throw new AutoUpgException(excMessage);
            }
        }
        return rawOutput;
    }
}
