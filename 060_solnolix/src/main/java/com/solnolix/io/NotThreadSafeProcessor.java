package com.solnolix.io;

/**
 * Input/output processor that is not thread safe.
 */
public interface NotThreadSafeProcessor {
}
