package com.solnolix.io;

import com.solnolix.etl.EtlTestSupport;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.engine.EtlResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Google Analytics reports read into a table by the GoogleAnalyticsConnector over the
 * GoogleAnalyticsProcessor transport; the Reporting and management APIs and the token endpoint are the
 * Google API stand-in under stubs/, which sums the rows of analytics/&lt;view&gt;/report.csv.
 */
class GoogleAnalyticsProcessorTest {
    @TempDir
    Path dir;

    private static String daysAgo(final int days) {
        return LocalDate.now().minusDays(days).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    @Test
    void reportOfViewGoesToTable() throws Exception {
        try (GoogleApis google = GoogleApis.start(dir)) {
            Files.writeString(Files.createDirectories(dir.resolve("analytics/5001")).resolve("report.csv"),
                    "ga:date,ga:country,ga:sessions\n" + daysAgo(1) + ",Canada,3\n" + daysAgo(1) + ",France,2\n"
                            + daysAgo(3) + ",Canada,4\n" + daysAgo(30) + ",Canada,100\n");
            final Alias ga = IoScenarios.alias("ga", "com.solnolix.io.GoogleAnalyticsProcessor", "5001",
                    "com.solnolix.etl.connector.google_analytics.GoogleAnalyticsConnector");
            ga.setPassword(google.serviceAccountKey());
            // the query comes from a properties file
            ga.setParams(Files.writeString(dir.resolve("ga.properties"),
                    "ga-dimensions=ga:country\nga-metrics=ga:sessions\nga-start-date=7daysAgo\nstripga=true\n").toString());

            final EtlResponse response = EtlTestSupport.run(IoScenarios.copy("ga", "db", "visits", null), ga,
                    EtlTestSupport.h2("db", "gaio"));

            assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
            assertEquals(List.of("Canada|7", "France|2"), EtlTestSupport.sql("gaio", "select country, sessions from visits order by 1"));
        }
    }

    @Test
    void siteUrlPicksViewOfItsWebProperty() throws Exception {
        try (GoogleApis google = GoogleApis.start(dir)) {
            Files.createDirectories(dir.resolve("analytics/5001"));
            Files.writeString(Files.createDirectories(dir.resolve("analytics/5002")).resolve("view.properties"),
                    "websiteUrl=https://shop.example\n");
            final GoogleAnalyticsProcessor ga = new GoogleAnalyticsProcessor();
            ga.connect("none", null, google.serviceAccountKey(), false, "siteurl=https://shop.example", null);
            assertEquals("5002", ga.getList(null, null, false, -1).get(0).getName());
        }
    }
}
