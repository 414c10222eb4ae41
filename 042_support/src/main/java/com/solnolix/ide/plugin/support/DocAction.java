/*
 * Opens the user guide location taken from SupportResource when its command runs, and reports any
 * failure through the default exception handler instead of letting it propagate.
 */
package com.solnolix.ide.plugin.support;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.support.resource.SupportResource;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.ui.common.DefaultUrlHandler;

public class DocAction extends CommandAction {
  public DocAction() {
    super();
  }

  @Override
  public void invokeAction(Controller controller, Object source,
                           String fullCommandName, PluginControllerAdapter adapter) {
    // Any Exception from resolving or opening the guide location goes to the shared handler with
    // the guide error text rather than being thrown.
    try {
      DefaultUrlHandler.instance().openUrl(SupportResource.GUIDE_URL
          .getValue(), true);
    } catch (Exception ex) {
      DefaultExceptionHandler.instance().handleException(
          3, null,
          SupportResource.ERROR_OPENING_USER_GUIDE.getValue(), ex);
    }
  }

  @Override
  public boolean isEnabled(PluginControllerAdapter adapter) {
    return true;
  }
}
