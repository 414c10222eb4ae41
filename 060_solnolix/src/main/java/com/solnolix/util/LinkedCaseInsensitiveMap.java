package com.solnolix.util;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * A map of string keys that ignores the case of the keys when looking them up, and keeps the keys
 * (as first put) in insertion order.
 *
 * @param <V> type of the values
 */
public class LinkedCaseInsensitiveMap<V> extends LinkedHashMap<String, V> {
    private static final long serialVersionUID = 1L;

    /**
     * Lower-cased key to the key as stored.
     */
    private final LinkedHashMap<String, String> _keys = new LinkedHashMap<String, String>();

    @Override
    public V put(final String key, final V value) {
        final String stored = _keys.get(lower(key));

        if (stored != null)
            return super.put(stored, value);

        _keys.put(lower(key), key);
        return super.put(key, value);
    }

    @Override
    public void putAll(final java.util.Map<? extends String, ? extends V> m) {
        for (java.util.Map.Entry<? extends String, ? extends V> e : m.entrySet())
            put(e.getKey(), e.getValue());
    }

    @Override
    public V get(final Object key) {
        final String stored = key instanceof String ? _keys.get(lower((String) key)) : null;

        return stored != null ? super.get(stored) : null;
    }

    @Override
    public boolean containsKey(final Object key) {
        return key instanceof String && _keys.containsKey(lower((String) key));
    }

    @Override
    public V remove(final Object key) {
        final String stored = key instanceof String ? _keys.remove(lower((String) key)) : null;

        return stored != null ? super.remove(stored) : null;
    }

    @Override
    public void clear() {
        _keys.clear();

        super.clear();
    }

    private static String lower(final String key) {
        return key != null ? key.toLowerCase(Locale.ROOT) : null;
    }
}
