package oracle.upgrade.commons.dbinspector.orchestration.threads.sync;

import java.util.List;

/**
 * One lock for the database: its fixups run one at a time.
 */
public class NonCDBMutex implements MutexMaker {
    private final Object mutex = new Object();

    @Override
    public void prepare(List<String> containers) {
        // one lock serves every container
    }

    @Override
    public Object mutexFor(String conName) {
        return mutex;
    }
}
