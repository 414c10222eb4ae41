package com.solnolix.util;

/**
 * Supplies data to a {@link DataConsumer} on demand.
 *
 * @param <T> type of the data
 */
public interface DataProvider<T> {
    /**
     * @return the data.
     */
    T getData();

    /**
     * @return an id that tells this piece of data apart, or null.
     */
    String getUniqueDataId();
}
