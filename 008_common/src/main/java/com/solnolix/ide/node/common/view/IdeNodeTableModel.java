package com.solnolix.ide.node.common.view;

import com.solnolix.ide.node.IdeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table of a node's children: the columns are the node's fields and each permitted child
 * gives one row.
 */
public class IdeNodeTableModel extends AbstractTableModel {
    private IdeNode _node;

    private String[] _fields = new String[0];

    private final List<String[]> _rows = new ArrayList<String[]>();

    /**
     * Shows the children of the given node.
     *
     * @param node the node
     */
    public void setNode(final IdeNode node) {
        _node = node;

        refresh();
    }

    /**
     * Reloads the columns and rows from the node.
     */
    public void refresh() {
        final String[] fields = _node != null && _node.getFields() != null ? _node.getFields() : new String[0];

        _rows.clear();

        if (_node != null && _node.getChildren() != null) {
            for (final IdeNode child : _node.getChildren()) {
                if (child != null && child.isPermitted())
                    _rows.add(child.getRow());
            }
        }

        if (Arrays.equals(fields, _fields))
            fireTableDataChanged();
        else {
            _fields = fields;
            fireTableStructureChanged();
        }
    }

    @Override
    public int getColumnCount() {
        return _fields.length;
    }

    @Override
    public String getColumnName(final int column) {
        return _fields[column];
    }

    @Override
    public int getRowCount() {
        return _rows.size();
    }

    @Override
    public Object getValueAt(final int row, final int column) {
        final String[] values = _rows.get(row);

        return values != null && column < values.length ? values[column] : null;
    }
}
