package oracle.upgrade.autoupgrade.drain;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * One step of the DRAIN stage.
 */
public interface DrainStep {

    void executeStep() throws AutoUpgException;

    /**
     * @return what the job's status tells while the step runs
     */
    String getMessage();
}
