package com.solnolix.etl.sql.connection;

import com.solnolix.etl.common.Alias;
import com.solnolix.util.Utils;
import com.solnolix.util.log.Logger;

import java.sql.Connection;
import java.sql.Statement;

/**
 * Keeps one connection open for an alias across requests. A request for another alias (other
 * URL, user or driver) closes the old connection first. Release keeps the connection; close ends
 * it.
 */
public class AliasSessionConnectionProvider extends AliasConnectionProvider
        implements SessionConnectionProvider<Alias> {
    private Connection _connection;
    private String _key;
    private volatile Statement _statement;

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized Connection getConnection(final Alias params) throws Exception {
        final String key = Utils.makeString(params.getUrl()) + "|" + Utils.makeString(params.getUserId()) + "|" +
                Utils.makeString(params.getJdbcDriverClass());

        if (_connection != null && (!key.equals(_key) || _connection.isClosed()))
            close();

        if (_connection == null) {
            _connection = super.getConnection(params);
            _key = key;
        }

        return _connection;
    }

    /**
     * Keeps the session connection open; another connection is closed.
     */
    @Override
    public synchronized void releaseConnection(final Connection connection) throws Exception {
        if (connection != null && connection != _connection)
            super.releaseConnection(connection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStatement(final Statement statement) {
        _statement = statement;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel() {
        final Statement statement = _statement;

        if (statement == null)
            return;

        try {
            statement.cancel();
        } catch (Exception ex) {
            Logger.log(2, this, "Cannot cancel the statement", ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void close() {
        final Connection connection = _connection;

        _connection = null;
        _key = null;
        _statement = null;

        if (connection != null)
            getConnectionFactory().releaseConnection(connection);
    }
}
