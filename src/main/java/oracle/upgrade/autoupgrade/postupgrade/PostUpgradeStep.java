package oracle.upgrade.autoupgrade.postupgrade;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * One step of the POSTUPGRADE stage, which tells how it went.
 */
public interface PostUpgradeStep {

    void executeStep() throws AutoUpgException;

    /**
     * @return what the job's status tells while the step runs
     */
    String getMessage();

    /**
     * @return how the step went, in the user's language
     */
    String getDetails();

    /**
     * @return how the step went, in English
     */
    String getENDetails();
}
