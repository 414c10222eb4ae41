package com.solnolix.ui.common;

import com.solnolix.util.KeyValue;

import java.util.List;

/**
 * Supplies the entries of a selection list.
 */
public interface ListProvider {

    /**
     * @return key and display text of each entry.
     */
    List<KeyValue> getList();
}
