package com.solnolix.ui.common;

import com.solnolix.util.KeyValue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * Combo box model over a list of {@link KeyValue}s. The items are the KeyValue objects;
 * {@link #setSelectedItem(Object)} also takes a bare key and selects the item that holds it.
 */
public class KeyValueComboBoxModel extends AbstractListModel<KeyValue> implements ComboBoxModel<KeyValue> {

    private static final long serialVersionUID = 1L;

    private List<KeyValue> _list = new ArrayList<>();

    private KeyValue _selected;

    /**
     * An empty model; subclasses fill it through {@link #init(Object, List)}.
     */
    public KeyValueComboBoxModel() {
    }

    /**
     * @param list the items; null gives an empty model.
     */
    public KeyValueComboBoxModel(final List<KeyValue> list) {
        init(null, list);
    }

    /**
     * @param provider supplies the items.
     */
    public KeyValueComboBoxModel(final ListProvider provider) {
        init(null, provider != null ? provider.getList() : null);
    }

    /**
     * Replaces the items and the selection.
     *
     * @param selected key (or KeyValue) to select, or null for no selection.
     * @param list     the items; null gives an empty model.
     */
    protected void init(final Object selected, final List<KeyValue> list) {
        final int oldSize = _list.size();

        _list = list != null ? new ArrayList<>(list) : new ArrayList<>();
        _selected = find(selected);

        if (oldSize > 0)
            fireIntervalRemoved(this, 0, oldSize - 1);

        if (_list.size() > 0)
            fireIntervalAdded(this, 0, _list.size() - 1);
    }

    private KeyValue find(final Object item) {
        if (item == null)
            return null;

        for (final KeyValue kv : _list) {
            if (kv.equals(item))
                return kv;
        }

        for (final KeyValue kv : _list) {
            final Object key = kv.getKey();

            if (key != null && (key.equals(item) || key.toString().equals(item.toString())))
                return kv;
        }

        return null;
    }

    @Override
    public KeyValue getElementAt(final int index) {
        return _list.get(index);
    }

    @Override
    public Object getSelectedItem() {
        return _selected;
    }

    @Override
    public int getSize() {
        return _list.size();
    }

    /**
     * Selects the item equal to the argument or, failing that, the item whose key equals it. An
     * unknown value clears the selection.
     *
     * @param item KeyValue or key.
     */
    @Override
    public void setSelectedItem(final Object item) {
        final KeyValue selected = find(item);

        if (selected != _selected) {
            _selected = selected;
            fireContentsChanged(this, -1, -1);
        }
    }
}
