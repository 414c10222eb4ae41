/*
 * Declares an IDE panel contract for refreshing role rights and user roles, confirming user or
 * role deletion, and reporting a tab index.
 */
package com.solnolix.ide.plugin.securitypolicy.view;

import com.solnolix.ide.view.IdePanel;
import com.solnolix.security.Role;
import com.solnolix.security.SecurityContext;

public interface SecurityPolicy extends IdePanel {

    void updateRoleRights(Role role);

    void updateUserRoles(SecurityContext user);

    void confirmDeleteUser();

    void confirmDeleteRole();

    int getTabIndex();
}
