/*
 * Opens the settings app when its command fires, by handing the IDE controller adapter the app
 * that owns this action. invokeAction searches the master view's controller adapters for an
 * IdeControllerAdapter, and getApp searches every configured app for the Command bound to this
 * exact action instance. Both searches return the first match or null. isEnabled always returns
 * true, so the guard never stops the call.
 */
package com.solnolix.ide.plugin.settings;

import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.Command;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapter;

import java.util.List;

public class SettingsAction extends CommandAction {
    /**
     * Matches by reference, so only the very instance registered in a Command counts; when none
     * matches, null is returned and passed on to selectApp.
     */
    private App getApp() {
        List<App> apps = IdeConfig.instance().getAllApps();

        for (App app : apps) {
            if (app instanceof Command) {
                // the app whose command is bound to this action
                if (((Command) app).getAction() == this)
                    return app;
            }
        }

        return null;
    }

    private IdeControllerAdapter getIdeControllerAdapter(Controller controller) {
        List<ControllerAdapter> adapters = controller.getMasterView()
                .getControllerAdapters();

        // A view with no adapter list, or with no IdeControllerAdapter in it, yields null.
        if (adapters == null)
            return null;

        for (ControllerAdapter adapter : adapters) {
            if (adapter instanceof IdeControllerAdapter)
                return (IdeControllerAdapter) adapter;
        }

        return null;
    }

    public void invokeAction(Controller controller, Object source,
            String attributeName,
            PluginControllerAdapter controllerAdapter) {
        if (!isEnabled(controllerAdapter))
            return;

        IdeControllerAdapter adapter = getIdeControllerAdapter(controller);

        // Without an IDE adapter the action does nothing.
        if (adapter != null)
            adapter.selectApp(getApp(), controller, source, attributeName);
    }

    @Override
    public boolean isEnabled(PluginControllerAdapter controllerAdapter) {
        return true;
    }
}
