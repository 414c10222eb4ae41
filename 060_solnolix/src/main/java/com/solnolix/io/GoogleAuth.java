/*
 * Builds Google credentials for the connectors from either a service account JSON key or an OAuth2
 * client id, secret and refresh token, and holds the shared HTTP transport, JSON factory and
 * application name used by the Google API clients. getGoogleCredentials picks the path from the
 * authentication property, defaulting to the service account. setRootUrl and getTokenUrl let
 * configuration redirect API and token traffic, and the Ads variant builds an
 * OfflineCredentials-based credential against the same token endpoint.
 */
package com.solnolix.io;

import com.google.api.ads.common.lib.auth.OfflineCredentials;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.services.AbstractGoogleClient;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.solnolix.config.SystemConfig;
import com.solnolix.util.FileUtils;
import com.solnolix.util.OAuth2Utils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.encryption.SymmetricEncryptor;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 *
 * Simple class that authorizes to Google with the provided credentials.
 *
 */
public class GoogleAuth {
  public static final String AUTH_TYPE_PROP = "authentication";

  public static final String OAUTH2_CLIENT_ID = "google.app.id";
  public static final String OAUTH2_CLIENT_SECRET = "google.app.secret";
  public static final String REFRESH_TOKEN_PROP = "refreshtoken";
  public static final String DEVELOPER_TOKEN_PROP = "devtoken";

  protected static final String APPLICATION_NAME
      = "Solnolix ETL Framework";
  protected static final JsonFactory JSON_FACTORY
      = GsonFactory.getDefaultInstance();
  /**
   * Created once in the static block; stays null if creating it failed, and every credential and
   * client built here then receives null.
   */
  protected static HttpTransport HTTP_TRANSPORT = null;

  public static final String SERVICE_ACCOUNT_AUTH_TYPE = "Service account";
  public static final String OAUTH2_AUTH_TYPE = "OAuth2";

  public static final String DEF_AUTH_TYPE = SERVICE_ACCOUNT_AUTH_TYPE;

  /**
   * Property with one root URL for all the Google APIs (e.g. a local stand-in); not set, each API
   * keeps its own.
   */
  public static final String ROOT_URL_PROP = "google.api.root.url";
  /**
   * Property with the OAuth2 token endpoint of client id, secret and refresh token credentials;
   * Google's when not set. A service account key names its own (token_uri).
   */
  public static final String TOKEN_URL_PROP = "google.oauth2.token.url";

  static {
    // Failure is logged rather than thrown so the class still loads.
    try {
      HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
    } catch (Throwable ex) {
      Logger.log(3, EtlLogger.class,
          "Error instantiating http transport", ex);
    }
  }

  /**
   * The key JSON comes from password when it is non-empty, otherwise from the classpath resource
   * named by creds.
   */
  public GoogleCredential authorizeServiceAccount(String user, String password,
                                                  List<String> scopes, String creds) throws Exception {
    GoogleCredential credential = null;

    // The bundled key may be stored encrypted or plain: decryption is tried first and a
    // GeneralSecurityException falls back to the raw text.
    if (Utils.isNothing(password)) {
      TypedKeyValue<String, Long> key = FileUtils.readTextFromStream(GoogleAuth.class.getClassLoader()
          .getResourceAsStream(creds), -1L);

      String serviceAccount = null;

      try {
        serviceAccount = SymmetricEncryptor.decrypt(key.getKey());
      } catch (GeneralSecurityException ex) {
        serviceAccount = key.getKey();
      }

      try {
        credential = GoogleCredential.fromStream(
            Utils.getInputStreamFromString(serviceAccount),
            HTTP_TRANSPORT, JSON_FACTORY)
            .createScoped(scopes);

        // A non-empty user must equal the key's service account id; an empty user or an id-less
        // credential skips the check.
        if (credential != null &&
            !Utils.isNothing(credential.getServiceAccountId()) &&
            !Utils.isNothing(user) &&
            !credential.getServiceAccountId().equals(user)) {
          throw new Exception("Wrong service account email");
        }
      } catch (Throwable ex) {
        // The mismatch exception thrown above is caught here too and rethrown unchanged because
        // its message is non-empty; only message-less failures become "Not authorized".
        if (Utils.isNothing(ex.getMessage()))
          throw new Exception("Not authorized");
        else
          throw ex;
      }
    } else {
      // Same parsing, scoping and email check as above, with the key JSON taken from the password
      // bytes.
      try {
        credential = GoogleCredential.fromStream(
            new ByteArrayInputStream(password.getBytes()),
            HTTP_TRANSPORT, JSON_FACTORY)
            .createScoped(scopes);

        if (credential != null &&
            !Utils.isNothing(credential.getServiceAccountId()) &&
            !Utils.isNothing(user) &&
            !credential.getServiceAccountId().equals(user)) {
          throw new Exception("Wrong service account email");
        }
      } catch (Throwable ex) {
        if (Utils.isNothing(ex.getMessage()))
          throw new Exception("Not authorized");
        else
          throw ex;
      }
    }

    return credential;
  }

