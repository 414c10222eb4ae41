/*
 * Shows a read-only, single-selection table of users, bound to the MVC layer through an adapter
 * that it creates for a view. The adapter loads an IndexList of SecurityContext entries into the
 * table model and keeps the list's selected index and the table's selected row in step in both
 * directions. It ignores selection events while the model is being reloaded.
 */
package com.solnolix.ide.plugin.securitypolicy.view.swing;

import com.solnolix.ide.plugin.securitypolicy.view.UsersTableModel;
import com.solnolix.mvc.view.ComponentAdapter;
import com.solnolix.mvc.view.ComponentAdapterProvider;
import com.solnolix.mvc.view.View;
import com.solnolix.mvc.view.swing.SwingComponentAdapter;
import com.solnolix.security.SecurityContext;
import com.solnolix.ui.swing.table.TTable;
import com.solnolix.util.IndexList;

import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Swing implementation of Users Table.
 */
public class UsersTableSwing extends TTable implements
        ComponentAdapterProvider {

    /**
     * Holds the list last passed to display; valueChanged writes the user's selection back into
     * it.
     */
    private UsersTableModel _tableModel = null;

    /**
     * Default constructor.
     */
    public UsersTableSwing() {
        super();
        // Only one row can be selected, since a single selected user is stored and acted on.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _tableModel = new UsersTableModel();
        setModel(_tableModel);
    }

    /**
     * {@inheritDoc}
     */
    public ComponentAdapter getComponentAdapter(View view) {
        // Each call builds a new adapter, and each one registers its own selection listener on
        // this table.
        return new UsersTableSwingComponentAdapter(view, this);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEditable() {
        return false;
    }

    public class UsersTableSwingComponentAdapter extends SwingComponentAdapter
            implements ListSelectionListener {

        /**
         * Set only while the model data is replaced, so selection events caused by the reload are
         * not written back into the list.
         */
        boolean _isChanging;

        /**
         * Default constructor.
         *
         * @param view      View
         * @param component Users Table Swing
         */
        public UsersTableSwingComponentAdapter(final View view,
                                               UsersTableSwing component) {
            super(view, component);
            _isChanging = false;
            component.getSelectionModel()
                    .addListSelectionListener(this);
        }

        /**
         * Removes the listener added in the constructor before the base class detaches.
         */
        public void dettach() {
            ((TTable) getComponent()).getSelectionModel()
                    .removeListSelectionListener(this);
            super.dettach();
        }

        public void display(Object newValue) {
            // Any value that is not a List is ignored, leaving the table as it was.
            if (newValue == null || !(newValue instanceof List))
                return;

            final IndexList<SecurityContext> list = (IndexList<SecurityContext>) newValue;

            // The list's own selection is read before the reload so it can be reapplied
            // afterwards.
            final int selected = list.getSelectedIndex();

            try {
                _isChanging = true;

                _tableModel.setData(list);
            } finally {
                _isChanging = false;
            }

            // Examples: 5 rows with selected -1 gives index 0; selected 2 gives index 2; an empty
            // table sets the list to -1. setSelectedRow runs after the flag is cleared, so any
            // selection event it fires reaches valueChanged.
            if (_tableModel.getRowCount() > 0) {
                if (selected < 0)
                    list.setSelectedIndex(0);
                else
                    list.setSelectedIndex(selected);

                setSelectedRow(list.getSelectedIndex());
            } else
                list.setSelectedIndex(-1);

            invalidate();
        }

        public void valueChanged(final ListSelectionEvent event) {
            // Skips events during a reload and the intermediate events of a selection still being
            // adjusted.
            if (_isChanging || event.getValueIsAdjusting())
                return;

            // Stores the table's selected row in the list, then notifies the view that the value
            // changed.
            _tableModel.getData().setSelectedIndex(getSelectedRow());
            actionOccured();
        }
    }

}
