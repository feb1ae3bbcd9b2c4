/*
 * Runs a list of check triggers on a fixed thread pool for one database SID and turns their
 * outcomes into per-container lists of failed checks. execute submits every check, waits on the
 * shared WLatch rather than on the futures, and shuts the pool down. It then reads each future:
 * execution errors go to the caller's shared list and are appended to a failed-checks log,
 * unsuccessful results are grouped by container name, and successes are dropped. stopNow shuts the
 * pool down and makes execute return an empty map.
 */
package oracle.upgrade.commons.dbinspector.orchestration.exec.checks;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.CheckTrigger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.WLatch;

/**
 * This class is responsible to run the checks.
 *
 */
public class ChecksExecutor implements IChecksExecFactory {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final int threadCount;
    private final List<CheckTrigger> listOfChecks;
    private final AtomicLong totalJobs;
    /**
     * Shared latch that execute waits on; its count is logged before the wait, and this class
     * never counts it down.
     */
    private final WLatch latch;
    /**
     * Caller-owned list, cleared at the start of result generation so it holds only this run's
     * errored checks.
     */
    private final List<ResultGear> checksWithRuntimeErrors;
    private final String logsBase, failedChecksLogName;
    /**
     * Set by stopNow; execute reads it after the wait and then returns an empty map instead of
     * results.
     */
    private boolean stopNow = false;
    /**
     * Null until execute creates the pool; kept so stopNow can shut down that same pool.
     */
    private ExecutorService executor = null;


    public ChecksExecutor(
            UpgLogger pLogger,
            UpgradeConfig pUC,
            int pThreadCount,
            List<CheckTrigger> pListOfChecks,
            AtomicLong pTotalJobs,
            WLatch pLatch,
            List<ResultGear> pChecksWithRuntimeErrors,
            String pLogsBase,
            String pFailedChecksLogName) {
        this.logger = pLogger;
        this.uc = pUC;
        this.threadCount = pThreadCount;
        this.listOfChecks = pListOfChecks;
        this.totalJobs = pTotalJobs;
        this.latch = pLatch;
        this.checksWithRuntimeErrors = pChecksWithRuntimeErrors;
        this.logsBase = pLogsBase;
        this.failedChecksLogName = pFailedChecksLogName;
    }

    @Override
    public Map<String, List<CheckResult>> execute() throws InterruptedException {
        List<ResultGear> resultsBucket = new ArrayList<>();
        List<Future<ResultGear>> results = new ArrayList<>();
        // The pool size is threadCount, which must be positive for newFixedThreadPool. Thread
        // names start with the lower-cased SID plus "-puic".
        executor = Executors.newFixedThreadPool(threadCount, Utilities.threadPoolFactory(uc.getSID().toLowerCase() + "-puic"));
        SteadyData.setExecutor(uc.getSID(), executor);
        logger.info(lang.entxt("DBUI_EXECUTION_RESUME", uc.getSID(), listOfChecks.size(), threadCount),
                lang.txt("DBUI_EXECUTION_RESUME", uc.getSID(), listOfChecks.size(), threadCount));
        long latchCount = latch.getCount();
        
        for (CheckTrigger check : listOfChecks) {
            results.add(executor.submit(check));
        }
        
        // The finally block shuts the pool down with shutdownNow even when await is interrupted;
        // the InterruptedException still propagates to the caller.
        try {
            logger.info(lang.entxt("DBUI_LATCH_AWAITING", latchCount));
            latch.await();
            logger.info(lang.entxt("DBUI_LATCH_ACQUIRED"));
        } finally {
            logger.info(lang.entxt("DBUI_EXECUTOR_SHUTDOWN"));
            executor.shutdownNow();
        }

        if (stopNow) {
            return new HashMap<>();
        }

        logger.info(lang.entxt("DBUI_RESULT_GENERATION"));
        checksWithRuntimeErrors.clear();

        // Futures are read in submission order; an ExecutionException is logged and that check is
        // skipped, so it lands neither in the error list nor in the results.
        for (Future<ResultGear> result : results) {
            try {
                ResultGear rg = result.get();
                if (rg.isExecutionError()) {
                    checksWithRuntimeErrors.add(rg);
                    continue;
                }

                // Successful results are discarded, so only failures reach sortAndClassify.
                if (!rg.isSuccessful()) {
                    resultsBucket.add(result.get());
                }

            } catch (ExecutionException ee) {
                logger.error(lang.entxt("DBUI_ERROR_RUNNING_CHECK"), ee, lang.txt("DBUI_ERROR_RUNNING_CHECK"));
            }
        }

        reportChecksWithErrors(checksWithRuntimeErrors, failedChecksLogName);
        // The shared job counter is reset only after all futures are read and errors reported.
        totalJobs.set(0);
        logger.info(lang.entxt("DBUI_CREATING_CHECKLIST", uc.getSID()));
        Map<String, List<CheckResult>> checkList = sortAndClassify(resultsBucket);
        logger.info(lang.entxt("DBUI_CREATING_CHECKLIST_DONE", uc.getSID()));
        return checkList;
    }

