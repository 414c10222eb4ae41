package com.solnolix.io;

import com.solnolix.etl.EtlTestSupport;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.engine.EtlResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The sessions of one user read into a table by the GoogleUserActivitySearchConnector over the
 * GoogleUserActivitySearchProcessor transport; the search and the token endpoint are the Google API
 * stand-in under stubs/, which keeps the sessions in analytics/&lt;view&gt;/activity/&lt;user&gt;.json.
 */
class GoogleUserActivitySearchProcessorTest {
    @TempDir
    Path dir;

    @Test
    void sessionsOfUserInDatesGoToTable() throws Exception {
        try (GoogleApis google = GoogleApis.start(dir)) {
            Files.writeString(Files.createDirectories(dir.resolve("analytics/5001/activity")).resolve("c1.json"),
                    "[{\"sessionId\":\"s1\",\"deviceCategory\":\"desktop\",\"sessionDate\":\"" + LocalDate.now().minusDays(1)
                            + "\",\"activities\":[{\"activityType\":\"PAGEVIEW\",\"pageview\":{\"pagePath\":\"/home\"}}]},"
                            + "{\"sessionId\":\"s0\",\"deviceCategory\":\"mobile\",\"sessionDate\":\"" + LocalDate.now().minusDays(9)
                            + "\",\"activities\":[]}]");
            final Alias ga = IoScenarios.alias("ga", "com.solnolix.io.GoogleUserActivitySearchProcessor", "5001",
                    "com.solnolix.etl.connector.google_analytics.GoogleUserActivitySearchConnector");
            ga.setPassword(google.serviceAccountKey());
            ga.setParams("userid=c1");

            final EtlResponse response = EtlTestSupport.run(IoScenarios.copy("ga", "db", "visits", null), ga,
                    EtlTestSupport.h2("db", "gauasio"));

            assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
            // the session of nine days ago is out of the default dates (yesterday to today)
            assertEquals(List.of("s1|desktop|" + LocalDate.now().minusDays(1)),
                    EtlTestSupport.sql("gauasio", "select sessionid, devicecategory, sessiondate from visits"));
        }
    }
}
