package oracle.upgrade.commons.dbinspector.tools;

import java.util.concurrent.Callable;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.WLatch;

/**
 * Runs one check's fixup in one container, holding the container's lock: the PL/SQL it gives
 * runs in the container; a fixup made in Java (a pfile change) runs serially, in the order of the
 * checks.
 */
public class FixUpTrigger implements Callable<FixupResult> {
    private final Check check;
    private final String oh;
    private final String conName;
    private final boolean serial;
    private final int weight;
    private final Object mutex;
    private final WLatch latch;
    private final WLatch phaseLatch;
    private final JobProgress progress;
    private final Multimap<String, FixupResult> queue;
    private final UpgLogger logger;

    /**
     * @param serial     whether the fixup is made in Java
     * @param weight     its place among the serial fixups
     * @param phaseLatch the latch of its phase (parallel or serial)
     */
    public FixUpTrigger(Check check, String oh, String conName, boolean serial, int weight, Object mutex,
                        WLatch latch, WLatch phaseLatch, JobProgress progress, Multimap<String, FixupResult> queue,
                        UpgLogger logger) {
        this.check = check;
        this.oh = oh;
        this.conName = conName;
        this.serial = serial;
        this.weight = weight;
        this.mutex = mutex;
        this.latch = latch;
        this.phaseLatch = phaseLatch;
        this.progress = progress;
        this.queue = queue;
        this.logger = logger;
    }

    public String getConName() {
        return conName;
    }

    public boolean isRootFirst() {
        return check.isRootFirst();
    }

    public boolean isSerialFixUp() {
        return serial;
    }

    public int getWeight() {
        return weight;
    }

    @Override
    public FixupResult call() {
        FixupResult result;
        try {
            synchronized (mutex) {
                Action action = check.fixUpCode(oh, conName, true);
                if (action.getKind() == Action.Kind.PLSQL) {
                    logger.info(check.getName() + " fixup in " + conName + ": "
                            + String.join(System.lineSeparator(), check.sql.quickSQL(conName, action.getText())));
                }
            }
            result = new FixupResult(conName, check.getName(), null);
        } catch (Exception e) {
            logger.error(check.getName() + " fixup in " + conName + " failed: " + e.getMessage(), e);
            result = new FixupResult(conName, check.getName(), String.valueOf(e.getMessage()));
        }
        queue.put(conName, result);
        if (progress != null) {
            progress.fixupDone(conName);
        }
        phaseLatch.countDown();
        latch.countDown();
        return result;
    }

    @Override
    public String toString() {
        return conName + " " + check.getName() + (serial ? " serial " + weight : "");
    }
}
