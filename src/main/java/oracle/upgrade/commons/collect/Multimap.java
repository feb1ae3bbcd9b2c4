package oracle.upgrade.commons.collect;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A map from a key to a list of values.
 */
public interface Multimap<K, V> {
    void put(K key, V value);

    void putAll(K key, Collection<? extends V> values);

    List<V> get(K key);

    Set<K> keySet();

    /**
     * @return the number of values under all keys
     */
    int size();
}
