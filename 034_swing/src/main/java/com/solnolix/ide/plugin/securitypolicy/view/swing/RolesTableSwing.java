/*
 * A single-selection, read-only roles table whose model holds an IndexList of roles. Its component
 * adapter keeps the list's selected index and the table's selected row in step. display loads a
 * list into the model with selection events muted, then restores or defaults the selection and
 * applies it to the table. A row the user picks goes back into the list and is reported through
 * actionOccured.
 */
package com.solnolix.ide.plugin.securitypolicy.view.swing;

import com.solnolix.ide.plugin.securitypolicy.view.RolesTableModel;
import com.solnolix.mvc.view.ComponentAdapter;
import com.solnolix.mvc.view.ComponentAdapterProvider;
import com.solnolix.mvc.view.View;
import com.solnolix.mvc.view.swing.SwingComponentAdapter;
import com.solnolix.security.Role;
import com.solnolix.ui.swing.table.TTable;
import com.solnolix.util.IndexList;

import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class RolesTableSwing extends TTable implements ComponentAdapterProvider
{

    public class RolesTableSwingComponentAdapter extends SwingComponentAdapter
            implements ListSelectionListener
    {
        /**
         * True only while the model is reloaded, so selection events fired by setData neither
         * overwrite the list's index nor fire actions.
         */
        boolean _isChanging = false;

        public RolesTableSwingComponentAdapter(View view, RolesTableSwing comp)
        {
            super(view, comp);

            // The listener added here is removed again in dettach.
            comp.getSelectionModel().addListSelectionListener(this);
        }

        @Override
        public void dettach()
        {
            ((TTable) getComponent()).getSelectionModel()
                    .removeListSelectionListener(this);
            super.dettach();
        }

        public void display(Object value)
        {
            // Values that are not lists are ignored and leave the table unchanged.
            if (value != null && value instanceof List)
            {
                @SuppressWarnings("unchecked")
                IndexList<Role> list = (IndexList<Role>) value;
                // Saved before the reload; -1 becomes row 0 when rows exist, any other index is
                // kept, and an empty list gets -1.
                int current = list.getSelectedIndex();

                try
                {
                    _isChanging = true;
                    _tableModel.setData(list);
                }
                finally
                {
                    _isChanging = false;
                }

                if (_tableModel.getRowCount() > 0)
                {
                    if (current < 0)
                        list.setSelectedIndex(0);
                    else
                        list.setSelectedIndex(current);

                    setSelectedRow(list.getSelectedIndex());
                }
                else
                    list.setSelectedIndex(-1);

                invalidate();
            }
        }

        @Override
        public void valueChanged(ListSelectionEvent e)
        {
            // Intermediate events during a drag are skipped, so only the final row is stored and a
            // single action is fired.
            if (!_isChanging && !e.getValueIsAdjusting())
            {
                _tableModel.getData().setSelectedIndex(getSelectedRow());
                actionOccured();
            }
        }
    }

    private RolesTableModel _tableModel = null;

    public RolesTableSwing()
    {
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _tableModel = new RolesTableModel();
        setModel(_tableModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ComponentAdapter getComponentAdapter(View view)
    {
        return new RolesTableSwingComponentAdapter(view, this);
    }

    public boolean isEditable()
    {
        return false;
    }
}
