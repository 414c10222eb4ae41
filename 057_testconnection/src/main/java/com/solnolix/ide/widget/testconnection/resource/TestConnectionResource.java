/*
 * User-facing messages of the connection test: each constant keeps a built-in text that toString
 * returns, while getValue reads SystemConfig keyed by the constant.
 */
package com.solnolix.ide.widget.testconnection.resource;

import com.solnolix.config.SystemConfig;

/**
 * 
 * Test Connection messages.
 * 
 */
public enum TestConnectionResource {

  TEST_CONNECTION_TITLE("Test"),
  TEST_CONNECTION_HINT("Click to Test Connection"),
  TESTING_CONNECTION("Testing connection..."),
  ERROR_CLOSING_CONNECTION("Error closing connection."),
  ERROR_TESTING_CONNECTION("Error testing connection."),
  ERROR_GETTING_CONNECTOR("Error getting connector."),
  STATUS("Status: "),
  /**
   * Concatenation calls STATUS.toString(), so the built-in text is "Status: Success".
   */
  CONNECTION_IS_OK(STATUS + "Success");

  private String _value;

  private TestConnectionResource(final String value) {
    _value = value;
  }

  public String getValue() {

    return SystemConfig.instance().getObjectProperty(this);
  }

  public String toString() {

    return _value;
  }
}