  /**
   * The token endpoint comes from getTokenUrl, so a configured endpoint replaces Google's for the
   * refresh.
   */
  public GoogleCredential authorizeWithOAuth2(String clientId, String clientSecret, String refreshToken)
      throws Exception {
    GoogleCredential credential = new GoogleCredential.Builder()
        .setTransport(HTTP_TRANSPORT)
        .setJsonFactory(JSON_FACTORY)
        .setClientSecrets(clientId, clientSecret)
        .setTokenServerEncodedUrl(getTokenUrl())
        .build();

    // Only the refresh token is stored here.
    credential.setRefreshToken(refreshToken);

    return credential;
  }

  /**
   * An authentication value other than the two known types matches no case and the method returns
   * null.
   */
  public GoogleCredential getGoogleCredentials(String user, String password,
                                               List<String> scopes, Properties props) throws Exception {

    GoogleCredential credential = null;

    String authType = props.getProperty(GoogleAuth.AUTH_TYPE_PROP, GoogleAuth.DEF_AUTH_TYPE);

    switch (authType) {
      case GoogleAuth.SERVICE_ACCOUNT_AUTH_TYPE:
        // Passes the fixed classpath resource used when the password holds no key.
        credential = authorizeServiceAccount(user, password, scopes, "com/solnolix/io/api");
        break;

      case GoogleAuth.OAUTH2_AUTH_TYPE:
        String oauth2Token = props.getProperty("oauth2");

        // The oauth2 property is decoded by OAuth2Utils into client id, secret and refresh token;
        // without it the OAuth2 path fails fast.
        if (!Utils.isNothing(oauth2Token)) {
          Map<String, String> oauth2Params
              = OAuth2Utils.getOAuthProps(oauth2Token, OAUTH2_CLIENT_ID, OAUTH2_CLIENT_SECRET, null);

          String clientId = oauth2Params.get("OAuthClientId");
          String clientSecret = oauth2Params.get("OAuthClientSecret");
          String refreshToken = oauth2Params.get("OAuthRefreshToken");

          credential = authorizeWithOAuth2(clientId, clientSecret, refreshToken);
        } else
          throw new Exception("OAuth2 token is required");
    }

    return credential;
  }

  /**
   * Builds the credential through the Ads library's offline credentials for the given API, using
   * the same configurable token endpoint.
   */
  public Credential authorizeAdsWithOAuth2(String clientId, String clientSecret,
                                           OfflineCredentials.Api api, String refreshToken) throws Exception {
    return new OfflineCredentials.Builder()
        .forApi(api)
        .withClientSecrets(clientId, clientSecret)
        .withRefreshToken(refreshToken)
        .withTokenUrlServer(getTokenUrl())
        .build()
        .generateCredential();
  }

  /**
   * Points the builder of a Google API service at the root URL of ROOT_URL_PROP, when it is set.
   */
  static <T extends AbstractGoogleClient.Builder> T setRootUrl(T builder) {
    String rootUrl = SystemConfig.instance().getProperty(ROOT_URL_PROP);

    if (!Utils.isNothing(rootUrl))
      builder.setRootUrl(rootUrl);

    return builder;
  }

  /**
   * @return the token endpoint of TOKEN_URL_PROP, else Google's.
   */
  static String getTokenUrl() {
    return SystemConfig.instance().getSystemProperty(TOKEN_URL_PROP, GoogleOAuthConstants.TOKEN_SERVER_URL);
  }
}
