package com.solnolix.etl.common;

/**
 * Gives the connection params of something that holds a connection (a node, a metadata class).
 *
 * @param <T> type of the params
 */
public interface ConnectionParamsProvider<T extends ConnectionParams> {
    /**
     * @return the connection params, or null.
     */
    T getConnectionParams();
}
