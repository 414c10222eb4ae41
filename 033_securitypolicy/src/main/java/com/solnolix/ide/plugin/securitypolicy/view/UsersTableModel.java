/*
 * Lists users in a single read-only column, showing each SecurityContext by the string form of its
 * credentials. The list is held by reference, so row indices match positions in the list returned
 * by getData, and setData replaces it while firing structure and data change events.
 */
package com.solnolix.ide.plugin.securitypolicy.view;

import com.solnolix.security.SecurityContext;
import com.solnolix.util.IndexList;

import javax.swing.table.AbstractTableModel;

public class UsersTableModel extends AbstractTableModel {

    private IndexList<SecurityContext> _users;

    private static final String COLS[] = {"User"};

    private static final int COL_WIDTHS[] = {300};

    public UsersTableModel() {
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

    public IndexList<SecurityContext> getData() {
        return _users;
    }

    public int getRowCount() {
        return _users != null ? _users.size() : 0;
    }

    public Object getValueAt(final int row, final int col) {

        // A null list yields null rather than throwing; getRowCount reports zero in that case.
        if (_users == null) {
            return null;
        }

        SecurityContext user = _users.get(row);

        // The cell text is whatever toString on the credentials object returns.
        return user.getCredentials().toString();
    }

    public boolean isCellEditable(final int row, final int col) {
        return false;
    }

    public void setData(IndexList<SecurityContext> users) {
        _users = users;
        fireTableStructureChanged();
        fireTableDataChanged();
    }
}
