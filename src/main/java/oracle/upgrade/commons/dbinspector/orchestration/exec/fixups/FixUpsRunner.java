/*
 * Runs a set of fixup triggers for one SID in three phases and records which ones hit runtime
 * errors. setup splits the fixups into parallel level 0, parallel level 1 and a weight-ordered
 * serial list, fills progress counts, logs the plan and resets the main latch and job counter to
 * the fixup count. execute runs level 0 to completion, then level 1, then the serial list on one
 * thread, and finally gathers runtime errors per container. The latches from setParallelLatch and
 * setSerialLatch must be set before execute, and stopNow halts the running phase and skips later
 * ones.
 */
package oracle.upgrade.commons.dbinspector.orchestration.exec.fixups;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import oracle.upgrade.commons.dbinspector.tools.FixUpTrigger;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.WLatch;
import oracle.upgrade.commons.processes.Stoppable;

public class FixUpsRunner implements Stoppable {

    private final UpgLogger logger;
    private final JobProgress progress;
    private final WLatch latch;
    private final AtomicLong totalJobs;
    private final UpgradeConfig uc;
    /**
     * Volatile so a stop set from another thread is seen by the thread running execute between
     * phases.
     */
    protected volatile boolean stopNow = false;
    /**
     * Holds only the pool of the current phase; each phase replaces it, so stopNow shuts down
     * whichever phase is running.
     */
    protected ExecutorService executor = null;
    private final List<FixUpTrigger> parallelFixUpsLevel0 = new ArrayList<>();
    private final List<FixUpTrigger> parallelFixUpsLevel1 = new ArrayList<>();
    private final List<FixUpTrigger> serialFixUps = new ArrayList<>();
    private final Language lang = Language.getInstance();
    /**
     * Container name mapped to names of fixups that reported a runtime error; rebuilt by each
     * evaluation and handed out live by getFixupsWithRuntimeErrors.
     */
    private final Map<String, List<String>> fixupsWithRuntimeErrors = new ConcurrentHashMap<>();
    /**
     * Both latches stay null until their setters run; execute resets the parallel one and the
     * serial phase resets and awaits the serial one, so a missing latch throws a
     * NullPointerException.
     */
    private WLatch pFxLatch = null;
    private WLatch sFxLatch = null;

    public FixUpsRunner(
            final UpgradeConfig pUC,
            final JobProgress pProgress,
            final WLatch pLatch,
            final AtomicLong pTotalJobs,
            final UpgLogger pLogger) {
        this.logger = pLogger;
        this.progress = pProgress;
        this.latch = pLatch;
        this.totalJobs = pTotalJobs;
        this.uc = pUC;
    }

