/*
 * Writes a spreadsheet document as JSON into the folder that GoogleApis serves. It initialises
 * GoogleSheetsMetadata with book1 as url and the service account key as password, then asks for
 * the columns of one sheet. The names are taken from column 0 of each returned record and
 * compared.
 */
package com.solnolix.etl.metadata.google_sheets;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.GenericFileDriver;
import com.solnolix.io.GoogleApis;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The columns of a worksheet as the connection tree browses a Google Sheets connection: the header
 * row of the sheet, read by the connector over the transport from the Google API stand-in.
 */
class GoogleSheetsMetadataTest {
    @TempDir
    Path dir;

    @Test
    void columnsOfWorksheetComeFromItsHeaderRow() throws Exception {
        try (GoogleApis google = GoogleApis.start(dir)) {
            // Sheet1 has no values. The people sheet holds a header row and one data row, and only
            // its header becomes columns.
            Files.writeString(dir.resolve("sheets/book1.json"), "{\"sheets\":[{\"title\":\"Sheet1\"},{\"title\":\"people\","
                    + "\"values\":[[\"id\",\"name\",\"joined\"],[\"1\",\"ann\",\"2024-01-02\"]]}]}");
            final Alias alias = new Alias();
            alias.setName("sheets");
            alias.setUrl("book1");
            alias.setTransport("com.solnolix.io.GoogleSheetsProcessor");
            alias.setPassword(google.serviceAccountKey());
            final GoogleSheetsMetadata metadata = new GoogleSheetsMetadata();
            metadata.init(null, alias, new GenericFileDriver());

            // The object name joins the spreadsheet and the sheet title with a bar,
            // "book1|people". The header id,name,joined comes back upper-cased.
            final DataSet columns = metadata.getMetadataByType("book1|people", null, "book1|people", "Columns");

            final List<String> names = new ArrayList<>();
            for (int row = 0; row < columns.getRecordCount(); row++)
                names.add(String.valueOf(columns.getFieldValue(row, 0)));
            assertEquals(List.of("ID", "NAME", "JOINED"), names);
        }
    }
}
