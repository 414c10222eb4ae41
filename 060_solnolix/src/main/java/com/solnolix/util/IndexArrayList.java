/*
 * Keeps a selected index beside the ArrayList contents and moves it whenever elements are inserted
 * or removed before it, so that it keeps pointing at the same element. All removals funnel through
 * remove(int), which is the single place that shifts or clears the selection.
 */
package com.solnolix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

/**
 * {@link IndexList} over an ArrayList. Removing elements before the selected one shifts the
 * selection with it; removing the selected one clears it.
 *
 * @param <T> type of the elements
 */
public class IndexArrayList<T> extends ArrayList<T> implements IndexList<T> {
    private static final long serialVersionUID = 1L;

    /**
     * Stored index of the selection; -1 for none.
     */
    private int _selectedIndex = -1;

    public IndexArrayList() {
    }

    public IndexArrayList(final Collection<? extends T> c) {
        super(c);
    }

    public int getSelectedIndex() {
        // The stored index is checked against size() on every read, so an index left past the end
        // reads as -1.
        return _selectedIndex < size() ? _selectedIndex : -1;
    }

    public void setSelectedIndex(final int index) {
        _selectedIndex = index >= 0 && index < size() ? index : -1;
    }

    public T getSelectedValue() {
        final int index = getSelectedIndex();

        return index >= 0 ? get(index) : null;
    }

    @Override
    public void add(final int index, final T element) {
        super.add(index, element);

        // A selection at or after the insert point moves right: with 2 selected, inserting at 2
        // makes it 3.
        if (_selectedIndex >= index)
            _selectedIndex++;
    }

    @Override
    public T remove(final int index) {
        final T ret = super.remove(index);

        // Removing the selected element clears the selection, while removing an earlier element
        // shifts it left by one.
        if (_selectedIndex == index)
            _selectedIndex = -1;
        else if (_selectedIndex > index)
            _selectedIndex--;

        return ret;
    }

    @Override
    public boolean remove(final Object o) {
        final int index = indexOf(o);

        if (index < 0)
            return false;

        // Only the first equal element is removed, and going through remove(int) updates the
        // selection.
        remove(index);

        return true;
    }

    @Override
    public boolean addAll(final int index, final Collection<? extends T> c) {
        final int oldSize = size();
        final boolean ret = super.addAll(index, c);

        // The shift is the number actually added, size() - oldSize, so an empty collection leaves
        // the selection unchanged.
        if (_selectedIndex >= index)
            _selectedIndex += size() - oldSize;

        return ret;
    }

    @Override
    public boolean removeIf(final Predicate<? super T> filter) {
        boolean ret = false;

        // Walking backwards keeps the indexes of elements not yet tested valid, and each remove(i)
        // adjusts the selection.
        for (int i = size() - 1; i >= 0; i--) {
            if (filter.test(get(i))) {
                remove(i);
                ret = true;
            }
        }

        return ret;
    }

    @Override
    public boolean removeAll(final Collection<?> c) {
        return removeIf(c::contains);
    }

    @Override
    public boolean retainAll(final Collection<?> c) {
        return removeIf(e -> !c.contains(e));
    }

    @Override
    public void clear() {
        super.clear();

        _selectedIndex = -1;
    }
}
