package com.solnolix.io;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.solnolix.util.Utils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The credentials the Google transports sign in with, by the "authentication" property: a service
 * account key (its token_uri) or an OAuth2 client and refresh token (the google.oauth2.token.url
 * endpoint); tokens come from the Google API stand-in under stubs/.
 */
class GoogleAuthTest {
    @TempDir
    Path dir;

    @Test
    void serviceAccountAndOAuth2CredentialsGetTokens() throws Exception {
        try (GoogleApis google = GoogleApis.start(dir)) {
            final List<String> scopes = List.of("https://www.googleapis.com/auth/drive");
            final GoogleAuth auth = new GoogleAuth();

            final GoogleCredential account = auth.getGoogleCredentials("etl@etl.iam.gserviceaccount.com",
                    google.serviceAccountKey(), scopes, Utils.getProperties(null));
            assertTrue(account.refreshToken() && account.getAccessToken().startsWith("standin-"));

            final GoogleCredential user = auth.getGoogleCredentials(null, null, scopes,
                    Utils.getProperties("authentication=OAuth2;oauth2=refresh_token=rt1&client_id=app&client_secret=s"));
            assertTrue(user.refreshToken() && user.getAccessToken().startsWith("standin-"));
        }
    }

    @Test
    void otherServiceAccountOrMissingRefreshTokenIsRefused() throws Exception {
        try (GoogleApis google = GoogleApis.start(dir)) {
            final List<String> scopes = List.of("https://www.googleapis.com/auth/drive");
            final GoogleAuth auth = new GoogleAuth();
            assertEquals("Wrong service account email", assertThrows(Exception.class, () -> auth.getGoogleCredentials(
                    "other@etl.iam.gserviceaccount.com", google.serviceAccountKey(), scopes, Utils.getProperties(null))).getMessage());
            assertEquals("OAuth2 token is required", assertThrows(Exception.class, () -> auth.getGoogleCredentials(
                    null, null, scopes, Utils.getProperties("authentication=OAuth2"))).getMessage());
        }
    }
}
