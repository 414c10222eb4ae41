/*
 * Exercises the Redis transport against a Redis server that must already be running on the port
 * read from test.redis.port. Each test works under a random folder prefix and deletes its key with
 * a direct Jedis client in finally. One test hands a file URL to IoScenarios.roundTrip and reads
 * the key; the other calls the FileManagerTask write, list, read and delete methods on a folder
 * URL.
 */
package com.solnolix.io;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.task.common.FileManagerTask;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.Jedis;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Keys in Redis (the test server on test.redis.port) through the RedisProcessor transport: a file
 * is a key named by its path.
 */
class RedisProcessorTest {
    /**
     * Integer.getInteger reads a system property, not an environment variable, and falls back to
     * 56379 when the property is unset or not a number.
     */
    static final int PORT = Integer.getInteger("test.redis.port", 56379);

    @Test
    void tableGoesToCsvKeyAndBack() throws Exception {
        // A UUID in the path keeps the keys of separate or repeated runs apart on a shared server.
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

    @Test
    void savedFileIsListedReadAndDeletedUnderOneKey() throws Exception {
        final String folder = "/io-test-" + UUID.randomUUID() + "/";
        final Alias remote = IoScenarios.alias("remote", "com.solnolix.io.RedisProcessor",
                "redis://localhost:" + PORT + folder, null);
        try (Jedis jedis = new Jedis("localhost", PORT)) {
            try {
                FileManagerTask.write(remote, "t1.csv", "a;b", false);
                // The key is the URL path plus the file name, as in /io-test-<uuid>/t1.csv, and
                // its value is the written text.
                assertEquals("a;b", jedis.get(folder + "t1.csv"));
                assertEquals(List.of("t1.csv"), FileManagerTask.listFiles(remote, "*.csv"));
                assertEquals("a;b", new String(FileManagerTask.readAsStream(remote, "t1.csv").readAllBytes(),
                        StandardCharsets.UTF_8));
                assertTrue(FileManagerTask.delete(remote, "t1.csv"));
            } finally {
                // Deleting again in finally clears the key when an assertion above failed before
                // the task's own delete ran.
                jedis.del(folder + "t1.csv");
            }
        }
    }
}
