package com.solnolix.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * A pair of a key and a value of given types.
 *
 * @param <K> type of the key
 * @param <V> type of the value
 */
public class TypedKeyValue<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    private K _key;
    private V _value;

    /**
     * Creates an empty pair.
     */
    public TypedKeyValue() {
    }

    /**
     * Creates a pair.
     */
    public TypedKeyValue(final K key, final V value) {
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

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;

        if (obj == null || obj.getClass() != getClass())
            return false;

        final TypedKeyValue<?, ?> other = (TypedKeyValue<?, ?>) obj;

        return Objects.equals(_key, other._key) && Objects.equals(_value, other._value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_key, _value);
    }

    /**
     * @return "key=value".
     */
    @Override
    public String toString() {
        return _key + "=" + _value;
    }
}