    public void setup(final List<FixUpTrigger> fixUpsToRun) {
        // Level 0 takes non-serial fixups that either do not need root first or run in CDB$ROOT;
        // level 1 takes root-first fixups for other containers. A root-first fixup for CDB$ROOT
        // and PDB1 puts the root copy in level 0 and the PDB1 copy in level 1, so the root one
        // finishes first.
        parallelFixUpsLevel0.addAll(
                fixUpsToRun.stream()
                        .filter(fx -> !fx.isSerialFixUp()
                                && (fx.getConName().equals("CDB$ROOT") && fx.isRootFirst() || !fx.isRootFirst()))
                        .collect(Collectors.toList()));
        parallelFixUpsLevel1.addAll(
                fixUpsToRun.stream()
                        .filter(fx -> !fx.isSerialFixUp() && fx.isRootFirst() && !fx.getConName().equals("CDB$ROOT"))
                        .collect(Collectors.toList()));

        // Serial fixups run lowest weight first; the stream sort is stable, so equal weights keep
        // input order.
        serialFixUps.addAll(
                fixUpsToRun.stream()
                        .filter(FixUpTrigger::isSerialFixUp)
                        .sorted(Comparator.comparingInt(FixUpTrigger::getWeight))
                        .collect(Collectors.toList()));
        // The three filters split the input so each fixup lands in exactly one list; the assert is
        // checked only when assertions are enabled.
        assert parallelFixUpsLevel0.size()
                + parallelFixUpsLevel1.size()
                + serialFixUps.size() == fixUpsToRun.size();

        // Progress counts cover every fixup that runs: level 0, level 1 and serial.
        if (progress != null) {
            Map<String, Integer> fixupNumbers = new HashMap<>();
            addFixupCounts(fixupNumbers, parallelFixUpsLevel0);
            addFixupCounts(fixupNumbers, parallelFixUpsLevel1);
            addFixupCounts(fixupNumbers, serialFixUps);
            progress.initFixups(fixupNumbers);
        }

        StringBuilder sb = new StringBuilder(System.lineSeparator());
        if (parallelFixUpsLevel0.size() > 0) {
            sb.append("[PARALLEL LEVEL 0]").append(System.lineSeparator());
            for (FixUpTrigger ft : parallelFixUpsLevel0) {
                sb.append(ft.toString()).append(System.lineSeparator());
            }
        }
        if (parallelFixUpsLevel1.size() > 0) {
            sb.append("[PARALLEL LEVEL 1]").append(System.lineSeparator());
            for (FixUpTrigger ft : parallelFixUpsLevel1) {
                sb.append(ft.toString()).append(System.lineSeparator());
            }
        }
        if (serialFixUps.size() > 0) {
            sb.append("[SERIAL]").append(System.lineSeparator());
            for (FixUpTrigger ft : serialFixUps) {
                sb.append(ft.toString()).append(System.lineSeparator());
            }
        }
        if (fixUpsToRun.size() > 0) {
            logger.info(lang.entxt("NFUE_MSG_1", sb.toString()));
        } else {
            logger.info(lang.entxt("NFUE_MSG_2"));
        }
        // The main latch and job counter are sized to all fixups, so both become 0 for an empty
        // set.
        latch.reset(fixUpsToRun.size());
        totalJobs.set(fixUpsToRun.size());
    }

    /**
     * Reads every future in the order it was added; an error result adds its check name under its
     * container, so two failing fixups a and b in PDB1 give PDB1=[a, b]. An ExecutionException is
     * logged as a warning and that fixup is skipped.
     */
    private void evaluateFixUpsExecution(final List<Future<FixupResult>> fixUpsExecutionResults)
            throws InterruptedException {
        fixupsWithRuntimeErrors.clear();
        for (Future<FixupResult> fx : fixUpsExecutionResults) {
            try {
                FixupResult fixupResult = fx.get();
                if (fixupResult.isRuntimeError()) {
                    String conName = fixupResult.getConName();
                    if (!fixupsWithRuntimeErrors.containsKey(conName)) {
                        fixupsWithRuntimeErrors.put(conName, new ArrayList<>());
                    }
                    fixupsWithRuntimeErrors.get(conName).add(fixupResult.getCheckName());
                }
            } catch (ExecutionException e) {
                logger.warn(e.getMessage(), e);
            }
        }
    }

    private void executeParallelFixUps(
            final int maxThreads,
            final List<Future<FixupResult>> fixUpsExecutionResults,
            final List<FixUpTrigger> parallelFixUps,
            final int level)
            throws InterruptedException {
        if (parallelFixUps.size() == 0 || stopNow) {
            return;
            // No parallel jobs or stopped, nothing to do
        }

        // Thread names start with the lower-cased SID, -puifxl and the level number.
        String prefix = uc.getSID().toLowerCase() + "-puifxl" + level;
        // Never more threads than jobs: maxThreads 8 with 3 fixups gives 3 threads.
        int threadsNumber = Math.min(maxThreads, parallelFixUps.size());
        executor = Executors.newFixedThreadPool(threadsNumber, Utilities.threadPoolFactory(prefix));
        CompletionService<FixupResult> completionService = new ExecutorCompletionService<>(executor);

        logger.info(lang.entxt("DBUI_FIXUPS_PARALLEL", parallelFixUps.size(), threadsNumber, level));
        for (FixUpTrigger fx : parallelFixUps) {
            completionService.submit(fx);
        }

        // Taking one completed future per submitted job blocks until every fixup of this level is
        // done, which is what makes level 1 start only after level 0. Futures are stored in
        // completion order, and shutdown in finally runs even if take is interrupted.
        try {
            for (int i = 0; i < parallelFixUps.size(); i++) {
                fixUpsExecutionResults.add(completionService.take());
            }
        } finally {
            executor.shutdown();
        }
    }

