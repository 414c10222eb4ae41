/*
 * Each test starts the local Dropbox API server from DropboxStandIn, storing files under a
 * temporary folder, and builds a CSV alias whose URL path is /out/people.csv, with an access token
 * as password and the local server as the "endpoint" param. The tests round-trip a table, run file
 * tasks, and write files with FileManagerTask, checking the folder tree that results.
 */
package com.solnolix.io;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.task.common.FileManagerTask;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.dropbox.DropboxStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Files in Dropbox through the DropboxProcessor transport; the API is the local stand-in under
 * stubs/, reached through the connection's "endpoint" param.
 */
class DropboxProcessorTest {
    @TempDir
    Path dir;
    HttpServer server;
    Alias remote;

    @BeforeEach
    void start() throws Exception {
        server = DropboxStandIn.start(0, dir);
        // Only the path of this URL decides where the file lands (dir/out/people.csv); the
        // endpoint param decides which server is called.
        remote = IoScenarios.alias("remote", "com.solnolix.io.DropboxProcessor",
                "https://api.dropboxapi.com/out/people.csv", IoScenarios.CSV);
        remote.setPassword("access-token");
        remote.setParams("endpoint=http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void tableGoesToCsvFileInDropboxAndBack() throws Exception {
        IoScenarios.roundTrip("dropboxio", remote);
        assertTrue(Files.readString(dir.resolve("out/people.csv")).contains("bob"));
    }

    @Test
    void fileTasksCopyRenameListAndDeleteFiles() throws Exception {
        IoScenarios.roundTrip("dropboxfiles", remote);
        IoScenarios.manageFiles(remote);
        try (var files = Files.list(dir.resolve("out"))) {
            // After the file tasks only the renamed copy is left in out.
            assertEquals(List.of("people.bak"), files.map(f -> f.getFileName().toString()).collect(Collectors.toList()));
        }
    }

    @Test
    void saveMakesItsFolderAndFindsItMadeTheNextTime() throws Exception {
        // The final true lets the write make the missing out folder; the second write must then
        // find the folder and reuse it.
        FileManagerTask.write(remote, "t1.csv", "a", true);
        FileManagerTask.write(remote, "t2.csv", "b", true);
        assertEquals("b", Files.readString(dir.resolve("out/t2.csv")));
        // The top folder holds only out, so the second write did not make another folder.
        try (var files = Files.list(dir)) {
            assertEquals(List.of("out"), files.map(f -> f.getFileName().toString()).collect(Collectors.toList()));
        }
        // With the URL path at the root, the next write goes straight into dir.
        remote.setUrl("https://api.dropboxapi.com/people.csv");
        FileManagerTask.write(remote, "t0.csv", "c", true);
        assertEquals("c", Files.readString(dir.resolve("t0.csv")));
    }
}
