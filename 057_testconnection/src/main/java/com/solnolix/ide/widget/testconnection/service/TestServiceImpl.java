/*
 * Tests an alias's connection and reports the outcome as a status message. A connector named by
 * the alias is tried first and its own answer is reported. Database aliases without a connector
 * instead open a connection through the configured ConnectionProvider, which is released in the
 * finally block. Exceptions become the status prefix plus the exception message.
 */
package com.solnolix.ide.widget.testconnection.service;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.sql.connection.AliasConnectionProvider;
import com.solnolix.etl.sql.connection.ConnectionProvider;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.widget.testconnection.resource.TestConnectionResource;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

import java.sql.Connection;

/**
 * A test service implementation.
 * 
 */
public class TestServiceImpl implements TestService {

  @Override
  public String testConnection(final Alias connectionParams) {
    Connection con = null;
    DataSetConnector<?, ?> connector = null;

    ConnectionProvider<Alias> connectionProvider = null;

    // A connector lookup failure is logged; database connections then fall back to the database
    // check, and other aliases report the failure.
    if (!Utils.isNothing(connectionParams.getConnectorClassName()))
      try {
        connector = (DataSetConnector<?, ?>) ObjectFactory.instance().get(
            connectionParams.getConnectorClassName(), true);
      } catch (Throwable ex) {
        DefaultExceptionHandler.instance().logException(3, this,
            TestConnectionResource.ERROR_GETTING_CONNECTOR.getValue(), ex);
        // A non-database alias has no other way to test, so the failed lookup ends the test here.
        if (!connectionParams.isDbConnection())
          return TestConnectionResource.STATUS.getValue()
              + TestConnectionResource.ERROR_GETTING_CONNECTOR.getValue();
      }

    try {

      if (connector != null) {
        String ret = connector.testConnection(connectionParams);

        // An empty answer from the connector means success; any other text is shown after the
        // status prefix.
        if (Utils.isNothing(ret))
          return TestConnectionResource.CONNECTION_IS_OK.getValue();
        else
          return TestConnectionResource.STATUS.getValue() + ret;
      }

      if (connectionParams.isDbConnection()) {
        connectionProvider = (ConnectionProvider<Alias>) ObjectFactory.instance()
            .get(ConnectionProvider.class.getName(),
                AliasConnectionProvider.class.getName(), true);
        // Opening the connection is the test itself; con is kept only so the finally block can
        // release it.
        con = connectionProvider.getConnection(connectionParams);
      }

      // A non-database alias without a connector also reaches here and reports success without any
      // check.
      return TestConnectionResource.CONNECTION_IS_OK.getValue();
    } catch (Exception ex) {
      return TestConnectionResource.STATUS.getValue() + ex.getMessage();
    } finally {
      // The provider is set only for database aliases; con is still null if getConnection threw.
      if (connectionParams.isDbConnection() && connectionProvider != null)
        try {
          connectionProvider.releaseConnection(con);
        } catch (Exception ex) {
          DefaultExceptionHandler.instance().logException(
              3,
              this,
              TestConnectionResource.ERROR_CLOSING_CONNECTION.getValue(), ex);
        }
    }
  }
}
