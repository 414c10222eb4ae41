package com.solnolix.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * A key and the value that describes it, e.g. an item of a select list: the key is what gets
 * stored and the value is what the user sees.
 *
 * @param <K> type of the key
 * @param <V> type of the value
 */
public class KeyValue<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    private K _key;
    private V _value;

    /**
     * Creates an empty pair.
     */
    public KeyValue() {
    }

    /**
     * Creates a pair.
     */
    public KeyValue(final K key, final V value) {
        _key = key;
        _value = value;
    }

    public K getKey() {
        return _key;
    }

    public void setKey(final K key) {
        _key = key;
    }

    public V getValue() {
        return _value;
    }

    public void setValue(final V value) {
        _value = value;
    }

    /**
     * Two pairs are equal when both their keys and their values are equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;

        if (!(obj instanceof KeyValue))
            return false;

        final KeyValue<?, ?> other = (KeyValue<?, ?>) obj;

        return Objects.equals(_key, other._key) && Objects.equals(_value, other._value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_key, _value);
    }

    /**
     * @return the value as text (what a list shows), or "" for a null value.
     */
    @Override
    public String toString() {
        return _value != null ? _value.toString() : "";
    }
}
