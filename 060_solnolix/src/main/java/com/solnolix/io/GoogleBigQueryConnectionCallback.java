/*
 * Before a BigQuery JDBC connection is opened, fills the alias URL for service account
 * authentication from the alias user id and the keyfilename and projectid properties; with OAuth2
 * authentication it leaves the alias untouched. after does nothing and returns false.
 */
package com.solnolix.io;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.sql.connection.BaseConnectionCallback;
import com.solnolix.etl.sql.connection.ConnectionCallback;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.sql.Connection;
import java.util.Properties;

/**
 *
 * It is a simple ConnectionCallback that makes sure that JDBC URL is properly set
 * before connecting to Google BigQuery.
 *
 */
public class GoogleBigQueryConnectionCallback extends BaseConnectionCallback implements ConnectionCallback {
  private static final String KEY_FILENAME_PROP = "keyfilename";
  private static final String PROJECT_ID_PROP = "projectid";

  /**
   * Placeholders are filled by plain text replacement in before.
   */
  private static final String URL_TEMPLATE
      = "jdbc:bigquery://https://www.googleapis.com/bigquery/v2:443;ProjectId={projectId};" +
      "OAuthType=0;OAuthServiceAcctEmail={serviceAccountEmail};" +
      "OAuthPvtKeyPath={privateKeyPath}";

  /**
   * Each required value is checked before the URL is built; for example projectid p1, user
   * svc@example and keyfilename k.json give
   * "...ProjectId=p1;...OAuthServiceAcctEmail=svc@example;OAuthPvtKeyPath=k.json".
   */
  @Override
  public TypedKeyValue<TypedKeyValue<Properties, Alias>, Boolean> before(Alias alias,
                                                                         Properties properties) throws Exception {
    String authType = properties.getProperty(GoogleAuth.AUTH_TYPE_PROP, GoogleAuth.DEF_AUTH_TYPE);

    // With OAuth2 the URL already on the alias is kept and none of the service account values are
    // required.
    if (GoogleAuth.OAUTH2_AUTH_TYPE.equals(authType))
      return new TypedKeyValue<>(new TypedKeyValue<>(properties, alias), false);

    String serviceAccountEmail = alias.getUserId();

    if (Utils.isNothing(serviceAccountEmail))
      throw new Exception("Service Account Email is missing");

    String keyFilename = properties.getProperty(KEY_FILENAME_PROP);

    if (Utils.isNothing(keyFilename))
      throw new Exception("The Private Key has not been uploaded");

    String projectId = properties.getProperty(PROJECT_ID_PROP);

    if (Utils.isNothing(projectId))
      throw new Exception("The Project ID is missing");

    String url = URL_TEMPLATE.replace("{projectId}", projectId)
        .replace("{serviceAccountEmail}", serviceAccountEmail)
        .replace("{privateKeyPath}", keyFilename);

    // The alias is changed in place and also returned inside the result pair.
    alias.setUrl(url);

    return new TypedKeyValue<>(new TypedKeyValue<>(properties, alias), false);
  }

  @Override
  public boolean after(Connection connection, Alias alias,
                       Properties properties) throws Exception {
    return false;
  }
}