    @Override
    public void stopNow() {
        stopNow = true;

        if (executor != null) {
            executor.shutdownNow();
            logger.info(lang.entxt("DBUI_DETAIL1", executor.isShutdown()));
            logger.info(lang.entxt("DBUI_DETAIL2", executor.isTerminated()));
        }
        
    }

    /**
     * Groups results by container name, keeping each container's results in input order; results
     * r1 for CDB$ROOT, r2 for PDB1 and r3 for CDB$ROOT give CDB$ROOT=[r1, r3] and PDB1=[r2]. Key
     * order follows HashMap, not input.
     */
    private Map<String, List<CheckResult>> sortAndClassify(List<ResultGear> unSortedResults) {
        Map<String, List<CheckResult>> classifiedResults = new HashMap<>();

        for (ResultGear crp : unSortedResults) {
            if (!classifiedResults.containsKey(crp.getConName())) {
                classifiedResults.put(crp.getConName(), new ArrayList<>());
            }
            classifiedResults.get(crp.getConName()).add(crp.getResult());
        }

        return classifiedResults;
    }

    /**
     * Appends one "container,check" line per errored check to the failed-checks file, skipping
     * lines already present, then a pointer to the matching log set. Nothing is written for an
     * empty list, and an IOException is logged, not thrown.
     */
    private void reportChecksWithErrors(List<ResultGear> erroredChecks, String failedChecksLog) {
        if (erroredChecks.size() == 0) {
            return;
        }
        
        File failedChecksFile = new File(failedChecksLog);
        List<String> fileList = new ArrayList<>();
        
        if (failedChecksFile.exists()) {
            fileList.addAll(Utilities.readFileToAry(failedChecksLog));
        }

        try (FileWriter fw = new FileWriter(failedChecksFile, true)) {
            String errorMessage;

            for (ResultGear rg : erroredChecks) {
                CheckResult cr = rg.getResult();
                String conName = rg.getConName();
                errorMessage = rg.getErrorMessage();
                String trace = lang.entxt("DBUI_XXCHECK", conName, cr.getCheckName(), cr.getSeverity(), errorMessage);
                logger.error(trace, trace);
                String lineToWrite = conName + "," + cr.getCheckName();
                
                if (!fileList.contains(lineToWrite.trim())) { //if not exists on (already ran) CheckErrors list, we add it.
                    fw.write(lineToWrite + Constants.NEW_LINE);
                }
            }

            // A file name ending in failed_prechecks.log points to prechecks logs; any other name
            // points to postchecks logs. The pointer line is appended on every call that reaches
            // here.
            if (failedChecksLog.endsWith("failed_prechecks.log")) {
                fw.write(lang.entxt("DBUI_LOG_POINTER", "[" + logsBase + File.separator + "prechecks_***.log]") + Constants.NEW_LINE);
            } else {
                fw.write(lang.entxt("DBUI_LOG_POINTER", "[" + logsBase + File.separator + "postchecks_***.log]") + Constants.NEW_LINE);
            }
        } catch (IOException e) {
            logger.error(lang.entxt("CREATE_FILE_ERROR", failedChecksLog), e, lang.txt("CREATE_FILE_ERROR", failedChecksLog));
        }

    }
}
