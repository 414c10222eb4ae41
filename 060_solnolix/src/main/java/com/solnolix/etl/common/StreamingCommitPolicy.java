package com.solnolix.etl.common;

/**
 * When a connector that consumes a stream (messages from a streaming transport) commits what it
 * has written.
 */
public enum StreamingCommitPolicy {
    /** After each batch of messages consumed. */
    BATCH,

    /** Once, when the stream ends. */
    END,

    /** Never; the destination commits by itself. */
    NONE
}
