/*
 * Shows a role's stored permissions as a read-only three-column Swing table. Each row's name is
 * resolved to a full Permission, first in the security manager's global permission map and then in
 * an optional PermissionsProvider, so that DefaultPermission entries can show their title and
 * type. The actions column always comes from the stored entry. setData replaces both the role's
 * permission map and the provider and notifies listeners.
 */
package com.solnolix.ide.plugin.securitypolicy.view;

import com.solnolix.security.DefaultPermission;
import com.solnolix.security.PermissionsProvider;
import com.solnolix.security.Role;
import com.solnolix.security.StoredPermission;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.Utils;

import java.security.Permission;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class RoleRightsTableModel extends AbstractTableModel {

    // Column names
    private static final String COLS[] = {"Right", "Type", "Actions"};

    private static final int COL_WIDTHS[] = {200, 200, 200};

    /**
     * The role's permissions keyed by name and also read by row position through get(int); null
     * when no role is set.
     */
    private ListHashMap<String, StoredPermission> _permissions;
    
    /**
     * Second source for resolving a stored name to a Permission; may be null.
     */
    private PermissionsProvider _permissionProvider;

    public RoleRightsTableModel() {
        setData(null, null);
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

    public Permission getPermission(final int index) {
        if (_permissions == null || index < 0 || index >= _permissions.size()) {
            return null;
        }

        return _permissions.get(index);
    }

    /**
     * Returns the held map reference without making a copy.
     */
    public Map<String, StoredPermission> getPermissions() {
        return _permissions;
    }

    public int getRowCount() {
        return _permissions != null ? _permissions.size() : 0;
    }

    public Object getValueAt(final int row, final int col) {

        StoredPermission storedPermission = _permissions.get(row);
        
        // The global map is fetched on every cell request; a null map or a missing name leaves
        // right null and falls through to the provider.
        Map<String, Permission> all = com.solnolix.security.SecurityManager.instance().getPermissions();

        Permission right = all != null ? all.get(storedPermission
                .getName()) : null;

        // The provider is consulted only after the global lookup fails; if both miss, the
        // instanceof checks below fall back to the stored name and the literal type.
        if (right == null && _permissionProvider != null && _permissionProvider.getPermissions() != null) {
            right = _permissionProvider.getPermissions().get(
                    storedPermission.getName());
        }

        if (col == 0) {
            return right instanceof DefaultPermission ? ((DefaultPermission) right)
                    .getTitle() : storedPermission.getName();
        } else if (col == 1) {
            return right instanceof DefaultPermission ? ((DefaultPermission) right)
                    .getType() : "Permission";
        } else {
            // Actions come from the stored entry even when a DefaultPermission was found, unlike
            // PermissionsTableModel, which falls back to default actions.
            return Utils.makeString(storedPermission.getActions());
        }
    }

    public boolean isCellEditable(final int row, final int col) {
        return false;
    }

    /**
     * The provider is stored even when role is null, which empties the table.
     */
    public void setData(Role role, PermissionsProvider permissionProvider) {
        _permissionProvider = permissionProvider;

        if (role == null) {
            _permissions = null;
        } else {
            _permissions = role.getPermissions();
        }

        fireTableStructureChanged();
        fireTableDataChanged();
    }
}