    private void executeSerialFixUps(final List<Future<FixupResult>> fixUpsExecutionResults)
            throws InterruptedException {
        if (serialFixUps.size() == 0 || stopNow) {
            return;
            // No serial jobs or stopped, nothing to do
        }

        // The serial latch is sized to the serial count, and this phase waits on it instead of on
        // the futures; stopNow resets it to 0 to end the wait.
        sFxLatch.reset(serialFixUps.size());

        String prefix = uc.getSID().toLowerCase() + "-suifx";
        // A single-thread executor runs the weight-sorted fixups one at a time, in submission
        // order.
        executor = Executors.newSingleThreadExecutor(Utilities.threadPoolFactory(prefix));
        logger.info(lang.entxt("DBUI_FIXUPS_SERIAL", serialFixUps.size()));
        for (FixUpTrigger fixUpTrigger : serialFixUps) {
            fixUpsExecutionResults.add(executor.submit(fixUpTrigger));
        }

        try {
            sFxLatch.await();
        } finally {
            executor.shutdown();
        }
    }

    public void execute(final int maxThreads) throws InterruptedException {
        if (parallelFixUpsLevel0.size() == 0 && parallelFixUpsLevel1.size() == 0 && serialFixUps.size() == 0) {
            logger.info(lang.entxt("DBUI_RUNPREFIXUPS_0JOBS", uc.getSID()));
            return;
            // nothing to execute
        }
        if (stopNow) {
            return;
        }

        List<Future<FixupResult>> fixUpsExecutionResults = new ArrayList<>();
        // The parallel latch is sized to both parallel levels together; this class resets it but
        // never awaits it.
        pFxLatch.reset(parallelFixUpsLevel0.size() + parallelFixUpsLevel1.size());

        executeParallelFixUps(maxThreads, fixUpsExecutionResults, parallelFixUpsLevel0, 0);
        executeParallelFixUps(maxThreads, fixUpsExecutionResults, parallelFixUpsLevel1, 1);
        executeSerialFixUps(fixUpsExecutionResults);
        // A stop during any phase skips the counter reset and error evaluation, leaving
        // fixupsWithRuntimeErrors as the previous run left it.
        if (stopNow) {
            return;
        }
        totalJobs.set(0);

        evaluateFixUpsExecution(fixUpsExecutionResults);
    }

    @Override
    public final void stopNow() {
        stopNow = true;
        // Releases the wait on the serial phase, whose queued fixups will not run.
        if (sFxLatch != null) {
            sFxLatch.reset(0);
        }
        if (executor != null) {
            // shutdownNow interrupts fixups running in the current pool and drops those not yet
            // started.
            executor.shutdownNow();
            logger.info(lang.entxt("DBUI_DETAIL1", executor.isShutdown()));
            logger.info(lang.entxt("DBUI_DETAIL2", executor.isTerminated()));
        }
    }

    public final void setParallelLatch(WLatch pFxLatch) {
        this.pFxLatch = pFxLatch;
    }

    public final void setSerialLatch(WLatch sFxLatch) {
        this.sFxLatch = sFxLatch;
    }

    public final Map<String, List<String>> getFixupsWithRuntimeErrors() {
        return fixupsWithRuntimeErrors;
    }

    /**
     * Adds one per fixup to its container's count, so two PDB1 fixups and one CDB$ROOT fixup give
     * PDB1=2 and CDB$ROOT=1; a null map is ignored.
     */
    private void addFixupCounts(Map<String, Integer> ret, List<FixUpTrigger> fixupTriggerList) {
        if (ret == null) {
            return;
        }

        for (FixUpTrigger fixup : fixupTriggerList) {
            String conName = fixup.getConName();
            if (ret.containsKey(conName)) {
                int value = ret.get(conName) + 1;
                ret.put(conName, value);
            } else {
                ret.put(conName, 1);
            }
        }
    }

}
