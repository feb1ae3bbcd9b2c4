/*
 * Blocks the caller until none of a given set of thread IDs is alive in this JVM. It polls every
 * five seconds, and on each pass that still finds a match it logs the names of all live threads.
 */
package oracle.upgrade.autoupgrade.utils.threads;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public class CheckThreads {

    private static final Language lang = Language.getInstance();

    public static boolean areDbUpgradThreadsDead(List<String> listThreadsIds, UpgLogger logger) {

        boolean match = true;
        while (match) {

            ThreadMXBean bean = ManagementFactory.getThreadMXBean();

            try {
                Thread.sleep(Constants.MAX_UPG_SLEEP);
            } catch (InterruptedException e) {
                // interrupted: retry the wait
                continue;
            }

            long[] ids = bean.getAllThreadIds();

            List<String> list = new ArrayList<>();
            for (long id : ids) {
                list.add(String.valueOf(id));
            }

            // IDs are compared as decimal strings, so callers must pass them in String.valueOf(id)
            // form, e.g. "42". An empty list is disjoint from everything and ends the loop after
            // the first sleep.
            boolean noneAlive = Collections.disjoint(listThreadsIds, list);

            if (noneAlive) {
                logger.error(lang.entxt("NO_THREADS_CHECK_THREADS"), lang.txt("NO_THREADS_CHECK_THREADS"));
                match = false;
            } else {
                Thread.getAllStackTraces().keySet().iterator()
                        .forEachRemaining(c -> logger.info(lang.entxt("THREAD_ALIVE") + c.getName()));
            }
        }
        // Only reached once no listed thread is alive, so the result is always true.
        return true;
    }
}
