package oracle.upgrade.commons.dbinspector.orchestration.threads.sync;

import java.util.List;

/**
 * Gives the lock a fixup holds while it runs in a container, so that the fixups of one container
 * do not run at the same time.
 */
public interface MutexMaker {
    void prepare(List<String> containers);

    Object mutexFor(String conName);
}
