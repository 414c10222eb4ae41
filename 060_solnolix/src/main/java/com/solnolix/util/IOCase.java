package com.solnolix.util;

/**
 * Case sensitivity of a file name comparison.
 */
public enum IOCase {
    /** Case matters. */
    SENSITIVE,
    /** Case is ignored. */
    INSENSITIVE;

    /**
     * @return true if case matters.
     */
    public boolean isCaseSensitive() {
        return this == SENSITIVE;
    }
}
