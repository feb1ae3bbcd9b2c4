package oracle.upgrade.commons.dbinspector.tools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

/**
 * What stays the same for one database while its checks run: the values the checks' code is
 * written with (the target release's constants and the database's own, such as
 * DB_VERSION_4_DOTS), and what the engine has already read from the database.
 */
public final class SteadyData {
    private static final Map<String, ExecutorService> EXECUTORS = new ConcurrentHashMap<>();
    private final Map<String, String> values;
    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    public SteadyData(Map<String, String> values) {
        this.values = values;
    }

    /**
     * @return the executor running the checks of the database, while they run
     */
    public static ExecutorService getExecutor(String sid) {
        return EXECUTORS.get(sid);
    }

    public static void setExecutor(String sid, ExecutorService executor) {
        EXECUTORS.put(sid, executor);
    }

    public String val(String key) {
        return values.get(key);
    }

    /**
     * @return the value names, longest first, so that none is replaced inside a longer one
     */
    public List<String> names() {
        List<String> names = new ArrayList<>(values.keySet());
        names.sort(Comparator.comparingInt(String::length).reversed());
        return names;
    }

    /**
     * @return what was read under the key, read once with the supplier
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T cached(String key, Supplier<T> reader) {
        return (T) cache.computeIfAbsent(key, k -> reader.get());
    }
}
