/*
 * Presents a list of Role objects as one read-only column, showing each role's IDE description
 * looked up by role name through IdeRoles. The list is held by reference and replaced through
 * setData, which fires structure and data change events to refresh attached tables.
 */
package com.solnolix.ide.plugin.securitypolicy.view;

import com.solnolix.ide.security.IdeRoles;
import com.solnolix.security.Role;
import com.solnolix.util.IndexList;

import javax.swing.table.AbstractTableModel;

public class RolesTableModel extends AbstractTableModel {

    private IndexList<Role> _roles;

    private static final String COLS[] = {"Role"};

    private static final int COL_WIDTHS[] = {300};

    public RolesTableModel() {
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
     * Returns the held list itself, so a table row index is also an index into it.
     */
    public IndexList<Role> getData() {
        return _roles;
    }

    public int getRowCount() {
        return _roles != null ? _roles.size() : 0;
    }

    /**
     * The column is ignored because there is only one; a null list yields null rather than
     * throwing, and getRowCount is zero then.
     */
    public Object getValueAt(final int row, final int col) {

        if (_roles == null) {
            return null;
        }

        Role role = _roles.get(row);

        return IdeRoles.getRoleDescription(role.getName());
    }

    public boolean isCellEditable(final int row, final int col) {
        return false;
    }

    public void setData(IndexList<Role> roles) {
        _roles = roles;
        fireTableStructureChanged();
        fireTableDataChanged();
    }
}
