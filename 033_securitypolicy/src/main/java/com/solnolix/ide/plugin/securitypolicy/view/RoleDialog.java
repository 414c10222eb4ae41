/*
 * Declares a dialog contract for showing a Role to add or edit through a
 * SecurityPolicyControllerAdapter, exposing selected rights, the permission map, refresh and
 * control-update hooks, edit toggling and disposal.
 */
package com.solnolix.ide.plugin.securitypolicy.view;

import com.solnolix.ide.plugin.securitypolicy.controller.SecurityPolicyControllerAdapter;
import com.solnolix.security.Role;
import com.solnolix.security.StoredPermission;

import java.security.Permission;
import java.util.Map;

public interface RoleDialog {

    void display(final Role role,
                        final boolean add,
                        final SecurityPolicyControllerAdapter controllerAdapter) throws Exception ;
    
    void refreshRoles();
    
    void refresh();

    Permission getSelectedRight();

    Permission getSelectedAllRight();

    Map<String, StoredPermission> getPermissions();
    
    void updateControls();

    void enableEdit(boolean enabled);
    
    void dispose();
}
