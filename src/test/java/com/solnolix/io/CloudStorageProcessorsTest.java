/*
 * Each test starts an S3StandIn server on a port the OS picks, makes the folder that serves as
 * bucket "sales", and sets the client library system properties for both the S3 and the GCS
 * transport. stop restores those properties from the saved map, so each test leaves the JVM
 * settings as it found them. The tests round-trip a CSV table through each transport, run file
 * tasks, and save and delete a file through EtlService, checking the bucket folder on disk after
 * each step.
 */
package com.solnolix.io;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.model.ConnectionAlias;
import com.solnolix.etl.model.DeleteRequest;
import com.solnolix.etl.model.SaveRequest;
import com.solnolix.etl.service.EtlService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.s3.S3StandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Objects in an Amazon S3 bucket (CloudStorageProcessor) and in a Google Cloud Storage bucket
 * through its XML API (GoogleStorageProcessor); the host is the S3 stand-in under stubs/, which
 * keeps bucket "sales" as a folder, reached through the connection's "endpoint" param and the
 * client library's port and plain-HTTP settings given as system properties.
 */
class CloudStorageProcessorsTest {
    /**
     * Transports are named by fully qualified class name.
     */
    static final String S3 = "com.solnolix.io.CloudStorageProcessor";
    static final String GCS = "com.solnolix.io.GoogleStorageProcessor";

    @TempDir
    Path dir;
    S3StandIn server;
    /**
     * The value each property had before the test, null when it was unset.
     */
    final Map<String, String> saved = new HashMap<>();

    @BeforeEach
    void start() throws Exception {
        server = S3StandIn.start(0, dir);
        Files.createDirectory(dir.resolve("sales"));
        // The properties set the client's HTTP port to the server's, allow plain HTTP, and keep
        // bucket names in the path rather than in the host name, so "localhost" works as the
        // endpoint.
        for (String[] prop : new String[][]{{"s3service.s3-endpoint-http-port", "" + server.getPort()},
                {"s3service.https-only", "false"}, {"s3service.disable-dns-buckets", "true"},
                {"gsservice.gs-endpoint-http-port", "" + server.getPort()},
                {"gsservice.https-only", "false"}, {"gsservice.disable-dns-buckets", "true"}}) {
            // The old value is kept before it is overwritten so stop can put it back.
            saved.put(prop[0], System.getProperty(prop[0]));
            System.setProperty(prop[0], prop[1]);
        }
    }

    @AfterEach
    void stop() {
        server.stop();
        saved.forEach((key, value) -> {
            // System.setProperty rejects a null value, so a property that was unset before is
            // cleared instead.
            if (value == null) System.clearProperty(key); else System.setProperty(key, value);
        });
    }

    static Alias remote(final String transport, final String params) {
        final Alias alias = IoScenarios.alias("remote", transport, "sales/out/people.csv", IoScenarios.CSV);
        alias.setUserId("key");
        alias.setPassword("secret");
        // The endpoint names only the host; the port comes from the system properties. Extra
        // params must begin with ";" to join this list.
        alias.setParams("endpoint=localhost" + params);
        return alias;
    }

    List<String> objects() throws Exception {
        try (var files = Files.list(dir.resolve("sales/out"))) {
            return files.map(file -> file.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void tableGoesToCsvObjectInS3BucketAndBack() throws Exception {
        IoScenarios.roundTrip("s3io", remote(S3, ""));
        assertTrue(Files.readString(dir.resolve("sales/out/people.csv")).contains("ann"));
    }

    @Test
    void tableGoesToS3InPartsWhenMultipartSizeIsSet() throws Exception {
        // 5242880 is 5 * 1024 * 1024, so the part size is 5 MiB; even a table far smaller than one
        // part must come back intact when it is set.
        IoScenarios.roundTrip("s3partsio", remote(S3, ";multipartsize=5242880"));
        assertTrue(Files.readString(dir.resolve("sales/out/people.csv")).contains("bob"));
    }

    @Test
    void tableGoesToCsvObjectInGcsBucketAndBack() throws Exception {
        IoScenarios.roundTrip("gcsio", remote(GCS, ""));
        assertTrue(Files.readString(dir.resolve("sales/out/people.csv")).contains("ann"));
    }

    @Test
    void fileTasksCopyRenameListAndDeleteObjects() throws Exception {
        for (String transport : new String[]{S3, GCS}) {
            // The two class names are 37 and 38 characters long, so the scenarios get the distinct
            // names "files37" and "files38".
            IoScenarios.roundTrip("files" + transport.length(), remote(transport, ""));
            IoScenarios.manageFiles(remote(transport, ""));
            assertEquals(List.of("people.bak"), objects(), transport);
            // The copy is removed so the next transport's check sees only what it produced itself.
            Files.delete(dir.resolve("sales/out/people.bak"));
        }
    }

    @Test
    void serviceSavesFileInNewFolderThenDeletesIt() throws Exception {
        for (String transport : new String[]{S3, GCS}) {
            final ConnectionAlias bucket = new ConnectionAlias();
            bucket.setTransport(transport);
            // The URL ends in "/" and names a folder; the file name adds a subfolder, which
            // setCreateFolder(true) asks the save to make.
            bucket.setUrl("sales/out/");
            bucket.setUserId("key");
            bucket.setPassword("secret");
            bucket.setParams("endpoint=localhost");
            final SaveRequest save = new SaveRequest();
            save.setDestination(bucket);
            save.setFileName("today/note.txt");
            save.setData("hello");
            save.setCreateFolder(true);
            new EtlService().save(null, save);
            assertEquals("hello", Files.readString(dir.resolve("sales/out/today/note.txt")), transport);

            final DeleteRequest delete = new DeleteRequest();
            delete.setDestination(bucket);
            delete.setFileName("today/note.txt");
            // delete returns true when the object was removed; the next line checks that it is
            // gone from disk.
            assertTrue(new EtlService().delete(null, delete), transport);
            assertFalse(Files.exists(dir.resolve("sales/out/today/note.txt")), transport);
        }
        // Listing sales/out after both transports shows only the folder that was made, now without
        // the file.
        assertEquals(List.of("today"), objects(), "the folder made for the file stays");
    }
}
