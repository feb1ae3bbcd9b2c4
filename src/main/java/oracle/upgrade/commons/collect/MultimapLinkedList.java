/*
 * Keeps keys in first-insertion order, each with a LinkedList of its values in the order they were
 * added; put and putAll create a key's list on its first use.
 */
package oracle.upgrade.commons.collect;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Multimap keeping keys and values in insertion order.
 */
public class MultimapLinkedList<K, V> implements Multimap<K, V>, Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<K, List<V>> map = new LinkedHashMap<>();

    public static <K, V> MultimapLinkedList<K, V> create() {
        return new MultimapLinkedList<>();
    }

    @Override
    public void put(K key, V value) {
        map.computeIfAbsent(key, k -> new LinkedList<>()).add(value);
    }

    @Override
    public void putAll(K key, Collection<? extends V> values) {
        map.computeIfAbsent(key, k -> new LinkedList<>()).addAll(values);
    }

    @Override
    public List<V> get(K key) {
        // A known key returns its live list, so changes to it reach the map; an unknown key
        // returns a fresh empty list that is never stored.
        return map.getOrDefault(key, new LinkedList<>());
    }

    @Override
    public Set<K> keySet() {
        return map.keySet();
    }

    @Override
    public int size() {
        // Sums list lengths: a→[1,2] and b→[3] give 3; a key given an empty collection by putAll
        // counts 0 but stays in keySet.
        return map.values().stream().mapToInt(List::size).sum();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
