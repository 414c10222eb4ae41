package com.solnolix.io;

/**
 * Marks IoProcessor as an IoProcessor which accepts payload.
 */

public interface AcceptsPayload {
}
