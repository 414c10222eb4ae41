package com.solnolix.etl.sql.connection;

import java.sql.Connection;

/**
 * Hands out JDBC connections for connection parameters and takes them back.
 *
 * @param <T> type of the connection parameters
 */
public interface ConnectionProvider<T> {
    /**
     * @return an open connection for the parameters.
     */
    Connection getConnection(T params) throws Exception;

    /**
     * Gives back a connection got from this provider; null is ignored.
     */
    void releaseConnection(Connection connection) throws Exception;
}
