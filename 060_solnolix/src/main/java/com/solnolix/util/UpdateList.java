package com.solnolix.util;

import java.util.List;

/**
 * A list that tracks changes since its last baseline: whether it changed and which elements were
 * removed, so that only the changes need to be persisted.
 *
 * @param <T> type of the elements
 */
public interface UpdateList<T> extends List<T> {
    /**
     * Forgets the changes: the list becomes clean and the removed elements are dropped.
     */
    void baseline();

    /**
     * @return the elements removed since the last baseline, never null.
     */
    List<T> getDeletes();

    /**
     * @return true if the list changed since the last baseline.
     */
    boolean isDirty();

    /**
     * Marks the list as changed or clean.
     */
    void setDirty(boolean dirty);
}
