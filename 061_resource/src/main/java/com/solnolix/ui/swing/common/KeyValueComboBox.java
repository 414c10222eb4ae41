package com.solnolix.ui.swing.common;

import com.solnolix.ui.common.KeyValueComboBoxModel;
import com.solnolix.util.KeyValue;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Combo box of {@link KeyValue}s that shows each item's value (its display text). An item can be
 * selected by its key as well.
 */
public class KeyValueComboBox extends JComboBox<KeyValue> {

    private static final long serialVersionUID = 1L;

    /**
     * An empty combo box; the model is set later.
     */
    public KeyValueComboBox() {
        this(new KeyValueComboBoxModel());
    }

    /**
     * @param model the items.
     */
    public KeyValueComboBox(final KeyValueComboBoxModel model) {
        super(model);

        setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
                                                          final boolean isSelected, final boolean cellHasFocus) {
                final Object text = value instanceof KeyValue ? ((KeyValue) value).getValue() : value;

                return super.getListCellRendererComponent(list, text != null ? text.toString() : " ", index,
                        isSelected, cellHasFocus);
            }
        });
    }

    /**
     * Selects an item, given as KeyValue or as its key.
     *
     * @param item KeyValue or key.
     */
    @Override
    public void setSelectedItem(final Object item) {
        Object selected = item;

        if (item != null && !(item instanceof KeyValue)) {
            for (int i = 0; i < getItemCount(); i++) {
                final Object key = getItemAt(i) != null ? getItemAt(i).getKey() : null;

                if (key != null && (key.equals(item) || key.toString().equals(item.toString()))) {
                    selected = getItemAt(i);
                    break;
                }
            }
        }

        super.setSelectedItem(selected);
    }
}
