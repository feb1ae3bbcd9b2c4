/*
 * Builds a queue of drain steps for one job and runs them in order, writing to a separate drain
 * log for each database. The constructor creates the drain logger, a source Database handle, the
 * dispatcher engine and the progress helper, and then fills the queue. For the noncdb20 option,
 * TextFileList is followed by plug-in compatibility checks, PDB creation and configuration, oratab
 * removal and WindowsWork. For every other option, TextFileList is followed by a state save, one
 * platform step, and the wallet and password file copies. runDrainActions polls the queue empty,
 * so one call consumes every step. The two Windows/service methods forward to the dispatcher
 * engine and log through the job logger.
 */
package oracle.upgrade.autoupgrade.drain;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CheckPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ConfigureNewPDBForUpgrade;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CreatePluggableDatabase;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.OratabEntryRemoval;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.PerformDescribe;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.QuickPluginCompatibility;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class AutoUpgDrainActions extends BackBone {
    private final Language lang      = Language.getInstance();
    private final UpgLogger logger;
    private final UpgLogger drainLogger;
    private final DispatcherHelperEngine dispatcherHelperEngine;
    private final DrainProgressHelper drainProgressHelper;

    /**
     * Filled only in the constructor and emptied by poll in runDrainActions.
     */
    private final Queue<DrainStep> drainQ       = new LinkedList<>();


    public AutoUpgDrainActions(UpgradeConfig uc, UpgLogger logger, int jobno) {
        setJobId(jobno);
        this.logger = logger;

        // Prepare drain logger
        String lName     = "drain_" + uc.getSID() + ".log";

        // The appender name is lowercased, so SID ORCL writes drain_orcl.log in the drain
        // directory. The logger shares the job logger's local and incident loggers and copies its
        // debug setting.
        drainLogger      = new UpgLoggerBuilder(uc.path(Directories.DRAIN_DIR.name()))
                .newAppender(lName.toLowerCase())
                .shareLocalLoggers(logger)
                .shareIncidentLoggers(logger)
                .debug(logger.isDebug())
                .create();

        drainLogger.info(lang.entxt("STARTING_DRAIN_LOGGER"));

        // Reads the current job's stage name, which depends on setJobId having already run at the
        // top of the constructor.
        Database db = Database.useSource(drainLogger, uc, getJob().getStageName());
        dispatcherHelperEngine = new DispatcherHelperEngine(uc, drainLogger, db, jobno);

        // Percentage helper
        drainProgressHelper = new DrainProgressHelper(uc, drainLogger);

        // Drain queue steps generation
        drainQ.add(new TextFileList(uc, drainLogger));

        // TextFileList is queued first on both paths; this check only decides which steps follow
        // it.
        if (uc.getDeployOption() != DeployOption.noncdb20) {

            drainQ.add(new SaveDBState(uc, drainLogger));

            // platform specific steps
            if (Constants.IS_WINDOWS) {
                // WindowsWork runs through the dispatcher engine, while PosixWork gets the
                // progress helper instead.
                drainQ.add(new WindowsWork(drainLogger, dispatcherHelperEngine));

            } else {
                drainQ.add(new PosixWork(uc, drainLogger, drainProgressHelper));
            }

            // Copy the wallet and the password file
            drainQ.add(new WalletCopy(uc, drainLogger));
            drainQ.add(new PasswordFileCopy(uc, drainLogger));
        } else {
            // There are some added steps not related with the drain itself for the non-cdb impl
            NonCDBToPDBProperties properties = new NonCDBToPDBProperties.NonCDBBuilder()
                    .job(jobno)
                    .logger(drainLogger)
                    .uc(uc)
                    .stage(Stage.DRAIN)
                    .build();
            // All these steps share one properties object tagged with Stage.DRAIN, and they run in
            // exactly the order listed.
            drainQ.addAll(Arrays.asList(new QuickPluginCompatibility(properties),
                                        new PerformDescribe(properties, true),
                                        new CheckPluginCompatibility(properties),
                                        new CreatePluggableDatabase(properties),
                                        new ConfigureNewPDBForUpgrade(properties),
                                        new OratabEntryRemoval(properties),
                                        new WindowsWork(drainLogger, dispatcherHelperEngine)));
        }
    }

    public void runDrainActions() throws AutoUpgException {

        try {

            drainLogger.info(lang.entxt("EXECUTING_DRAIN"));
            // Progress is set to 0 before the first step and to 1 only after every step has
            // returned. The success status is written only when no step threw.
            drainProgressHelper.updateProgress(0, "");
            DrainStep step;
            // Before each step runs, its message is passed to updateMessage, so the job status
            // names the step in progress.
            while ((step = drainQ.poll()) != null) {
                drainLogger.info(lang.entxt("EXECUTING_DRAIN_STEP", Utilities.getClassName(step.getClass())));
                updateMessage(step.getMessage());
                step.executeStep();
            }
            drainProgressHelper.updateProgress(1, "");
            drainProgressHelper.writeStatusSuccess();

        } finally {
            logger.info(lang.entxt("END"));
            drainLogger.stopStageLogger();
        }
    }

    public void windowsWorkReinstate() throws AutoUpgException {
        logger.info(lang.entxt("STARTING_WINDOWS_REINSTATE"));
        dispatcherHelperEngine.windowsWorkReinstate();
        logger.info(lang.entxt("FINISHING_WINDOWS_REINSTATE"));
    }

    public void deleteUpgService() throws AutoUpgException {
        dispatcherHelperEngine.deleteUpgService();
    }

}
