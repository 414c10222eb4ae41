package com.solnolix.ide.plugin;

import com.solnolix.ide.node.IdeNode;

import java.util.List;

/**
 * An IDE plugin. PluginUnit loads every implementation under com.solnolix.ide.plugin and asks it
 * for its apps and commands.
 */
public interface Plugin {
    /**
     * @return every app and command of the plugin
     */
    List<App> getAllApps();

    /**
     * @param ideNode the node, may be null
     * @param type    plugin type (App.APP, App.APP_PLUGIN, App.IDE_PLUGIN or App.NODE_PLUGIN)
     * @return the apps and commands of that type offered for the node
     */
    List<App> getApps(IdeNode ideNode, int type);
}
