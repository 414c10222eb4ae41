/*
 * Copies a one-row H2 table into a connection whose transport discards what it is given and whose
 * URL names a file in a temporary folder. It then checks that the run succeeded and that no file
 * appeared at that path.
 */
package com.solnolix.io;

import com.solnolix.etl.EtlTestSupport;
import com.solnolix.etl.core.engine.EtlResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The transport that discards what is written to it: the load succeeds and nothing is stored.
 */
class NullProcessorTest {
    @TempDir
    Path dir;

    @Test
    void loadIntoNullConnectionSucceedsAndWritesNothing() throws Exception {
        EtlTestSupport.sql("nullio", "create table people(id int, name varchar(20))", "insert into people values(1,'ann')");
        final Path file = dir.resolve("people.csv");

        final EtlResponse response = EtlTestSupport.run(IoScenarios.copy("db", "out", "people", "select * from people"),
                EtlTestSupport.h2("db", "nullio"),
                IoScenarios.alias("out", "com.solnolix.io.NullProcessor", file.toString(), IoScenarios.CSV));

        assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
        // The URL names a real, writable path, so the absent file shows that the output was
        // dropped and not that the path failed to resolve.
        assertFalse(Files.exists(file));
    }
}
