package com.solnolix.util;

import java.util.List;

/**
 * A list that also remembers which of its elements is selected.
 *
 * @param <T> type of the elements
 */
public interface IndexList<T> extends List<T> {
    /**
     * @return index of the selected element, -1 if none.
     */
    int getSelectedIndex();

    /**
     * Selects the element at the index; -1 clears the selection.
     */
    void setSelectedIndex(int index);

    /**
     * @return the selected element, null if none is selected.
     */
    T getSelectedValue();
}
