package com.solnolix.etl.sql.connection;

import java.sql.Statement;

/**
 * A provider that keeps one connection open across requests (a session): releaseConnection
 * leaves it open, close ends it. The statement running on it can be cancelled from another
 * thread.
 *
 * @param <T> type of the connection parameters
 */
public interface SessionConnectionProvider<T> extends ConnectionProvider<T> {
    /**
     * Records the statement running on the session connection; null when it is done.
     */
    void setStatement(Statement statement);

    /**
     * Cancels the statement running on the session connection, if any.
     */
    void cancel();

    /**
     * Closes the session connection; the next getConnection opens a new one.
     */
    void close();
}
