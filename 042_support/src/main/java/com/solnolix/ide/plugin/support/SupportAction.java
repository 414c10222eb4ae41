/*
 * Opens the support page location from SupportResource when its command runs; it mirrors DocAction
 * except for the location, the error text and the second openUrl argument, which is false here.
 */
package com.solnolix.ide.plugin.support;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.support.resource.SupportResource;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.ui.common.DefaultUrlHandler;

public class SupportAction extends CommandAction {
  public SupportAction() {
    super();
  }

  @Override
  public void invokeAction(Controller controller, Object source,
                           String fullCommandName, PluginControllerAdapter adapter) {
    // Exceptions from resolving or opening the page go to the shared handler with the support-page
    // error text instead of reaching the caller.
    try {
      DefaultUrlHandler.instance().openUrl(SupportResource.SUPPORT_URL
          .getValue(), false);
    } catch (Exception ex) {
      DefaultExceptionHandler.instance().handleException(
          3, null,
          SupportResource.ERROR_OPENING_SUPPORT_PAGE.getValue(), ex);
    }
  }

  @Override
  public boolean isEnabled(PluginControllerAdapter adapter) {
    return true;
  }
}
