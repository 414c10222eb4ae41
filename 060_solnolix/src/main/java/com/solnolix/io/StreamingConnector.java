/*
 * Declares a connector that consumes batches from a StreamingPackage source while adding to a
 * shared AtomicLong row count. It writes to a ProducerPackage destination through before, start
 * and end hooks under a settable commit policy.
 */
package com.solnolix.io;

import com.solnolix.etl.common.StreamingCommitPolicy;

import java.util.concurrent.atomic.AtomicLong;

public interface StreamingConnector<S extends StreamingPackage, P extends ProducerPackage> {
    boolean consume(S source, Object batch, AtomicLong totalRows) throws Exception;

    void closeStream(S source);

    void startStream(P destination) throws Exception;

    void beforeStream(P destination) throws Exception;

    void endStream(P destination) throws Exception;

    void setCommitPolicy(StreamingCommitPolicy policy);

    StreamingCommitPolicy getCommitPolicy();

}
