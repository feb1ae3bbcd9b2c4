/*
 * Maps each Stage to the class that does its work and turns the result into either a text for the
 * job or an AutoUpgException. Stages that leave the switch through break return an empty string.
 * PRECHECKS and POSTCHECKS return the checks' own text, while fixups, POSTUPGRADE and NONCDBTOPDB
 * return a language text. IO, illegal state and interrupt failures from any stage become
 * ERROR1510.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.drain.AutoUpgDrainActions;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDB;
import oracle.upgrade.autoupgrade.postupgrade.PostActions;
import oracle.upgrade.autoupgrade.preupgrade.AutoUpgPreActions;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.Grp;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionsExecutor;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Runs one stage of a job through the stage's own class.
 */
public class ExecutionWrapper {
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int jobId;
    private final AutoUpgChecks checks;
    private final AutoUpgrade autoUpgrade;

    /**
     * The checks object serves four stages and autoUpgrade serves DBUPGRADE; the caller builds
     * both and passes them in.
     */
    public ExecutionWrapper(UpgradeConfig uc, UpgLogger logger, int jobId, AutoUpgChecks checks, AutoUpgrade autoUpgrade) {
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
        this.checks = checks;
        this.autoUpgrade = autoUpgrade;
    }

    /**
     * @return what the stage tells of its outcome, or nothing when it has no text of its own
     * @throws AutoUpgException when the stage failed
     */
    public String execute(Stage stage) throws AutoUpgException {
        try {
            switch (stage) {
                case GRP:
                    // For a CDB the restore point is created from CDB$ROOT; for a non-CDB no
                    // container is named.
                    new Grp(uc, logger, jobId, true).createGRP(uc.isCdb() ? "CDB$ROOT" : null);
                    break;
                case PREUPGRADE:
                    AutoUpgPreActions.newInstance(uc, logger, jobId).runPreActions();
                    break;
                case PRECHECKS:
                case POSTCHECKS:
                    return checks.runChecks(stage);
                case PREFIXUPS:
                case POSTFIXUPS:
                    // Any fixup that failed ends the stage with ERROR1508, and the message carries
                    // the map of failures.
                    Map<String, List<String>> failed = checks.runFixups(stage);
                    if (!failed.isEmpty()) {
                        throw new AutoUpgException(Constants.ERROR1508 + "#" + failed);
                    }
                    // a deploy does not drain a database whose checks of ERROR severity still fail
                    if (stage == Stage.PREFIXUPS && AutoUpgMain.settings.getDepMode() == DeployMode.DEPLOY) {
                        Map<String, List<String>> errors = checks.failingErrorChecks(Stage.PRECHECKS);
                        if (!errors.isEmpty()) {
                            throw new AutoUpgException(Constants.ERROR1517 + "#" + errors);
                        }
                    }
                    return Language.getInstance().txt("JOB_FIXUPS_DONE");
                case DRAIN:
                    new AutoUpgDrainActions(uc, logger, jobId).runDrainActions();
                    break;
                case DBUPGRADE:
                    autoUpgrade.upgrade();
                    break;
                case POSTUPGRADE:
                    // A non-zero return from the post actions fails the stage before the after
                    // action runs.
                    if (new PostActions(uc, logger, jobId).runPostActions() != 0) {
                        throw new AutoUpgException(Constants.ERROR1509);
                    }
                    ActionsExecutor.runAfterAction(uc, logger);
                    return Language.getInstance().txt("RETURN_SUCCESS");
                case NONCDBTOPDB:
                    new NonCDBToPDB(uc, logger, jobId).executeNonCDBToPDB();
                    return Language.getInstance().txt("NCDB_SUCCESS", uc.getTargetPdbName(), uc.getTargetCdb());
                default:
                    // An unknown stage throws IllegalArgumentException. It is not caught here and
                    // leaves as a runtime exception.
                    throw new IllegalArgumentException(stage.name());
            }
        } catch (java.io.IOException | IllegalStateException e) {
            throw new AutoUpgException(Constants.ERROR1510 + "#" + e.getMessage());
        } catch (InterruptedException e) {
            // The interrupt flag is set again, so the calling thread still sees the interrupt
            // after the wrap.
            Thread.currentThread().interrupt();
            throw new AutoUpgException(Constants.ERROR1510 + "#" + e.getMessage());
        }
        // Reached only by the stages that leave the switch through break, such as DRAIN and
        // DBUPGRADE.
        return "";
    }
}
