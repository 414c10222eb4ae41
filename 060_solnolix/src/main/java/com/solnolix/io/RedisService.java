/*
 * Declares string key-value cache operations, including puts that expire after a number of
 * seconds, existence checks and wildcard lookups. The constants name the host and port properties.
 */
package com.solnolix.io;

import java.util.List;

/**
 * <code> RedisService </code> - provides methods to work with Redis Cache.
 */

public interface RedisService {
    String REDIS_HOST_PROP = "spring.redis.host";
    String REDIS_PORT_PROP = "spring.redis.port";

    boolean delete(String key);

    String get(String key);

    boolean isEnabled();

    boolean put(String key, String data);

    boolean putEx(String key, String data, int seconds);

    boolean exists(String key);

    List<String> getByWildcard(String key);

    List<String> getKeys(String key);

}
