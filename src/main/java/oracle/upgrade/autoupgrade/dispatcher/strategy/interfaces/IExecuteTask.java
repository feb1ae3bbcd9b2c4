package oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * A job's work in a mode, run by the dispatch.
 */
public interface IExecuteTask {

    void exec() throws AutoUpgException;
}
