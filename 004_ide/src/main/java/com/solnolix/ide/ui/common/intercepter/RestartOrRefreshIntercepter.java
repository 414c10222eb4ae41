/*
 * Intercepts control panel value changes and, when the value really differs, queues a
 * restart-or-refresh message through the shared options handler. The new value is returned
 * unchanged in both cases.
 */
package com.solnolix.ide.ui.common.intercepter;

import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.widget.controlpanel.intercepter.Intercepter;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.util.Utils;

import javax.swing.SwingUtilities;

/**
 * The Intercepter which, when the value of a control changes, shows the
 * "restart or refresh" message.
 * 
 */
public class RestartOrRefreshIntercepter implements Intercepter {

  /**
   * Default constructor.
   */
  public RestartOrRefreshIntercepter() {
  }

  /**
   * {@inheritDoc}
   */
  public Object intercept(ControlModel model, ControlGroup group,
      ControlItem item, Object oldValue, Object newValue) {
    // An unchanged value returns at once, so no message is shown.
    if (Utils.equals(oldValue, newValue))
      return newValue;

    // invokeLater defers the message to the Swing event dispatch thread, so intercept returns
    // before the message appears.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        DefaultOptionsHandler.instance().handleOptions(null,
            IdeResource.RESTART_OR_REFRESH_MSG.getValue(),
            1, null);
      }
    });

    return newValue;
  }
}
