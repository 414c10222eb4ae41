/*
 * Writes a report CSV and a user's activity JSON under the folder that GoogleApis serves. It then
 * initialises two metadata classes against view 5001 and compares the column names they return.
 * The try-with-resources closes the API server after both checks.
 */
package com.solnolix.etl.metadata.google_analytics;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.GenericFileDriver;
import com.solnolix.etl.metadata.FileMetadata;
import com.solnolix.io.GoogleApis;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The columns of a Google Analytics view (the report's dimensions and metrics) and of a user's
 * activity (the fields of a session), as the connection tree browses those connections; the data is
 * served by the Google API stand-in.
 */
class GoogleAnalyticsMetadataTest {
    @TempDir
    Path dir;

    /**
     * The view id 5001 is both the alias url and the object name. The service account key from
     * GoogleApis goes in the password. The result is column 0 of each "Columns" record.
     */
    private static List<String> columns(final FileMetadata metadata, final String transport, final String params,
                                        final String key) throws Exception {
        final Alias alias = new Alias();
        alias.setName("ga");
        alias.setUrl("5001");
        alias.setTransport(transport);
        alias.setPassword(key);
        alias.setParams(params);
        metadata.init(null, alias, new GenericFileDriver());
        final DataSet columns = metadata.getMetadataByType("5001", null, "5001", "Columns");
        final List<String> names = new ArrayList<>();
        for (int row = 0; row < columns.getRecordCount(); row++)
            names.add(String.valueOf(columns.getFieldValue(row, 0)));
        return names;
    }

    @Test
    void columnsOfReportAndOfUserActivity() throws Exception {
        try (GoogleApis google = GoogleApis.start(dir)) {
            // The layout is analytics/<view>/activity. resolveSibling puts report.csv inside the
            // view folder, next to the activity folder.
            final Path view = Files.createDirectories(dir.resolve("analytics/5001/activity"));
            // The ga:date value is today's date with its dashes removed, giving digits only.
            Files.writeString(view.resolveSibling("report.csv"), "ga:date,ga:country,ga:sessions\n"
                    + LocalDate.now().toString().replace("-", "") + ",Canada,3\n");
            // c1.json matches the userid=c1 param. It holds one session whose activities array is
            // empty.
            Files.writeString(view.resolve("c1.json"), "[{\"sessionId\":\"s1\",\"sessionDate\":\""
                    + LocalDate.now() + "\",\"activities\":[]}]");

            // Only ga:country is requested as a dimension. The ga:date column of the CSV is
            // therefore absent, while the metric ga:sessions is kept.
            assertEquals(List.of("GA:COUNTRY", "GA:SESSIONS"), columns(new GoogleAnalyticsMetadata(),
                    "com.solnolix.io.GoogleAnalyticsProcessor", "ga-dimensions=ga:country", google.serviceAccountKey()));
            // The session fields come back in alphabetical order, not in the JSON order sessionId,
            // sessionDate, activities.
            assertEquals(List.of("ACTIVITIES", "SESSIONDATE", "SESSIONID"), columns(new GoogleUserActivitySearchMetadata(),
                    "com.solnolix.io.GoogleUserActivitySearchProcessor", "userid=c1", google.serviceAccountKey()));
        }
    }
}
