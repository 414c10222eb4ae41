package com.solnolix.ui.swing.listeditor;

import javax.swing.JOptionPane;

/**
 * List editor that asks for entries with an input dialog.
 */
public class DefaultListEditor extends ListEditor {

    /**
     * Asks for a new entry and adds it; an empty answer adds nothing.
     */
    @Override
    public void add() {
        final String value = JOptionPane.showInputDialog(this, getInputLabel(), getAddHint(),
                JOptionPane.QUESTION_MESSAGE);

        if (value != null && !value.trim().isEmpty())
            addValue(value.trim());
    }

    /**
     * Asks for a new text of the selected entry and replaces it; an empty answer keeps it.
     */
    @Override
    public void edit() {
        final int index = getList().getSelectedIndex();

        if (index < 0)
            return;

        final Object value = JOptionPane.showInputDialog(this, getInputLabel(), getEditHint(),
                JOptionPane.QUESTION_MESSAGE, null, null, getList().getSelectedValue());

        if (value == null || value.toString().trim().isEmpty())
            return;

        getListModel().edit(value.toString().trim(), index);
        updateModel();
        getList().setSelectedIndex(index);
    }
}
