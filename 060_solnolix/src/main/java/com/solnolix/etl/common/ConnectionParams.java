package com.solnolix.etl.common;

/**
 * What a connection offers to the code that opens it.
 */
public interface ConnectionParams {
    /**
     * @return true for a database (JDBC) connection, false for a connector connection.
     */
    boolean isDbConnection();
}
