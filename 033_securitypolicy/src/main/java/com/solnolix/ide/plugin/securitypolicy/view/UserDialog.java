/*
 * Declares a dialog contract for showing a user to add or edit through a controller adapter,
 * exposing selected roles, refresh, control updates, password confirmation and disposal.
 */
package com.solnolix.ide.plugin.securitypolicy.view;

import com.solnolix.ide.plugin.securitypolicy.controller.SecurityPolicyControllerAdapter;
import com.solnolix.security.SecurityContext;

public interface UserDialog {

    void display(final SecurityContext user,
                        final boolean add,
                        final SecurityPolicyControllerAdapter controller) throws Exception ;

    void refresh();

    String getSelectedRole();

    String getSelectedAllRole();

    void updateControls();

    void enableConfPassword();
    
    void dispose();
}
