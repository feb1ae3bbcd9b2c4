/*
 * Wraps a MultimapLinkedList and synchronizes every method on this instance, so threads can share
 * it.
 */
package oracle.upgrade.commons.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A MultimapLinkedList that threads may share.
 */
public final class SyncMultimapLinkedList<K, V> implements Multimap<K, V> {
    private final MultimapLinkedList<K, V> map = MultimapLinkedList.create();

    public static <K, V> SyncMultimapLinkedList<K, V> create() {
        return new SyncMultimapLinkedList<>();
    }

    @Override
    public synchronized void put(K key, V value) {
        map.put(key, value);
    }

    @Override
    public synchronized void putAll(K key, Collection<? extends V> values) {
        map.putAll(key, values);
    }

    @Override
    public synchronized List<V> get(K key) {
        // get and keySet return copies, so callers can iterate while other threads add values;
        // changes to those copies never reach the map, unlike MultimapLinkedList.get.
        return new ArrayList<>(map.get(key));
    }

    @Override
    public synchronized Set<K> keySet() {
        return new LinkedHashSet<>(map.keySet());
    }

    @Override
    public synchronized int size() {
        return map.size();
    }
}
