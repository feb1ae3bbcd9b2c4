/*
 * Builds the ordered list of stage names for one deploy job, then hands it to a
 * DeployExecuteHelper together with an ExecutionWrapper. The list is fixed in the constructor from
 * the configured deploy option and the restoration flag. Restoration puts the GRP stage in front
 * of the common pre-upgrade to post-upgrade sequence, and any option other than normal appends
 * NONCDBTOPDB at the end. exec and killJob both forward to that same helper, so nothing else needs
 * to be set up before running or stopping the job.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DeployExecuteHelper;
import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class DeployDBS extends BackBone implements IExecuteTask {

    /**
     * Created once in the constructor with the finished stage queue, and used later by both exec
     * and killJob.
     */
    private final DeployExecuteHelper dpe;

    public DeployDBS(UpgradeConfig uc, int jobno, UpgLogger logger, AutoUpgChecks auto, AutoUpgrade autoUpgrade) {

        setJobId(jobno);
        
        Language lang = Language.getInstance();

        // Identical to noBackupFlow except for the leading GRP stage, and it is chosen only when
        // restoration is enabled.
        List<String> backupFlow = new ArrayList<>(Arrays.asList(
                Stage.GRP.name(),
                Stage.PREUPGRADE.name(),
                Stage.PRECHECKS.name(),
                Stage.PREFIXUPS.name(),
                Stage.DRAIN.name(),
                Stage.DBUPGRADE.name(),
                Stage.POSTCHECKS.name(),
                Stage.POSTFIXUPS.name(),
                Stage.POSTUPGRADE.name()));

        List<String> noBackupFlow = new ArrayList<>(Arrays.asList(
                Stage.PREUPGRADE.name(),
                Stage.PRECHECKS.name(),
                Stage.PREFIXUPS.name(),
                Stage.DRAIN.name(),
                Stage.DBUPGRADE.name(),
                Stage.POSTCHECKS.name(),
                Stage.POSTFIXUPS.name(),
                Stage.POSTUPGRADE.name()));

        // LinkedList keeps insertion order, so the helper receives the stages in the order they
        // are added below.
        Queue<String> queue = new LinkedList<>();

        // option that do not deploy any database
        DeployOption deployOption = uc.getDeployOption();
        // sameverpdb adds neither flow, so the next check leaves the queue holding only
        // NONCDBTOPDB. As a worked case, normal with restoration gives 9 stages, and noncdb20
        // without restoration gives 8 plus NONCDBTOPDB.
        if (deployOption != DeployOption.sameverpdb) {

            if (uc.isRestoration()){
                queue.addAll(backupFlow);
            } else {
                // DD_M1 is logged only for noncdb20, and only when restoration is off.
                if (deployOption == DeployOption.noncdb20)
                    logger.info(lang.entxt("DD_M1", uc.getSID()), lang.txt("DD_M1", uc.getSID()));
                // The edition only decides which message explains the missing backup stage; both
                // cases go on to queue the same noBackupFlow.
                if (uc.getDbEdition() == DbEdition.SE){
                    logger.info(lang.entxt("RJ_JOB_DB_IS_SE", uc.getSID()), lang.txt("RJ_JOB_DB_IS_SE", uc.getSID()));
                }else {
                    logger.info(lang.entxt("RJ_JOB_DB_NO_BACKUP", uc.getSID()), lang.txt("RJ_JOB_DB_NO_BACKUP", uc.getSID()));
                }
                queue.addAll(noBackupFlow);
            }
        }

        // Every option except normal, including sameverpdb and noncdb20, gets NONCDBTOPDB as the
        // last stage, after POSTUPGRADE.
        if (deployOption != DeployOption.normal){
            queue.add(Stage.NONCDBTOPDB.toString());
        }

        // This is the wrapper for all the subsystems such as upgrade, restore, reinstate
        ExecutionWrapper wrapper = new ExecutionWrapper(uc, logger, jobno, auto,autoUpgrade);

        // this helper is the one in charge of performing the drain, upgrade etc.
        dpe = new DeployExecuteHelper(uc, jobno, logger, queue, wrapper);
    }


    @Override
    public void exec() throws AutoUpgException {
        // Any AutoUpgException thrown by the helper passes straight to the caller.
        dpe.executeDeploy();
    }

    public void killJob() throws AutoUpgException {
        dpe.killStage();
    }
}
