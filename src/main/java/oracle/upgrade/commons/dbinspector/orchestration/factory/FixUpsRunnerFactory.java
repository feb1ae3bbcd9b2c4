/*
 * The expected order of calls is: set the MutexMaker and FixUpsRunner, prepareMutexes,
 * getAllTheFixUpsThatWillRun, calculateThreadsToUse, setup, then executeFixUps. Each trigger built
 * here is bound to its container's mutex and to either the serial or the parallel latch, depending
 * on the kind of fixup the check reports. The factory holds no results itself; runtime errors are
 * read back from the runner after execution.
 */
package oracle.upgrade.commons.dbinspector.orchestration.factory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.FxRun;
import oracle.upgrade.commons.dbinspector.orchestration.exec.fixups.FixUpsRunner;
import oracle.upgrade.commons.dbinspector.orchestration.threads.sync.MutexMaker;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.ChecksSet;
import oracle.upgrade.commons.dbinspector.tools.FixUpTrigger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.WLatch;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Turns the checklist's entries to run (runfix YES, or a failed fixup replayed) into the
 * FixUpTriggers that FixUpsRunner runs, and hands them to it.
 */
public class FixUpsRunnerFactory {
    private final Map<String, UpgLogger> tmpLogs;
    private final UpgradeConfig uc;
    private final Map<PFileScope, File> pfiles = new EnumMap<>(PFileScope.class);
    private final SteadyData steadyData;
    private final JobProgress progress;
    private final UpgLogger logger;
    private final Multimap<String, FixupResult> fixupsQueue;
    private final WLatch latch;
    private final Stage stage;
    /**
     * Its own ChecksSet resolves checklist names to check classes and gives each class's position.
     */
    private final ChecksSet checksSet = new ChecksSet();
    /**
     * One latch is shared by all parallel-phase triggers and one by all serial-phase triggers;
     * prepareMutexes hands both to the runner.
     */
    private final WLatch parallelLatch = WLatch.newInstance();
    private final WLatch serialLatch = WLatch.newInstance();
    private MutexMaker mutexMaker = null;
    private FixUpsRunner fixUpsRunner = null;
    private int threads = 1;

    public FixUpsRunnerFactory(Map<String, UpgLogger> tmpLogs, UpgradeConfig uc, File beforeUpgPFile,
                               File duringUpgPFile, File afterUpgPFile, SteadyData steadyData, JobProgress progress,
                               UpgLogger logger, Multimap<String, FixupResult> fixupsQueue, String tempDir,
                               WLatch latch, Stage stage, String logsBase) {
        this.tmpLogs = tmpLogs;
        this.uc = uc;
        this.pfiles.put(PFileScope.BEFORE_UPGRADE, beforeUpgPFile);
        this.pfiles.put(PFileScope.DURING_UPGRADE, duringUpgPFile);
        this.pfiles.put(PFileScope.AFTER_UPGRADE, afterUpgPFile);
        this.steadyData = steadyData;
        this.progress = progress;
        this.logger = logger;
        this.fixupsQueue = fixupsQueue;
        this.latch = latch;
        this.stage = stage;
    }

    public void setMutexMaker(MutexMaker mutexMaker) {
        this.mutexMaker = mutexMaker;
    }

    public void setFixUpsRunner(FixUpsRunner fixUpsRunner) {
        this.fixUpsRunner = fixUpsRunner;
    }

    /**
     * Makes the containers' locks and hands the phases' latches to the runner.
     */
    public void prepareMutexes() {
        // A lock is made for each container that has a temp logger.
        mutexMaker.prepare(new ArrayList<>(tmpLogs.keySet()));
        fixUpsRunner.setParallelLatch(parallelLatch);
        fixUpsRunner.setSerialLatch(serialLatch);
    }

    /**
     * @param txnLog where each fixup that will run is written down
     */
    public List<FixUpTrigger> getAllTheFixUpsThatWillRun(Map<String, List<FxEntry>> fixUps, BufferedWriter txnLog)
            throws IOException {
        String oh = stage.isPost() ? uc.getTargetHome() : uc.getSourceHome();
        List<FixUpTrigger> triggers = new ArrayList<>();
        for (Map.Entry<String, List<FxEntry>> entry : fixUps.entrySet()) {
            String conName = entry.getKey();
            // A container without its own temp logger logs to the job's logger.
            UpgLogger conLogger = tmpLogs.getOrDefault(conName, logger);
            for (FxEntry fx : entry.getValue()) {
                Class<? extends Check> checkClass = checksSet.find(fx.getCheckName());
                // Entries whose check name is unknown, or whose runfix is set to anything but YES,
                // are passed over; a null runfix counts as one to run.
                if (checkClass == null || (fx.getRunFix() != null && fx.getRunFix() != FxRun.YES)) {
                    continue;
                }
                ExecuteSql sql = stage.isPost() ? ExecuteSql.execFromTarget(conLogger, uc)
                        : ExecuteSql.execFromSource(conLogger, uc);
                Check check = checksSet.newCheck(checkClass, new ChecksEngine(uc, conLogger, sql, steadyData, pfiles));
                Action probe;
                try {
                    // Called with false to learn whether a fixup exists and what kind it is; any
                    // failure aborts the whole build as an IOException naming the check.
                    probe = check.fixUpCode(oh, conName, false);
                } catch (Exception e) {
                    throw new IOException(fx.getCheckName() + ": " + e.getMessage(), e);
                }
                // A null action means the check has no fixup here, so nothing is queued or logged.
                if (probe == null) {
                    continue;
                }
                // Java fixups go to the serial phase; all other kinds run in parallel.
                boolean serial = probe.getKind() == Action.Kind.JAVA_FIX;
                // The check's position in checksSet is passed to the trigger, along with the
                // container's mutex, so fixups in one container share one lock.
                triggers.add(new FixUpTrigger(check, oh, conName, serial, checksSet.getChecks().indexOf(checkClass),
                        mutexMaker.mutexFor(conName), latch, serial ? serialLatch : parallelLatch, progress,
                        fixupsQueue, conLogger));
                // One line is written per queued fixup, giving the time, stage, container and
                // check name, before any fixup runs.
                txnLog.write(LocalDateTime.now() + " " + stage + " " + conName + " " + fx.getCheckName());
                txnLog.newLine();
            }
        }
        return triggers;
    }

    public void calculateThreadsToUse(int fixups) {
        // Uses at least one thread and at most twice the cores: with 4 cores, 50 fixups give 8
        // threads, and 0 fixups give 1.
        threads = Math.max(1, Math.min(fixups, 2 * Constants.CPU_CORES));
    }

    public void setup(List<FixUpTrigger> fixUps) {
        fixUpsRunner.setup(fixUps);
    }

    public void executeFixUps() throws InterruptedException {
        // Runs with 1 thread unless calculateThreadsToUse was called; the runner must be set
        // first.
        fixUpsRunner.execute(threads);
    }

    public void stopNow() {
        // Does nothing while no runner has been set.
        if (fixUpsRunner != null) {
            fixUpsRunner.stopNow();
        }
    }

    public Map<String, List<String>> getFixupsWithRuntimeErrors() {
        return fixUpsRunner.getFixupsWithRuntimeErrors();
    }
}
