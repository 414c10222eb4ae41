package com.solnolix.util;

/**
 * A holder that lets a method hand back a second result (a message, or any value) through a
 * parameter.
 *
 * @param <T> type of the message
 */
public class AnyMessage<T> {
    private T _message;

    /**
     * @return the message; null until set.
     */
    public T getMessage() {
        return _message;
    }

    /**
     * @param message the new message, null clears it.
     */
    public void setMessage(final T message) {
        _message = message;
    }
}
