/*
 * Provides an optional Redis key-value cache whose host and port come from system configuration.
 * Whether it is enabled is decided once, in the constructor. Each operation first checks that flag
 * and returns a neutral value when it is off: false, null or an empty list. Otherwise it borrows a
 * pooled connection for that single call and returns it afterwards. Errors are logged and turned
 * into the same neutral results, so callers never see exceptions.
 */
package com.solnolix.io;

import com.solnolix.config.SystemConfig;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Redis service.
 * <p>
 * Enabled when the spring.redis.host property is set;
 * spring.redis.port defaults to 6379.
 */

public class RedisServiceImpl implements RedisService {
    private JedisPool jedisPool;
    private boolean enabled;
    /**
     * Initialized before the constructor body runs, so the constructor can test it.
     */
    private String host = SystemConfig.instance().getProperty("spring.redis.host");
    private int port;

    /**
     * If creating the pool fails, the service stays disabled for the object's lifetime.
     */
    public RedisServiceImpl() {
        enabled = !Utils.isNothing(host);

        port = Utils.str2Int(SystemConfig.instance().getProperty("spring.redis.port"), 6379);

        if (enabled) {
            try {
                jedisPool = new JedisPool(host, port);
            } catch (Throwable ex) {
                enabled = false;
                Logger.log(3, EtlLogger.class,
                        "Redis service cannot be initiazized", ex);
            }
        }
    }

    @Override
    public boolean delete(String key) {
        if (!enabled)
            return false;

        try (Jedis jedis = jedisPool.getResource()) {
            jedis.del(key);
            return true;
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class,
                    "Error deleting object from the redis", ex);
        }

        return false;
    }

    @Override
    public String get(String key) {
        if (!enabled)
            return null;

        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.get(key);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class,
                    "Error getting object from the redis", ex);
        }

        return null;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean put(String key, String value) {
        if (!enabled)
            return false;

        try (Jedis jedis = jedisPool.getResource()) {
            jedis.set(key, value);
            return true;
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class,
                    "Error setting object in the redis", ex);
        }

        return false;
    }

    @Override
    public boolean putEx(String key, String value, int sec) {
        if (!enabled)
            return false;

        try (Jedis jedis = jedisPool.getResource()) {
            jedis.setex(key, sec, value);
            return true;
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class,
                    "Error setting object in the redis", ex);
        }

        return false;
    }

    @Override
    public boolean exists(String key) {
        if (!enabled)
            return false;

        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.exists(key);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class,
                    "Error checking if key exists in the redis", ex);
        }

        return false;
    }

    @Override
    public List<String> getByWildcard(String wildcard) {
        final List<String> values = new ArrayList<>();

        if (!enabled)
            return values;

        try (Jedis jedis = jedisPool.getResource()) {
            final Set<String> keys = jedis.keys(wildcard);

            if (keys != null) {
                for (final String key : keys)
                    values.add(jedis.get(key));
            }

            return values;
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class,
                    "Error getting values by a wildcard", ex);
        }

        return values;
    }

    @Override
    public List<String> getKeys(String wildcard) {
        final List<String> keysByWildcard = new ArrayList<>();

        if (!enabled)
            return keysByWildcard;

        try (Jedis jedis = jedisPool.getResource()) {
            final Set<String> keys = jedis.keys(wildcard);

            if (keys != null)
                keysByWildcard.addAll(keys);

            return keysByWildcard;
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class,
                    "Error getting keys by a wildcard", ex);
        }

        return keysByWildcard;
    }
}
