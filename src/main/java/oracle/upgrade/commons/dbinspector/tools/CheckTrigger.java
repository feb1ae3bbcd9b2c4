package oracle.upgrade.commons.dbinspector.tools;

import java.util.concurrent.Callable;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.WLatch;

/**
 * Runs one check in one container. PL/SQL that the check gives runs in the container and its
 * output is the result: SUCCESS passes, anything else is the '#'-separated values of a failed
 * check. An error while running, or no result at all, makes an execution error.
 */
public class CheckTrigger implements Callable<ResultGear> {
    private final Check check;
    private final String oh;
    private final String conName;
    private final WLatch latch;
    private final JobProgress progress;
    private final Multimap<String, ResultGear> queue;
    private final UpgLogger logger;
    private final WLatch done = WLatch.newInstance(1);
    private final WLatch waitFor;
    private final Language lang = Language.getInstance();

    /**
     * @param waitFor what must be done before this runs (the check in the root), or null
     */
    public CheckTrigger(Check check, String oh, String conName, WLatch latch, JobProgress progress,
                        Multimap<String, ResultGear> queue, UpgLogger logger, WLatch waitFor) {
        this.check = check;
        this.oh = oh;
        this.conName = conName;
        this.latch = latch;
        this.progress = progress;
        this.queue = queue;
        this.logger = logger;
        this.waitFor = waitFor;
    }

    public String getConName() {
        return conName;
    }

    /**
     * @return counted down when this check is done
     */
    public WLatch getDone() {
        return done;
    }

    @Override
    public ResultGear call() {
        ResultGear rg;
        try {
            if (waitFor != null) {
                waitFor.await();
            }
            Action action = check.checkCode(oh, conName);
            String out = action.getKind() == Action.Kind.PLSQL
                    ? String.join(System.lineSeparator(), check.sql.quickSQL(conName, action.getText()))
                    : action.getText();
            if (out.trim().isEmpty()) {
                throw new IllegalStateException(lang.entxt("CHECK_NO_RESULT"));
            }
            boolean ok = out.trim().equals("SUCCESS");
            logger.info(check.getName() + " in " + conName + ": " + out);
            rg = new ResultGear(conName, result(ok ? new String[0] : out.trim().split("#", -1)), ok, null);
        } catch (Exception e) {
            logger.error(check.getName() + " in " + conName + " could not run: " + e.getMessage(), e);
            rg = new ResultGear(conName, result(new String[0]), false, String.valueOf(e.getMessage()).trim());
        } finally {
            done.countDown();
        }
        queue.put(conName, rg);
        if (progress != null) {
            progress.checkDone(conName);
        }
        latch.countDown();
        return rg;
    }

    private CheckResult result(String[] values) {
        return new CheckResult(check.getName(), check.getStage(), check.getSeverity().name(), check.isFixable(), values);
    }
}
