/*
 * Exposes Twitter as a streaming-capable JSON connector. Its connection test builds a
 * TwitterSearchProcessor from an Alias's URL, credentials and params, and returns an empty string
 * on success or error text on failure.
 */
package com.solnolix.etl.connector.twitter;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.ConnectionParams;
import com.solnolix.etl.connector.ConnectorResource;
import com.solnolix.etl.connector.json.JsonConnector;
import com.solnolix.io.TwitterSearchProcessor;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

/**
 * Twitter connector.
 */
public class TwitterConnector extends JsonConnector {
  /**
   * Gets the human friendly connector name.
   *
   * @return The human friendly connector name.
   */
  @Override
  public String getName() {
    return "Twitter";
  }

  @Override
  public boolean supportsStreaming() {
    return true;
  }

  @Override
  public String testConnection(ConnectionParams connectionParams) throws Exception {

    // Database-style or non-Alias parameters cannot supply Twitter credentials, so they are
    // rejected before any network call.
    if (!(connectionParams instanceof Alias) || connectionParams.isDbConnection())
      return ConnectorResource.UNKNOWN_CONNECTION_TYPE.getValue();

    Alias alias = (Alias) connectionParams;

    TwitterSearchProcessor twitterSearchProcessor = new TwitterSearchProcessor();
    String message = "";

    try {

      twitterSearchProcessor.connect(alias.getUrl(),
          alias.getUserId(),
          alias.getPassword(), false, alias.getParams(), null);

      twitterSearchProcessor.testConnection();
    } catch (Exception ex) {
      // An exception without a message would look like the empty success result, so its stack
      // trace is returned instead.
      message = Utils.isNothing(ex.getMessage()) ? Utils.getStackTraceAsString(ex) : ex.getMessage();
      Logger.log(3, EtlLogger.class, "Cannot connect to Twitter", ex);
    }

    return message;
  }
}
