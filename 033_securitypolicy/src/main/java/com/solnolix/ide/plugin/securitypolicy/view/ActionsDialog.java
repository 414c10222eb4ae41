/*
 * Declares a dialog contract: display receives ActionsData together with a RoleControllerAdapter
 * and may throw any Exception, and dispose releases the dialog.
 */
package com.solnolix.ide.plugin.securitypolicy.view;

import com.solnolix.ide.plugin.securitypolicy.controller.RoleControllerAdapter;
import com.solnolix.ide.plugin.securitypolicy.model.provider.ActionsData;

public interface ActionsDialog {

    void display(ActionsData actionsData,
            RoleControllerAdapter controllerAdapter) throws Exception;

    void dispose();
}
