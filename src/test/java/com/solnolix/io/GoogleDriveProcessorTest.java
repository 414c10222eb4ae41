package com.solnolix.io;

import com.solnolix.etl.common.Alias;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Files in a shared Google Drive folder through the GoogleDriveProcessor transport, signed in with
 * a service account key; Drive and its token endpoint are the Google API stand-in under stubs/, which
 * keeps the drive in a folder (drive/team is the shared folder "team").
 */
class GoogleDriveProcessorTest {
    @TempDir
    Path dir;

    @Test
    void tableGoesToCsvFileInSharedFolderAndBack() throws Exception {
        try (GoogleApis google = GoogleApis.start(dir)) {
            // an older file of the name is updated in place
            Files.writeString(Files.createDirectories(dir.resolve("drive/team/out")).resolve("people.csv"), "old\n");
            final Alias remote = IoScenarios.alias("remote", "com.solnolix.io.GoogleDriveProcessor",
                    "team/out/people.csv", IoScenarios.CSV);
            remote.setPassword(google.serviceAccountKey());
            IoScenarios.roundTrip("gdriveio", remote);
            assertEquals("1,ann", Files.readAllLines(dir.resolve("drive/team/out/people.csv")).get(1));
        }
    }

    @Test
    void folderIsListedPastFirstPageAndManaged() throws Exception {
        try (GoogleApis google = GoogleApis.start(dir)) {
            final Path folder = Files.createDirectories(dir.resolve("drive/team/in"));
            for (int i = 0; i < 130; i++)
                Files.writeString(folder.resolve("f" + i + ".csv"), "x\n");
            final GoogleDriveProcessor drive = new GoogleDriveProcessor();
            drive.connect("team", null, google.serviceAccountKey(), false, null, null);

            // Drive answers 100 files a page
            assertEquals(130, drive.getList("/in/", "*.csv", false, -1).size());
            assertTrue(drive.delete("/in/", "f7.csv"));
            assertFalse(Files.exists(folder.resolve("f7.csv")));
            assertTrue(drive.mkDir("in/done"));
            assertTrue(Files.isDirectory(folder.resolve("done")));
        }
    }
}
