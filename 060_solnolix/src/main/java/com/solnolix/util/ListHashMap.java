package com.solnolix.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A map that is also a list: the entries keep the order in which their keys were first put, and
 * the list holds, in that order, the value of each entry put with {@link #put(Object, Object)}, or
 * the key of each entry put with {@link #putKey(Object, Object)} (e.g. a map of ids to display
 * names whose list is the ids).
 *
 * @param <K> type of the keys
 * @param <V> type of the values
 */
public class ListHashMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    /**
     * Keys put with putKey: their list element is the key.
     */
    private final Set<K> _keyEntries = new HashSet<K>();

    /**
     * The list, rebuilt on demand after a change.
     */
    private transient List<V> _list;

    /**
     * Puts an entry whose list element is the key rather than the value. An existing key keeps
     * its position.
     */
    public V putKey(final K key, final V value) {
        final V old = put(key, value);

        _keyEntries.add(key);

        return old;
    }

    /**
     * @return the list element at the position.
     */
    public V get(final int index) {
        return getList().get(index);
    }

    /**
     * @return the list: for each entry in order, its value, or its key if it was put with putKey.
     * A read-only snapshot.
     */
    @SuppressWarnings("unchecked")
    public List<V> getList() {
        if (_list == null || _list.size() != size()) {
            final List<V> list = new ArrayList<V>(size());

            for (Map.Entry<K, V> entry : entrySet())
                list.add(_keyEntries.contains(entry.getKey()) ? (V) entry.getKey() : entry.getValue());

            _list = list;
        }

        return _list;
    }

    /**
     * Puts an entry whose list element is the value. An existing key keeps its position.
     */
    @Override
    public V put(final K key, final V value) {
        _list = null;
        _keyEntries.remove(key);

        return super.put(key, value);
    }

    @Override
    public void putAll(final Map<? extends K, ? extends V> m) {
        for (Map.Entry<? extends K, ? extends V> entry : m.entrySet())
            put(entry.getKey(), entry.getValue());
    }

    /**
     * Removes the entry of the key; if there is no such key, the entry whose list element is the
     * object (the first one).
     *
     * @return the value removed, null if none.
     */
    @Override
    public V remove(final Object key) {
        _list = null;

        if (containsKey(key)) {
            _keyEntries.remove(key);

            return super.remove(key);
        }

        for (Map.Entry<K, V> entry : entrySet()) {
            final Object element = _keyEntries.contains(entry.getKey()) ? entry.getKey() : entry.getValue();

            if (Objects.equals(element, key)) {
                final K theKey = entry.getKey();

                _keyEntries.remove(theKey);

                return super.remove(theKey);
            }
        }

        return null;
    }

    @Override
    public void clear() {
        _list = null;
        _keyEntries.clear();

        super.clear();
    }
}
