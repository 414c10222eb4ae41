/*
 * Adapts a list of Permission objects to a read-only three-column Swing table showing right, type
 * and actions. DefaultPermission rows show their own title and type, while other permissions fall
 * back to their name and the literal type "Permission". setData swaps the backing list and fires
 * structure and data change events so that attached tables rebuild.
 */
package com.solnolix.ide.plugin.securitypolicy.view;

import com.solnolix.security.DefaultPermission;
import com.solnolix.util.IndexList;
import com.solnolix.util.Utils;

import java.security.Permission;

import javax.swing.table.AbstractTableModel;

public class PermissionsTableModel extends AbstractTableModel {

    /**
     * Backing rows; may be null, in which case getRowCount reports zero.
     */
    private IndexList<Permission> _permissions;

    private static final String COLS[] = {"Right", "Type", "Actions"};

    private static final int COL_WIDTHS[] = {300, 300, 300};

    public PermissionsTableModel() {
        setData(null);
    }

    public Class<?> getColumnClass(final int columnIndex) {
        // All columns are of type String
        return String.class;
    }

    public int getColumnCount() {
        return COLS.length;
    }

    public String getColumnName(final int col) {
        return COLS[col];
    }

    public int getColumnWidth(final int col) {
        return COL_WIDTHS[col];
    }

    /**
     * Bounds-checked row lookup: a null list or an index outside 0..size-1, such as -1, yields
     * null instead of throwing.
     */
    public Permission getPermission(final int index) {
        if (_permissions == null || index < 0 || index >= _permissions.size()) {
            return null;
        }

        return _permissions.get(index);
    }

    public int getRowCount() {
        return _permissions != null ? _permissions.size() : 0;
    }

    public Object getValueAt(final int row, final int col) {
        
        Permission right = _permissions.get(row);

        if (col == 0) {
            return right instanceof DefaultPermission ? ((DefaultPermission) right)
                    .getTitle() : right.getName();
        } else if (col == 1) {
            return right instanceof DefaultPermission ? ((DefaultPermission) right)
                    .getType() : "Permission";
        } else {
            String defaultActions = right instanceof DefaultPermission ? ((DefaultPermission) right)
                    .getDefaultActions() : null;
            // A permission's own actions win unless Utils.isNothing rejects them; only then the
            // default actions are used, passed through makeString because they are null for
            // permissions that are not DefaultPermission.
            return Utils.isNothing(right.getActions()) ? Utils
                    .makeString(defaultActions) : right.getActions();
        }
    }

    public boolean isCellEditable(final int row, final int col) {
        return false;
    }

    /**
     * Keeps the given list by reference, without copying it; null empties the table.
     */
    public void setData(IndexList<Permission> permissions) {
        _permissions = permissions;
        fireTableStructureChanged();
        fireTableDataChanged();
    }
}
