package com.solnolix.ide.widget.controlpanel.model.type;

import java.io.Serializable;

/**
 * Object used to store control value as object.
 *
 * @param <V> Value.
 */
public class ControlValue<V> implements Serializable {
    private V _value;

    public V getValue() {
        return _value;
    }

    public void setValue(Object value) {
        // The cast is unchecked because of erasure, so a wrong type fails only where getValue's
        // result is used.
        _value = (V) value;
    }
}
