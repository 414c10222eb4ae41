/*
 * Shows a user's role names as one read-only column of IDE role descriptions. Both setData
 * overloads copy the incoming names into a fresh ArrayList, so later changes to the source list do
 * not alter the rows until setData runs again; null input clears the table.
 */
package com.solnolix.ide.plugin.securitypolicy.view;

import com.solnolix.ide.security.IdeRoles;
import com.solnolix.security.SecurityContext;
import com.solnolix.util.IndexList;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class UserRolesTableModel extends AbstractTableModel {

    private List<String> _roles;

    private static final String COLS[] = {"Role"};

    private static final int COL_WIDTHS[] = {300};

    public UserRolesTableModel() {
        // The cast selects the SecurityContext overload, since a bare null would be ambiguous
        // between the two setData methods.
        setData((SecurityContext) null);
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
     * No bounds or null check here: an index out of range, or a cleared list, throws instead of
     * returning null.
     */
    public String getRole(final int index) {
        return _roles.get(index);
    }

    public int getRowCount() {
        return _roles != null ? _roles.size() : 0;
    }

    public Object getValueAt(final int row, final int col) {

        return IdeRoles.getRoleDescription(_roles.get(row));
    }

    public boolean isCellEditable(final int row, final int col) {
        return false;
    }

    public void setData(IndexList<String> roles) {

        if (roles == null) {
            _roles = null;
        } else {
            _roles = new ArrayList<String>(roles);
        }

        fireTableStructureChanged();
        fireTableDataChanged();
    }

    public void setData(SecurityContext user) {

        // A user whose roles are null is treated like no user and clears the table.
        if (user != null && user.getRoles() != null) {
            _roles = new ArrayList<String>(user.getRoles());
        } else {
            _roles = null;
        }

        fireTableStructureChanged();
        fireTableDataChanged();
    }
}
