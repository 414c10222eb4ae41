/*
 * Labels, titles and messages for the alias plugin. Each constant stores built-in English text,
 * which toString returns. getValue instead returns whatever SystemConfig holds for the constant
 * itself, so the two results can differ. The controllers here read their messages through
 * getValue.
 */
package com.solnolix.ide.node.alias.resource;

import com.solnolix.config.SystemConfig;

/**
 * Alias plugin resource.
 */
public enum AliasResource {
  GENERATING_DDL("Generating SQL"), SAVE_ALIAS("Save Connection"), ALIAS_NAME_LABEL(
      "Name:"), DRIVER_LABEL("Template:"), JDBC_DRIVER_LABEL(
      "JDBC Driver:"), METADATA_DRIVER_LABEL("Metadata Driver:"), ETL_DRIVER_LABEL(
      "ETL Driver:"), CONNECTOR_LABEL("Connector:"), URL_LABEL("URL:"), CONNECTION_LABEL(
      "Connection Aliases:"), PROPS_LABEL("Properties:"), USER_LABEL("User:"), PASSWORD_LABEL(
      "Password:"), INIT_SQL_LABEL("Init SQL:"), TEST_CONNECTION_LABEL(
      "Test Connection:"), SELECT_CONNECTION_TITLE("Select Connection"), ERROR_GENERATING_DDL(
      "Error generating SQL"), DDL_TITLE("SQL");

  private String _value;

  AliasResource(String value) {
    this._value = value;
  }

  public String getValue() {
    return SystemConfig.instance().getObjectProperty(this);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Enum#toString()
   */
  @Override
  public String toString() {
    return _value;
  }

}
