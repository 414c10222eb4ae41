package com.solnolix.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory cache of values by key, safe to share between threads. Null keys and values are
 * not stored.
 *
 * @param <K> type of the keys
 * @param <V> type of the values
 */
public class CacheProvider<K, V> {
    private final Map<K, V> _cache = new ConcurrentHashMap<K, V>();

    /**
     * @return the cached value, null if none.
     */
    public V get(final K key) {
        return key != null ? _cache.get(key) : null;
    }

    /**
     * Caches the value; a null value removes the key.
     */
    public void put(final K key, final V value) {
        if (key == null)
            return;

        if (value == null)
            _cache.remove(key);
        else
            _cache.put(key, value);
    }

    /**
     * @return the value that was cached, null if none.
     */
    public V remove(final K key) {
        return key != null ? _cache.remove(key) : null;
    }

    public boolean containsKey(final K key) {
        return key != null && _cache.containsKey(key);
    }

    /**
     * Empties the cache.
     */
    public void clear() {
        _cache.clear();
    }
}
