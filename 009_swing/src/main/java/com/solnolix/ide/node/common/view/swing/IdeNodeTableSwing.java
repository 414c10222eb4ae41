/*
 * Read-only Swing table that shows the contents of one IdeNode through an IdeNodeTableModel and
 * plugs into the MVC layer as a ComponentAdapterProvider. A view obtains an
 * IdeNodeTableSwingComponentAdapter from getComponentAdapter. That adapter's display pushes a node
 * into the shared model, and when behaviour 16L is set it listens to selection and reports settled
 * changes through actionOccured. refresh reloads the same model without going through an adapter.
 */
package com.solnolix.ide.node.common.view.swing;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.view.IdeNodeTableModel;
import com.solnolix.mvc.view.ComponentAdapter;
import com.solnolix.mvc.view.ComponentAdapterProvider;
import com.solnolix.mvc.view.View;
import com.solnolix.mvc.view.swing.SwingComponentAdapter;
import com.solnolix.ui.swing.table.TTable;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings({"unchecked", "UnusedDeclaration"})
public class IdeNodeTableSwing extends TTable implements ComponentAdapterProvider {
    // Held in its own field so that refresh and the inner adapter can call model-specific methods
    // without casting getModel().
    private IdeNodeTableModel _tableModel = null;

    public IdeNodeTableSwing() {
        super();

        // Allows several disjoint ranges, and individual cells rather than whole rows, to be
        // selected.
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setCellSelectionEnabled(true);

        _tableModel = new IdeNodeTableModel();
        setModel(_tableModel);
    }

    /**
     * {@inheritDoc}
     */
    public ComponentAdapter getComponentAdapter(View view) {
        // A new adapter is built on every call, each tied to the given view.
        return new IdeNodeTableSwingComponentAdapter(view, this);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEditable() {
        // Cells are never editable through this table.
        return false;
    }

    /**
     * Refreshes the table.
     */
    public void refresh() {
        _tableModel.refresh();
        // The layout is marked stale after the model reloads, so it is recomputed on the next
        // validation.
        invalidate();
    }

    /**
     * Component adapter for IdeNodeTableSwing.
     */
    public class IdeNodeTableSwingComponentAdapter extends SwingComponentAdapter implements
            ListSelectionListener {
        /**
         * Constructs IdeNodeTableSwingComponentAdapter instance.
         *
         * @param view      the view
         * @param component the component
         */
        @SuppressWarnings("unchecked")
        public IdeNodeTableSwingComponentAdapter(View view, IdeNodeTableSwing component) {
            super(view, component);

            // The listener is added only under behaviour 16L, and dettach removes it under the
            // same test, so adding and removing stay paired.
            if (isBehaviorSet(16L))
                component.getSelectionModel().addListSelectionListener(this);
        }

        /**
         * Dettaches the adapter, removing the selection listener if it was added.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void dettach() {
            if (isBehaviorSet(16L))
                ((JTable) getComponent()).getSelectionModel().removeListSelectionListener(this);

            super.dettach();
        }

        /**
         * Displays the given node in the table.
         *
         * @param newValue the node to display
         */
        @SuppressWarnings("unchecked")
        public void display(Object newValue) {
            // Null and non-IdeNode values return early, leaving the currently shown node in place.
            if (newValue == null || !(newValue instanceof IdeNode))
                return;

            // As an inner class, the adapter reaches the enclosing table's model directly.
            _tableModel.setNode((IdeNode) newValue);

            invalidate();
        }

        /**
         * {@inheritDoc}
         */
        public void valueChanged(ListSelectionEvent event) {
            // Intermediate events are skipped while a selection is still changing, so dragging
            // across several rows fires actionOccured once, when the drag ends.
            if (event.getValueIsAdjusting())
                return;

            actionOccured();
        }
    }
}
