package com.solnolix.etl.metadata.twitter;

import com.solnolix.etl.metadata.json.JsonMetadata;

/**
 * Twitter metadata.
 */
public class TwitterMetadata extends JsonMetadata {

  /**
   * The same display name that the Twitter connector reports.
   */
  private static final String NAME = "Twitter";

  /**
   * Gets the human friendly metadata name. For example for JDBC connection it can be a database name: Oracle, MySQL
   * etc. For any other fields it's a human friendly field names.
   *
   * @return The human friendly metadata name.
   */
  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Gets the fully qualified path to the icon.
   *
   * @return The fully qualified path to the icon.
   */
  @Override
  public String getIconPath() {
    // Resolved from the classpath, not from the file system.
    return "com/solnolix/etl/metadata/twitter/images/twitter_logo.png";
  }

}
