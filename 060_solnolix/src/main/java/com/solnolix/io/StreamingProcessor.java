package com.solnolix.io;

/**
 * Interface StreamingProcessor.
 */
public interface StreamingProcessor {
    /**
     * Prepare to stream executes before the streaming is started.
     *
     * @throws Exception an error has occurred.
     */
    public void prepareToStream() throws Exception;

    /**
     * Consume the data.
     *
     * @param connector the connector.
     * @param streamingPackage package to consume.
     * @return true if packet has been consumed.
     * @throws   Exception an error has occurred.
     */
    public boolean consume(StreamingConnector connector, StreamingPackage streamingPackage) throws Exception;

    /**
     * Stream production package to the stream.
     *
     * @param connector the connector.
     * @param producerPackage  package to stream.
     * @throws   Exception an error has occurred.
     */
    public void stream(StreamingConnector connector, ProducerPackage producerPackage) throws Exception;
}
