package com.solnolix.io;

import com.google.gson.JsonParser;
import com.solnolix.etl.common.Alias;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A table written to a worksheet of a Google spreadsheet and read back by the GoogleSheetsConnector
 * over the GoogleSheetsProcessor transport; Sheets and its token endpoint are the Google API stand-in
 * under stubs/, which keeps each spreadsheet as a JSON file (sheets/&lt;id&gt;.json).
 */
class GoogleSheetsProcessorTest {
    @TempDir
    Path dir;

    @Test
    void tableReplacesWorksheetOfTableNameAndComesBack() throws Exception {
        try (GoogleApis google = GoogleApis.start(dir)) {
            // the worksheet of the table holds more cells than the new data: they are cleared
            final Path book = Files.writeString(dir.resolve("sheets/book1.json"), "{\"sheets\":[{\"title\":\"Sheet1\"},"
                    + "{\"title\":\"people\",\"values\":[[\"a\",\"b\",\"c\"],[\"1\",\"2\",\"3\"],[\"4\",\"5\",\"6\"],[\"7\"]]}]}");
            final Alias remote = IoScenarios.alias("remote", "com.solnolix.io.GoogleSheetsProcessor", "book1",
                    "com.solnolix.etl.connector.google_sheets.GoogleSheetsConnector");
            remote.setPassword(google.serviceAccountKey());
            IoScenarios.roundTrip("gsheetsio", remote);
            assertEquals("[[\"ID\",\"NAME\"],[\"1\",\"ann\"],[\"2\",\"bob\"]]", JsonParser.parseString(Files.readString(book))
                    .getAsJsonObject().getAsJsonArray("sheets").get(1).getAsJsonObject().get("values").toString());
        }
    }
}
