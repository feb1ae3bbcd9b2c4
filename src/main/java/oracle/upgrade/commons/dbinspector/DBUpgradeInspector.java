/*
 * Runs one stage of upgrade checks or fixups for the configured database and exposes the shared
 * state that callers poll while the stage runs. executeChecks and executeFixups each rebuild the
 * per-stage temporary loggers and create a runner factory wired to the same latch, result queues
 * and progress tracker. Each then picks PDB, CDB or non-CDB behaviour from the deploy option and
 * stage, and hands the work to the factory's executor. The latch counts pending jobs, and a
 * separate gossip latch opens once a run has been set up. stopNow sets a flag that makes later
 * runs return at once and passes the stop to any factory already created.
 */
package oracle.upgrade.commons.dbinspector;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.collect.SyncMultimapLinkedList;
import oracle.upgrade.commons.dbinspector.orchestration.exec.checks.ChecksExecutor;
import oracle.upgrade.commons.dbinspector.orchestration.exec.fixups.FixUpsRunner;
import oracle.upgrade.commons.dbinspector.orchestration.factory.ChecksRunnerFactory;
import oracle.upgrade.commons.dbinspector.orchestration.factory.FixUpsRunnerFactory;
import oracle.upgrade.commons.dbinspector.orchestration.threads.ChecksCalculator;
import oracle.upgrade.commons.dbinspector.orchestration.threads.sync.CDBMutex;
import oracle.upgrade.commons.dbinspector.orchestration.threads.sync.NonCDBMutex;
import oracle.upgrade.commons.dbinspector.orchestration.threads.sync.SinglePDBMutex;
import oracle.upgrade.commons.dbinspector.tools.CheckTrigger;
import oracle.upgrade.commons.dbinspector.tools.ChecksSet;
import oracle.upgrade.commons.dbinspector.tools.FixUpTrigger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.WLatch;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

public class DBUpgradeInspector implements Stoppable {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final File beforeUpgPFile;
    private final File duringUpgPFile;
    private final File afterUpgPFile;
    private final String tempDir;
    private final Map<String, UpgLogger> tmpLogs = new HashMap<>();
    private final ChecksSet checksSet;
    /**
     * Given to each ChecksRunnerFactory so check results collect here, and getChecksQueue returns
     * this same instance.
     */
    private final Multimap<String, ResultGear> checksQueue = SyncMultimapLinkedList.create();
    private final Multimap<String, FixupResult> fixupsQueue = SyncMultimapLinkedList.create();
    private final SteadyData steadyData;
    private final JobProgress progress;
    private final List<ResultGear> checksWithRuntimeErrors = new ArrayList<>();
    /**
     * Pending-job counter shared by the checks and fixups runners; executeChecks resets it to the
     * number of check triggers, and getLatch and getPendingTasks both return it.
     */
    private final WLatch latch = WLatch.newInstance();
    private final String failedChecksLogName;
    /**
     * Set from the latch count in executeChecks and also handed to the FixUpsRunner; getTotalJobs
     * reads it.
     */
    private final AtomicLong totalJobs = new AtomicLong(0);
    private String logsBase;
    /**
     * Starts at one, so canGossipStart is false until a run reaches allowGossipToStart; gossipInit
     * closes it again.
     */
    private WLatch gossipLatch = WLatch.newInstance(1);
    /**
     * Checked only on entry to executeChecks and executeFixups, so a run already past that check
     * is stopped through the factories instead.
     */
    private boolean stopNow = false;
    /**
     * Null until the first executeChecks call; stopNow skips it while it is null.
     */
    private ChecksRunnerFactory checksRunnerFactory = null;
    private FixUpsRunnerFactory fixUpsRunnerFactory = null;



    DBUpgradeInspector(final DBUIBuilder builder){
        this.checksSet = builder.getChecksSet();
        this.progress = builder.getJobProgress();
        this.uc = builder.getUc();
        this.logger = builder.getLogger();
        this.beforeUpgPFile = builder.getBeforeUpgPFile();
        this.duringUpgPFile = builder.getDuringUpgPFile();
        this.afterUpgPFile = builder.getAfterUpgPFile();
        this.tempDir = builder.getTempDir();
        this.logsBase = builder.getLogsBase();
        this.steadyData  = builder.getSteadyData();
        this.failedChecksLogName = builder.getFailedChecksLogName();
    }

