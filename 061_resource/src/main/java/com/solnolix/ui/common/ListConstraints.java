package com.solnolix.ui.common;

import com.solnolix.util.KeyValue;

import java.util.List;

/**
 * Limits on a value chosen from a list: a fixed list, or the class name of a {@link ListProvider}
 * that builds it.
 */
public class ListConstraints extends ControlConstraints {

    private static final long serialVersionUID = 1L;

    private List<KeyValue> _list;

    private String _providerClass;

    /**
     * @return the fixed list, or null.
     */
    public List<KeyValue> getList() {
        return _list;
    }

    /**
     * @return class name of the list provider, or null.
     */
    public String getProviderClass() {
        return _providerClass;
    }

    /**
     * @param value the fixed list.
     */
    public void setList(final List<KeyValue> value) {
        _list = value;
    }

    /**
     * @param value class name of the list provider.
     */
    public void setProviderClass(final String value) {
        _providerClass = value;
    }
}
