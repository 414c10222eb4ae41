package com.solnolix.io;

import com.solnolix.etl.common.Alias;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Files in a user's OneDrive for Business through the OneDriveBusinessProcessor transport; the
 * library is the stand-in under stubs/, which keeps the server's files in a local folder: the
 * folders of the URL are under the user's personal site's Documents library.
 */
class OneDriveBusinessProcessorTest {
    @TempDir
    Path dir;
    String old;
    Path documents;
    Alias remote;

    @BeforeEach
    void start() throws Exception {
        old = System.getProperty("share.local.root");
        System.setProperty("share.local.root", dir.toString());
        documents = Files.createDirectories(dir.resolve("corp-my.sharepoint.com/personal/etl_corp_com/Documents/out"));
        remote = IoScenarios.alias("remote", "com.solnolix.io.OneDriveBusinessProcessor",
                "https://corp-my.sharepoint.com/personal/etl_corp_com/out/people.csv", IoScenarios.CSV);
        remote.setUserId("etl@corp.com");
        remote.setPassword("secret");
    }

    @AfterEach
    void stop() {
        if (old == null) System.clearProperty("share.local.root"); else System.setProperty("share.local.root", old);
    }

    @Test
    void tableGoesToCsvFileInUsersDocumentsAndBack() throws Exception {
        IoScenarios.roundTrip("onedriveio", remote);
        assertTrue(Files.readString(documents.resolve("people.csv")).contains("bob"));
    }

    @Test
    void fileTasksCopyRenameListAndDeleteFiles() throws Exception {
        IoScenarios.roundTrip("onedrivefiles", remote);
        IoScenarios.manageFiles(remote);
        try (var files = Files.list(documents)) {
            assertEquals(List.of("people.bak"), files.map(f -> f.getFileName().toString()).collect(Collectors.toList()));
        }
    }
}
