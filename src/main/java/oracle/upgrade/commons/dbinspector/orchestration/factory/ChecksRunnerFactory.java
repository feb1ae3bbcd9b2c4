/*
 * The three public getters choose a root container and a PDB list and pass them to triggers, which
 * builds a fresh Check and ChecksEngine for every check class in every container, each with that
 * container's temp logger. All triggers share the job's latch, progress and result queue. The
 * thread calculator and executor flow are supplied through setters and must be set before
 * calculateThreadCount or executorFlow is called; stopNow does nothing until an executor flow is
 * set.
 */
package oracle.upgrade.commons.dbinspector.orchestration.factory;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.FxRun;
import oracle.upgrade.commons.dbinspector.orchestration.exec.checks.IChecksExecFactory;
import oracle.upgrade.commons.dbinspector.orchestration.threads.ChecksCalculator;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.CheckTrigger;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.ChecksSet;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.WLatch;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Picks a stage's checks for each container of a database and wraps each in a CheckTrigger: the
 * checks of the stage whose source version bounds (minIncVersion inclusive, maxExcVersion
 * exclusive) and target release (introducedInRelease) fit, all of them in the root of a CDB or in
 * a non-CDB, the PDB compatible ones in each PDB, none that the checklist marks _SKIP. A rootFirst
 * check runs in the PDBs once it is done in the root.
 */
public class ChecksRunnerFactory {
    private final Map<String, UpgLogger> tmpLogs;
    private final UpgradeConfig uc;
    private final Map<PFileScope, File> pfiles = new EnumMap<>(PFileScope.class);
    private final SteadyData steadyData;
    private final JobProgress progress;
    private final WLatch latch;
    private final Multimap<String, ResultGear> checksQueue;
    private final ChecksSet checksSet;
    private final Stage stage;
    private final UpgLogger logger;
    private final Map<String, List<FxEntry>> checklist;
    private ChecksCalculator calculator = null;
    private IChecksExecFactory executorFlow = null;

    public ChecksRunnerFactory(Map<String, UpgLogger> tmpLogs, UpgradeConfig uc, File beforeUpgPFile,
                               File duringUpgPFile, File afterUpgPFile, SteadyData steadyData, String tempDir,
                               JobProgress progress, WLatch latch, Multimap<String, ResultGear> checksQueue,
                               ChecksSet checksSet, Stage stage, UpgLogger logger,
                               Map<String, List<FxEntry>> checklist) {
        this.tmpLogs = tmpLogs;
        this.uc = uc;
        this.pfiles.put(PFileScope.BEFORE_UPGRADE, beforeUpgPFile);
        this.pfiles.put(PFileScope.DURING_UPGRADE, duringUpgPFile);
        this.pfiles.put(PFileScope.AFTER_UPGRADE, afterUpgPFile);
        this.steadyData = steadyData;
        this.progress = progress;
        this.latch = latch;
        this.checksQueue = checksQueue;
        this.checksSet = checksSet;
        this.stage = stage;
        this.logger = logger;
        // With no checklist, nothing is marked _SKIP and applies keeps every check that fits the
        // versions and the stage.
        this.checklist = checklist == null ? new HashMap<>() : checklist;
    }

    public List<CheckTrigger> getCDBChecks() {
        // The list is copied so that removing the root does not alter the config's list; for
        // [CDB$ROOT, PDB1, PDB2], every fitting check runs in CDB$ROOT and the PDB compatible ones
        // run in PDB1 and PDB2.
        List<String> pdbs = new ArrayList<>(uc.getPdbNamesList());
        pdbs.remove("CDB$ROOT");
        return triggers("CDB$ROOT", pdbs);
    }

    public List<CheckTrigger> getNonCDBChecks() {
        // A non-CDB uses its SID as its only container name, so tmpLogs must hold a logger under
        // the SID.
        return triggers(uc.getSID(), new ArrayList<>());
    }

    public List<CheckTrigger> getPDBChecks() {
        // With no root, each listed container gets only the PDB compatible checks, and rootDone
        // stays null, so no trigger waits.
        return triggers(null, uc.getPdbNamesList());
    }

