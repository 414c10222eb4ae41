package com.solnolix.io;

import com.solnolix.etl.common.Alias;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.Jedis;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Keys in Redis (the test server on test.redis.port) through the RedisProcessor transport: a file
 * is a key named by its path.
 */
class RedisProcessorTest {
    static final int PORT = Integer.getInteger("test.redis.port", 56379);

    @Test
    void tableGoesToCsvKeyAndBack() throws Exception {
        final String folder = "/io-test-" + UUID.randomUUID() + "/";
        final Alias remote = IoScenarios.alias("remote", "com.solnolix.io.RedisProcessor",
                "redis://localhost:" + PORT + folder + "people.csv", IoScenarios.CSV);
        try (Jedis jedis = new Jedis("localhost", PORT)) {
            try {
                IoScenarios.roundTrip("redisio", remote);
                assertTrue(jedis.get(folder + "people.csv").contains("bob"));
            } finally {
                jedis.del(folder + "people.csv");
            }
        }
    }
}
