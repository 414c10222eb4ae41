/*
 * Opens the current user's profile. The action reads the SecurityContext that StorageManager
 * stores under that class's name and gets a UserDialog from ObjectFactory, then displays the
 * dialog for that context. Any exception along the way is reported through DefaultExceptionHandler
 * with the editing-user message instead of reaching the caller, and the action is always enabled.
 */
package com.solnolix.ide.plugin.securitypolicy;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.securitypolicy.resource.SecurityPolicyResource;
import com.solnolix.ide.plugin.securitypolicy.view.UserDialog;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.security.SecurityContext;
import com.solnolix.storage.StorageManager;
import com.solnolix.util.factory.ObjectFactory;

/**
 * Action that opens the profile dialog of the current user.
 */
public class UserProfileAction extends CommandAction
{
    public void invokeAction(Controller controller,
                             Object source, String attribute, PluginControllerAdapter controllerAdapter)
    {
        try
        {
            // The context is looked up by the fully qualified class name as a property key; a
            // stored value of another type fails the cast and lands in the catch below.
            SecurityContext user = (SecurityContext) StorageManager.instance().getProperty(SecurityContext.class.getName());
            UserDialog dialog = (UserDialog)
                    ObjectFactory.instance().get(UserDialog.class.getName());

            dialog.display(user, false, null);
        }
        catch (Exception ex)
        {
            // A single catch covers the storage lookup, the factory lookup, both casts and the
            // dialog display.
            DefaultExceptionHandler.instance().handleException(3, this, SecurityPolicyResource.ERROR_EDITING_USER.getValue(), ex);
        }
    }

    @Override
    public boolean isEnabled(PluginControllerAdapter controllerAdapter)
    {
        // Enabled whatever state the controller adapter is in.
        return true;
    }
}
