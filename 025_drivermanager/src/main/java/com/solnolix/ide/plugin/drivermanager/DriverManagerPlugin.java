/*
 * Registers the driver manager window with the IDE plugin framework. One static App carries the
 * window class, title, icon and config properties path, and anonymous overrides supply its license
 * key, permission, vendor and version. A static map keys that app by an AccessAttr built from the
 * same title, and getAccessList hands out that map.
 */
package com.solnolix.ide.plugin.drivermanager;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.AccessAttr;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.AppPermission;
import com.solnolix.ide.plugin.IdePlugin;
import com.solnolix.ide.plugin.Plugin;
import com.solnolix.ide.plugin.drivermanager.resource.DriverManagerResource;
import com.solnolix.ide.plugin.drivermanager.view.DriverManager;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

/**
 * Driver Manager plugin.
 * <p/>
 */
public class DriverManagerPlugin extends IdePlugin implements Plugin {
    private static App driver_manager = new App(
            DriverManagerResource.DRIVER_MANAGER_TITLE.getValue(), DriverManager.class.getName(),
            DriverManagerResource.DRIVER_MANAGER_ICON.getValue(), null,
            "com/solnolix/ide/plugin/drivermanager/config/config.properties",
            DriverManagerPlugin.class.getName()) {
        @Override
        public String getLicensePropertyName() {
            return "drivermanager";
        }

        @Override
        public Permission getPermission() {
            // A new permission is built on each call, named by the window title with the action
            // "driver_manager".
            return new AppPermission(DriverManagerResource.DRIVER_MANAGER_TITLE.getValue(), "driver_manager");
        }

        @Override
        public String getVendor() {
            return "Solnolix";
        }

        @Override
        public String getVersion() {
            return "3.1";
        }
    };

    /**
     * Static and returned as is by getAccessList, so every caller shares this one map instance.
     */
    private static Map<AccessAttr, App> apps = new HashMap<AccessAttr, App>();

    static {
        // The only entry, added once when the class loads.
        apps.put(new AccessAttr(DriverManagerResource.DRIVER_MANAGER_TITLE.getValue(), (String) null, 0),
                driver_manager);
    }

    @Override
    public Map<AccessAttr, App> getAccessList() {
        return apps;
    }

    @Override
    public boolean isAppBelongTo(AccessAttr accessAttr, App app, IdeNode parent) {
        // Accepts any access attribute, app and parent node, so this plugin never filters its app
        // out.
        return true;
    }
}
