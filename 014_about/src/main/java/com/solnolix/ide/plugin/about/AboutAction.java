/*
 * Opens the About dialog when its command is invoked: it fetches the dialog from the object
 * factory by class name and displays it. Any failure goes to the default exception handler with a
 * dialog-creation error message.
 */
package com.solnolix.ide.plugin.about;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.about.view.AboutDialog;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.util.factory.ObjectFactory;

public class AboutAction extends CommandAction {
	@Override
	public void invokeAction(final Controller controller, final Object source,
			final String attributeName,
			final PluginControllerAdapter controllerAdapter) {
		// Declared before the try so the handler gets the dialog, which is still null if the
		// factory lookup itself failed.
		AboutDialog aboutDialog = null;

		try {
			aboutDialog = (AboutDialog) ObjectFactory.instance().get(
					AboutDialog.class.getName());
			aboutDialog.display();
		} catch (Exception ex) {
			DefaultExceptionHandler.instance().handleException(
					3,
					aboutDialog,
					IdeResource.ERROR_CREATING_DIALOG.getValue(),
					ex);
		}
	}

	public boolean isEnabled(final PluginControllerAdapter controllerAdapter) {
		return true;
	}
}
