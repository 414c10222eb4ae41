package com.solnolix.util;

/**
 * Receives data from a {@link DataProvider}.
 *
 * @param <T> type of the data
 */
public interface DataConsumer<T> {
    /**
     * Takes the data the provider holds.
     *
     * @param provider provider of the data
     */
    void consume(DataProvider<T> provider) throws Exception;

    /**
     * @return the encoding the consumer expects text in; null or empty for the platform default.
     */
    String getEncoding();
}
