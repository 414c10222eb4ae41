package com.solnolix.util.log;

/**
 * Receives informational lines about a running job (e.g. the URLs it calls), for a log the user
 * sees.
 */
public interface InfoLogger {
    /**
     * Adds a line.
     */
    void log(String msg);
}
