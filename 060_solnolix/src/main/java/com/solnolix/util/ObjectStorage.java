package com.solnolix.util;

/**
 * Named values that a component can read and write.
 */
public interface ObjectStorage {
    /**
     * @return the value stored under the key as a string, or null.
     */
    String getString(String key);

    /**
     * @return the value stored under the key, or null.
     */
    Object getValue(String key);

    /**
     * Stores a value under the key.
     */
    void setValue(String key, Object value);
}
