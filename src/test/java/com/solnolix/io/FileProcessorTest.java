/*
 * Puts two CSV files and one text file in an "in" folder, runs a scenario whose file task moves
 * every file matching *.csv to the folder of connection "done", and checks both folders
 * afterwards.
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
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Local files through the "file" transport, as a scenario's file task handles them.
 */
class FileProcessorTest {
    @TempDir
    Path dir;

    @Test
    void fileTaskMovesTheFilesThatMatchToAnotherFolder() throws Exception {
        final Path in = Files.createDirectory(dir.resolve("in"));
        final Path done = Files.createDirectory(dir.resolve("done"));
        Files.writeString(in.resolve("a.csv"), "id\n1\n");
        Files.writeString(in.resolve("b.csv"), "id\n2\n");
        Files.writeString(in.resolve("c.txt"), "keep");

        // TO names the destination connection "done", not a path; both connection URLs end in "/"
        // because they name folders.
        final EtlResponse response = EtlTestSupport.run("<scenario><name>files</name><destinations>"
                        + "<destination scope=\"single\"><name>move</name><load><connection>in</connection></load>"
                        + "<tasks><task><name>mv</name><class>file</class><connection>in</connection><variables>"
                        + "<variable name=\"ACTION\" value=\"move\"/><variable name=\"FILES\" value=\"*.csv\"/>"
                        + "<variable name=\"TO\" value=\"done\"/></variables></task></tasks></destination>"
                        + "</destinations></scenario>",
                IoScenarios.alias("in", "file", in + "/", null), IoScenarios.alias("done", "file", done + "/", null));

        assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
        // The moved file keeps its content.
        assertEquals("id\n2\n", Files.readString(done.resolve("b.csv")));
        assertTrue(Files.exists(done.resolve("a.csv")));
        // Both CSV files left the in folder, and c.txt does not match *.csv, so it was not moved.
        assertFalse(Files.exists(in.resolve("a.csv")) || Files.exists(in.resolve("b.csv")) || Files.exists(done.resolve("c.txt")));
    }
}