    public final Map<String, List<CheckResult>> executeChecks(final Map<String, List<FxEntry>> checklist,
                                                              final Stage stage) throws InterruptedException{
        // Loggers left from an earlier run are cleared before the stop check, so even a stopped
        // call leaves none behind; the finally block clears the ones made here whatever the
        // outcome.
        Utilities.cleanUpTempLoggers(this.tmpLogs);
        if(stopNow) return new HashMap<>();
        try{
            this.tmpLogs.putAll(Utilities.createTmpLoggers(stage.name(), this.uc, logsBase, this.logger, stage));
            // Load and start all checks!
            this.checksRunnerFactory = new ChecksRunnerFactory(this.tmpLogs,
                    this.uc,
                    this.beforeUpgPFile,
                    this.duringUpgPFile,
                    this.afterUpgPFile,
                    this.steadyData,
                    this.tempDir,
                    progress,
                    latch,
                    checksQueue,
                    checksSet, stage, logger, checklist);
            final List<CheckTrigger> listOfChecks = new ArrayList<>();
            // A noncdb20 deployment in a post stage gets the PDB check set even though it is not
            // reported as a CDB; otherwise the CDB flag picks CDB or non-CDB checks. executeFixups
            // makes the same three-way choice for its mutex maker.
            if((this.uc.getDeployOption() == DeployOption.noncdb20) && stage.isPost()){
                listOfChecks.addAll(this.checksRunnerFactory.getPDBChecks());
            } else if(uc.isCdb()) {
                listOfChecks.addAll(this.checksRunnerFactory.getCDBChecks());
            } else {
                listOfChecks.addAll(this.checksRunnerFactory.getNonCDBChecks());
            }

            // The latch is sized to the full list before any check is handed to the executor;
            // totalJobs copies that size for later progress reads.
            latch.reset(listOfChecks.size());
            totalJobs.set(latch.getCount());
            // The gossip latch is opened only once this run's job count is in place.
            allowGossipToStart();
            // Progress receives per-container check counts rather than a single total.
            if (progress != null) progress.initChecks(getCheckNumber(listOfChecks));
            // The calculator gets the number of checks and is set before calculateThreadCount is
            // called on the next line.
            this.checksRunnerFactory.setThreadCalculator(new ChecksCalculator(listOfChecks.size(), this.uc, this.logger, this.steadyData));
            final int threadCount = this.checksRunnerFactory.calculateThreadCount();

            this.checksRunnerFactory.setExecutorFlow(new ChecksExecutor(
                    logger,
                    this.uc,
                    threadCount,
                    listOfChecks,
                    totalJobs,
                    latch,
                    checksWithRuntimeErrors, this.logsBase, this.failedChecksLogName));
            return this.checksRunnerFactory.executorFlow();
        }finally {
            Utilities.cleanUpTempLoggers(this.tmpLogs);
        }
    }

