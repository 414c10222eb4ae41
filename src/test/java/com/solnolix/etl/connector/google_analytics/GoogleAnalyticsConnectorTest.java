/*
 * Reads a Google Analytics report longer than one page. GoogleApis is started on the temporary
 * folder and serves report.csv from analytics/5001. The Alias URL is that folder name and its
 * password is the service-account key from GoogleApis. GoogleAnalyticsConnectorParams is
 * initialised from the Alias, and the connector populates the DataSet with every row.
 */
package com.solnolix.etl.connector.google_analytics;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.GenericFileDriver;
import com.solnolix.io.GoogleApis;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A Google Analytics report longer than one page (1000 rows) is read whole: the connector asks the
 * transport for the next page by its token until there is none (Google API stand-in under stubs/).
 */
class GoogleAnalyticsConnectorTest {
    @TempDir
    Path dir;

    @Test
    void allPagesOfReportAreRead() throws Exception {
        try (GoogleApis google = GoogleApis.start(dir)) {
            // LocalDate.toString gives yyyy-MM-dd. Removing the dashes gives the yyyyMMdd form
            // written in the ga:date column.
            final String day = LocalDate.now().toString().replace("-", "");
            final StringBuilder csv = new StringBuilder("ga:date,ga:city,ga:sessions\n");
            // 1205 rows means a full page of 1000 and then 205 more. Cities c10000 to c11204 are
            // all distinct.
            for (int i = 0; i < 1205; i++)
                csv.append(day).append(",c").append(10000 + i).append(",1\n");
            Files.writeString(Files.createDirectories(dir.resolve("analytics/5001")).resolve("report.csv"), csv);
            final Alias alias = new Alias();
            alias.setUrl("5001");
            alias.setTransport("com.solnolix.io.GoogleAnalyticsProcessor");
            alias.setPassword(google.serviceAccountKey());
            // The assertion reads the city column as CITY.
            alias.setParams("ga-dimensions=ga:city;stripga=true");
            final GoogleAnalyticsConnectorParams params = new GoogleAnalyticsConnectorParams();
            params.init(alias);
            final DataSet dataSet = new DataSet();
            dataSet.setName("cities");

            new GoogleAnalyticsConnector().populate(params, dataSet, new GenericFileDriver());

            assertEquals(1205, dataSet.getRecordCount());
            // Row 1204 is the last one, 10000 + 1204 = 11204, so it can only be there if the
            // second page was read.
            assertEquals("c11204", dataSet.getFieldValue(1204, "CITY"));
        }
    }
}
