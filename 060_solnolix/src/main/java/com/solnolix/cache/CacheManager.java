package com.solnolix.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the application's named caches.
 */
public final class CacheManager {
    private static final CacheManager INSTANCE = new CacheManager();

    private final Map<String, CacheProvider<?, ?>> _caches = new ConcurrentHashMap<String, CacheProvider<?, ?>>();

    private CacheManager() {
    }

    /**
     * @return the cache manager.
     */
    public static CacheManager instance() {
        return INSTANCE;
    }

    /**
     * @return the cache of that name, created empty on first use.
     */
    @SuppressWarnings("unchecked")
    public <K, V> CacheProvider<K, V> getCache(final String name) {
        return (CacheProvider<K, V>) _caches.computeIfAbsent(name, k -> new CacheProvider<Object, Object>());
    }

    /**
     * Empties every cache.
     */
    public void clear() {
        for (CacheProvider<?, ?> cache : _caches.values())
            cache.clear();
    }
}
