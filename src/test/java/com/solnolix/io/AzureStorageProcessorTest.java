/*
 * Each test starts the local blob server from AzureBlobStandIn on a port the OS picks, storing
 * blobs under a temporary folder, and builds a CSV alias for container path etl/out/people.csv.
 * The account name goes in as user id, a Base64 key as password, and the server URL with the
 * account as its path as the "endpoint" param. The tests round-trip a table through IoScenarios,
 * then check the files the server wrote. The server is stopped after each test.
 */
package com.solnolix.io;

import com.solnolix.etl.common.Alias;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.azure.AzureBlobStandIn;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Blobs in Azure Blob storage through the AzureStorageProcessor transport; the service is the
 * local stand-in under stubs/, reached through the connection's "endpoint" param.
 */
class AzureStorageProcessorTest {
    @TempDir
    Path dir;
    HttpServer server;
    Alias remote;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the OS choose a free port; it is read back when the endpoint is built.
        server = AzureBlobStandIn.start(0, dir);
        remote = IoScenarios.alias("remote", "com.solnolix.io.AzureStorageProcessor", "etl/out/people.csv",
                IoScenarios.CSV);
        remote.setUserId("devaccount");
        // The key is Base64-encoded, the form in which account keys are given.
        remote.setPassword(Base64.getEncoder().encodeToString("account-key".getBytes(StandardCharsets.UTF_8)));
        // The endpoint ends in the account name, so the server keeps blobs under dir/devaccount.
        remote.setParams("endpoint=http://127.0.0.1:" + server.getAddress().getPort() + "/devaccount");
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /** @return the names of the blobs in the container */
    List<String> blobs() throws Exception {
        // The server stores each blob as a file named by the URL-encoded blob name, so names are
        // decoded here and sorted so the comparison does not depend on listing order.
        try (var files = Files.list(dir.resolve("devaccount/etl"))) {
            return files.map(f -> java.net.URLDecoder.decode(f.getFileName().toString(), StandardCharsets.UTF_8))
                    .sorted().collect(Collectors.toList());
        }
    }

    @Test
    void tableGoesToCsvBlobInContainerAndBack() throws Exception {
        IoScenarios.roundTrip("azureio", remote);
        // The first path segment, etl, is the container; the rest, with its leading slash, is the
        // blob name.
        assertEquals(List.of("/out/people.csv"), blobs());
        // The blob's file name is URLEncoder.encode of "/out/people.csv", which is
        // "%2Fout%2Fpeople.csv".
        assertTrue(Files.readString(dir.resolve("devaccount/etl/" + URLEncoder.encode("/out/people.csv",
                StandardCharsets.UTF_8))).contains("bob"));
    }

    @Test
    void fileTasksCopyRenameListAndDeleteBlobs() throws Exception {
        IoScenarios.roundTrip("azurefiles", remote);
        IoScenarios.manageFiles(remote);
        // After the file tasks only the renamed copy is left in the container.
        assertEquals(List.of("/out/people.bak"), blobs());
    }
}
