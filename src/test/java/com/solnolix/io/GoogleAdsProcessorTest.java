package com.solnolix.io;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * An AdWords report downloaded as CSV by the GoogleAdsProcessor for the AWQL query it is given, signed
 * in with client id, secret and refresh token; the report download and the token endpoint are the
 * Google API stand-in under stubs/, which keeps the rows of each report in ads/&lt;customer&gt;/.
 */
class GoogleAdsProcessorTest {
    @TempDir
    Path dir;

    @Test
    void reportOfQueryIsDownloadedAsCsv() throws Exception {
        try (GoogleApis google = GoogleApis.start(dir)) {
            final String day = LocalDate.now().minusDays(1).toString();
            Files.writeString(Files.createDirectories(dir.resolve("ads/123-456-7890")).resolve("CAMPAIGN_PERFORMANCE_REPORT.csv"),
                    "Date,CampaignName,Impressions,Clicks\n" + day + ",Spring,100,4\n" + day + ",Autumn,50,0\n"
                            + LocalDate.now().minusDays(40) + ",Spring,70,9\n");
            final GoogleAdsProcessor ads = new GoogleAdsProcessor();
            ads.connect("123-456-7890", "app", "secret", false, "refreshtoken=rt1;devtoken=dev1",
                    "SELECT CampaignName, Clicks FROM CAMPAIGN_PERFORMANCE_REPORT WHERE Clicks > 0 DURING LAST_7_DAYS");
            try (InputStream in = ads.get(null, null)) {
                assertEquals("CampaignName,Clicks\nSpring,4\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }
}
