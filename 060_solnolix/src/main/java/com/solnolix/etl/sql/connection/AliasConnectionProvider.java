package com.solnolix.etl.sql.connection;

import com.solnolix.etl.common.Alias;
import com.solnolix.util.factory.ObjectFactory;

import java.sql.Connection;

/**
 * Opens a new connection for every request through the ConnectionFactory; release closes it.
 */
public class AliasConnectionProvider implements ConnectionProvider<Alias> {
    /**
     * @return the factory registered under ConnectionFactory's name.
     */
    protected ConnectionFactory getConnectionFactory() {
        return (ConnectionFactory) ObjectFactory.instance().get(ConnectionFactory.class.getName(), true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Connection getConnection(final Alias params) throws Exception {
        return getConnectionFactory().getConnection(params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void releaseConnection(final Connection connection) throws Exception {
        getConnectionFactory().releaseConnection(connection);
    }
}