    /**
     * @param root the container every check of the stage runs in, or null
     * @param pdbs the containers the PDB compatible checks run in
     */
    private List<CheckTrigger> triggers(String root, List<String> pdbs) {
        // Post stages query through the target home, all earlier ones through the source home.
        String oh = stage.isPost() ? uc.getTargetHome() : uc.getSourceHome();
        List<CheckTrigger> rootTriggers = new ArrayList<>();
        List<CheckTrigger> pdbTriggers = new ArrayList<>();
        for (Class<? extends Check> checkClass : checksSet.getChecks()) {
            // Reset for each check class, so a PDB trigger only ever waits on the root trigger of
            // its own check.
            WLatch rootDone = null;
            if (root != null) {
                Check check = checksSet.newCheck(checkClass, engine(root));
                if (applies(check, root)) {
                    CheckTrigger t = new CheckTrigger(check, oh, root, latch, progress, checksQueue, tmpLogs.get(root), null);
                    rootTriggers.add(t);
                    // PDB triggers wait only when the root check both applies and is rootFirst; if
                    // the root marks the check _SKIP, the PDBs run it without waiting.
                    rootDone = check.isRootFirst() ? t.getDone() : null;
                }
            }
            for (String pdb : pdbs) {
                Check check = checksSet.newCheck(checkClass, engine(pdb));
                // applies is evaluated per container, so a _SKIP entry under one PDB's name drops
                // only that PDB's trigger.
                if (applies(check, pdb) && check.isPDBCompatible()) {
                    pdbTriggers.add(new CheckTrigger(check, oh, pdb, latch, progress, checksQueue, tmpLogs.get(pdb), rootDone));
                }
            }
        }
        // All root triggers come before all PDB triggers, each group in the order checksSet lists
        // its checks.
        rootTriggers.addAll(pdbTriggers);
        logger.info(stage + ": " + rootTriggers.size() + " checks for " + uc.getSID());
        return rootTriggers;
    }

    private boolean applies(Check check, String conName) {
        String source = uc.getSourceVersion();
        // A check is skipped only when an entry for this very container has its name and runfix
        // SKIP.
        boolean skip = checklist.getOrDefault(conName, new ArrayList<>()).stream()
                .anyMatch(e -> e.getCheckName().equals(check.getName()) && e.getRunFix() == FxRun.SKIP);
        // A null bound means no limit; a check with minIncVersion 12.2 and maxExcVersion 19
        // applies to a 12.2 source but not to a 19 source.
        return check.getStage() == stage && !skip
                && (check.getMinIncVersion() == null || Utilities.cmpVersions(source, check.getMinIncVersion()) >= 0)
                && (check.getMaxExcVersion() == null || Utilities.cmpVersions(source, check.getMaxExcVersion()) < 0)
                && (check.getIntroducedInRelease() == null
                || Utilities.cmpVersions(uc.getTargetVersion(), check.getIntroducedInRelease()) >= 0);
    }

    private ChecksEngine engine(String conName) {
        ExecuteSql sql = stage.isPost() ? ExecuteSql.execFromTarget(tmpLogs.get(conName), uc)
                : ExecuteSql.execFromSource(tmpLogs.get(conName), uc);
        // Every engine shares the same steady data and pfile map; only its logger and SQL home
        // differ.
        return new ChecksEngine(uc, tmpLogs.get(conName), sql, steadyData, pfiles);
    }

    public void setThreadCalculator(ChecksCalculator calculator) {
        this.calculator = calculator;
    }

    public int calculateThreadCount() {
        // The calculator must be set through setThreadCalculator first.
        return calculator.calculate();
    }

    public void setExecutorFlow(IChecksExecFactory executorFlow) {
        this.executorFlow = executorFlow;
    }

    public Map<String, List<CheckResult>> executorFlow() throws InterruptedException {
        // The flow must be set through setExecutorFlow first.
        return executorFlow.execute();
    }

    public void stopNow() {
        if (executorFlow != null) {
            executorFlow.stopNow();
        }
    }
}
