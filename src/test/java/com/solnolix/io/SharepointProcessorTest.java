package com.solnolix.io;

import com.solnolix.etl.common.Alias;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Files in a SharePoint document library through the SharepointProcessor transport; the library
 * is the stand-in under stubs/, which keeps the server's files in a local folder.
 */
class SharepointProcessorTest {
    @TempDir
    Path dir;

    @Test
    void tableGoesToCsvFileInSiteLibraryAndBack() throws Exception {
        final String old = System.getProperty("share.local.root");
        System.setProperty("share.local.root", dir.toString());
        try {
            Files.createDirectories(dir.resolve("intranet/sales/out"));
            final Alias remote = IoScenarios.alias("remote", "com.solnolix.io.SharepointProcessor",
                    "https://intranet/out/people.csv", IoScenarios.CSV);
            remote.setUserId("etl");
            remote.setPassword("secret");
            remote.setParams("site=sales");
            IoScenarios.roundTrip("sharepointio", remote);
            assertTrue(Files.readString(dir.resolve("intranet/sales/out/people.csv")).contains("bob"));
        } finally {
            if (old == null) System.clearProperty("share.local.root"); else System.setProperty("share.local.root", old);
        }
    }
}
