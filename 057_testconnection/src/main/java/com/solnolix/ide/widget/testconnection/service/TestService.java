package com.solnolix.ide.widget.testconnection.service;

import com.solnolix.etl.common.Alias;
import com.solnolix.service.Service;

/**
 * A test connection service.
 * 
 */
public interface TestService extends Service {

  /**
   * Tests a connection.
   * 
   * @param connectionParams the connection to test
   * @return the status message
   */
  String testConnection(final Alias connectionParams);
}
