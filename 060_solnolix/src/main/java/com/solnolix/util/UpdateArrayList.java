/*
 * Extends ArrayList so that every add, addAll of a non-empty collection, and set marks the list
 * dirty. Every removal also marks it dirty and appends the removed element to a delete list.
 * baseline() resets both. Removal by object, removeAll and retainAll go through remove(int) or
 * removeIf, so their elements are recorded in the same way.
 */
package com.solnolix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/**
 * {@link UpdateList} over an ArrayList.
 *
 * @param <T> type of the elements
 */
public class UpdateArrayList<T> extends ArrayList<T> implements UpdateList<T> {
    private static final long serialVersionUID = 1L;

    /**
     * Removed elements in the order they were removed, kept until baseline; getDeletes returns
     * this live list itself.
     */
    private final List<T> _deletes = new ArrayList<T>();
    private boolean _dirty;

    public void baseline() {
        _deletes.clear();
        _dirty = false;
    }

    public List<T> getDeletes() {
        return _deletes;
    }

    public boolean isDirty() {
        return _dirty;
    }

    public void setDirty(final boolean dirty) {
        _dirty = dirty;
    }

    @Override
    public boolean add(final T element) {
        _dirty = true;

        return super.add(element);
    }

    @Override
    public void add(final int index, final T element) {
        _dirty = true;

        super.add(index, element);
    }

    @Override
    public boolean addAll(final Collection<? extends T> elements) {
        // An empty collection adds nothing, so it leaves the dirty flag as it was.
        _dirty = _dirty || !elements.isEmpty();

        return super.addAll(elements);
    }

    @Override
    public boolean addAll(final int index, final Collection<? extends T> elements) {
        _dirty = _dirty || !elements.isEmpty();

        return super.addAll(index, elements);
    }

    @Override
    public T set(final int index, final T element) {
        _dirty = true;

        return super.set(index, element);
    }

    @Override
    public T remove(final int index) {
        final T ret = super.remove(index);

        _deletes.add(ret);
        _dirty = true;

        return ret;
    }

    @Override
    public boolean remove(final Object o) {
        final int index = indexOf(o);

        if (index < 0)
            return false;

        // Going through remove(int) records the element in the deletes and marks the list dirty.
        remove(index);

        return true;
    }

    /**
     * Removes the elements that the filter takes; each counts as deleted.
     */
    @Override
    public boolean removeIf(final Predicate<? super T> filter) {
        // _deletes.add on an ArrayList returns true and the assignment yields true, so the test is
        // true exactly when the filter takes the element, and only those elements are recorded.
        return super.removeIf(element -> filter.test(element) && _deletes.add(element) && (_dirty = true));
    }

    @Override
    public boolean removeAll(final Collection<?> elements) {
        return removeIf(elements::contains);
    }

    @Override
    public boolean retainAll(final Collection<?> elements) {
        return removeIf(element -> !elements.contains(element));
    }

    /**
     * Removes all elements; each counts as deleted.
     */
    @Override
    public void clear() {
        _deletes.addAll(this);
        // Clearing an already empty list leaves the dirty flag as it was.
        _dirty = _dirty || !isEmpty();

        super.clear();
    }
}
