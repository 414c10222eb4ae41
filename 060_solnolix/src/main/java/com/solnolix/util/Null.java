package com.solnolix.util;

import java.io.Serializable;

/**
 * A marker for a value that is known to be empty, as opposed to a value never set (null).
 */
public final class Null implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The only instance.
     */
    public static final Null NULL = new Null();

    private Null() {
    }

    /**
     * Keeps the single instance when read back from a stream, so == comparisons hold.
     */
    private Object readResolve() {
        return NULL;
    }

    @Override
    public String toString() {
        return "";
    }
}