    public void executeFixups(final Map<String, List<FxEntry>> fixUps,
                              final Stage stage) throws IOException, InterruptedException{
        if(stopNow) return;
        // Clean loggers before continue.
        Utilities.cleanUpTempLoggers(this.tmpLogs);
        final String fxTxnPath = this.uc.path(Directories.TEMP_DIR.name()) + File.separator + Parameters.FX_TXN_LOG.val();
        // The fixup transaction log sits in the configured temp directory and is opened in append
        // mode, so each stage adds to the entries of earlier stages instead of replacing them.
        try(final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fxTxnPath,true)))) {
           this.tmpLogs.putAll(Utilities.createTmpLoggers(stage.name(), this.uc, logsBase, this.logger,stage));
           this.fixUpsRunnerFactory = new FixUpsRunnerFactory(this.tmpLogs,
                   this.uc,
                   this.beforeUpgPFile,
                   this.duringUpgPFile,
                   this.afterUpgPFile,
                   this.steadyData,
                   this.progress,
                   this.logger,
                   this.fixupsQueue,
                   this.tempDir,
                   this.latch,
                   stage,
                   this.logsBase);
            // Same choice as in executeChecks: a noncdb20 post stage uses the single-PDB mutex,
            // otherwise the CDB flag decides.
            if((this.uc.getDeployOption() == DeployOption.noncdb20) && stage.isPost()){
                this.fixUpsRunnerFactory.setMutexMaker(new SinglePDBMutex());
            }else if(this.uc.isCdb()){
                this.fixUpsRunnerFactory.setMutexMaker(new CDBMutex());
            } else {
                this.fixUpsRunnerFactory.setMutexMaker(new NonCDBMutex());
            }
            this.fixUpsRunnerFactory.setFixUpsRunner(new FixUpsRunner(this.uc,
                    this.progress,
                    this.latch,
                    this.totalJobs,
                    this.logger));
            // Mutexes are prepared before the fixup list is built with the open transaction-log
            // writer; the thread count then comes from that list's size, and setup receives the
            // same list before execution starts.
            this.fixUpsRunnerFactory.prepareMutexes();
            final List<FixUpTrigger> allFixUps = this.fixUpsRunnerFactory.getAllTheFixUpsThatWillRun(fixUps, bw);
            this.fixUpsRunnerFactory.calculateThreadsToUse(allFixUps.size());
            this.fixUpsRunnerFactory.setup(allFixUps);
            // Gossip opens after setup and before the fixups are executed.
            allowGossipToStart();
            this.fixUpsRunnerFactory.executeFixUps();
        } finally {
            Utilities.cleanUpTempLoggers(this.tmpLogs);
        }
    }

    /**
     * The executor state is logged only when SteadyData holds an executor for this SID; the stop
     * itself goes to whichever factories exist, since either stays null if its run never started.
     */
    @Override
    public void stopNow(){
        this.logger.info(this.lang.entxt("START"));
        this.stopNow = true;
        this.logger.info(this.lang.entxt("DBUI_STOP", this.uc.getSID(), this.getLatch().getCount()));
        if (SteadyData.getExecutor(uc.getSID()) != null) {
            final ExecutorService executor = SteadyData.getExecutor(uc.getSID());
            this.logger.info(this.lang.entxt("DBUI_DETAIL1", executor.isShutdown()));
            this.logger.info(this.lang.entxt("DBUI_DETAIL2", executor.isTerminated()));
        }
        if (this.checksRunnerFactory != null){
            this.checksRunnerFactory.stopNow();
        }

        if (this.fixUpsRunnerFactory != null){
            this.fixUpsRunnerFactory.stopNow();
        }
        this.logger.info(this.lang.entxt("END"));
    }

    public SteadyData getSteadyData() {
        return steadyData;
    }

    public WLatch getLatch() {
        return latch;
    }

    public long getTotalJobs(){
        return this.totalJobs.get();
    }

    public String getLogsBase() {
        return logsBase;
    }

    public List<ResultGear> getChecksWithRuntimeErrors() {
        return checksWithRuntimeErrors;
    }

    /**
     * Delegates to the factory created by executeFixups, so it needs an executeFixups call first.
     */
    public Map<String, List<String>> getFixupsWithRuntimeErrors(){
        return this.fixUpsRunnerFactory.getFixupsWithRuntimeErrors();
    }

    public Multimap<String, ResultGear> getChecksQueue() {
        return checksQueue;
    }

    public Multimap<String, FixupResult> getFixupsQueue() {
        return fixupsQueue;
    }

    /**
     * The directory is created only when the path does not exist; Files.createDirectory makes just
     * the last element, so a missing parent ends in an IOException rethrown as
     * IllegalStateException carrying only its message.
     */
    public void setLogsBase(String logsBase) {
        if (! Files.exists(Paths.get(logsBase))) {
            try {
                this.logsBase = logsBase;
                Files.createDirectory(Paths.get(logsBase));
            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage());
            }
        } else {
            this.logsBase = logsBase;
        }
    }

    /**
     * Rearms the gossip latch to one, so canGossipStart returns false until the next run reaches
     * its set-up point.
     */
    public final void gossipInit(){
        this.gossipLatch.reset(1);
    }

    public final boolean canGossipStart(){
        return this.gossipLatch.getCount() == 0;
    }

    private void allowGossipToStart(){
        this.gossipLatch.countDown();
    }

    /**
     * Counts triggers per container name; for example, triggers for A, A and B give {A=2, B=1},
     * which is the tally passed to progress.initChecks.
     */
    private Map<String, Integer> getCheckNumber(final List<CheckTrigger> checkTriggerList){
        final Map<String, Integer> ret = new HashMap<>();
        for(final CheckTrigger check: checkTriggerList){
            final String conName = check.getConName();
            if(ret.containsKey(conName)){
                final int value = ret.get(conName) + 1;
                ret.put(conName, value);
            } else {
                ret.put(conName, 1); // First check
            }
        }
        return ret;
    }

    /**
     * Returns the same latch as getLatch.
     */
    public WLatch getPendingTasks() {
        return this.latch;
    }
}
