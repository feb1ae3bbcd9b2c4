package oracle.upgrade.commons.dbinspector.orchestration.threads.sync;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One lock a container: the containers of a CDB run their fixups side by side, each one at a
 * time.
 */
public class CDBMutex implements MutexMaker {
    private final Map<String, Object> mutexes = new ConcurrentHashMap<>();

    @Override
    public void prepare(List<String> containers) {
        containers.forEach(c -> mutexes.put(c, new Object()));
    }

    @Override
    public Object mutexFor(String conName) {
        return mutexes.computeIfAbsent(conName, c -> new Object());
    }
}
