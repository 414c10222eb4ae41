/*
 * Registers the settings app with the IDE. One static SettingsAction is wrapped in an anonymous
 * Command that carries the settings title, panel type, icon and config properties path. That
 * command is the only entry in a static access map, keyed by an AccessAttr built from the same
 * title. getAccessList hands out that map, and isAppBelongTo accepts any app for any node.
 */
package com.solnolix.ide.plugin.settings;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.AccessAttr;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.AppPermission;
import com.solnolix.ide.plugin.Command;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.IdePlugin;
import com.solnolix.ide.plugin.Plugin;
import com.solnolix.ide.plugin.settings.resource.SettingsResource;
import com.solnolix.ide.plugin.settings.view.SettingsPanel;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

public class SettingsPlugin extends IdePlugin implements Plugin {
    /**
     * Declared before settings_ide because static fields initialize in textual order; placed after
     * it, the Command constructor would receive null as its action.
     */
    private static CommandAction settingsaction = new SettingsAction();

    /**
     * rank() returns 3, the same number passed as the last constructor argument, so the two stay
     * in step only if both are changed together.
     */
    private static Command settings_ide = new Command(
            SettingsResource.SETTINGS_TITLE.getValue(),
            SettingsPanel.class.getName(), settingsaction,
            SettingsResource.SETTINGS_ICON.getValue(), null, null,
            "com/solnolix/ide/plugin/settings/config/config.properties",
            null, 3) {

        @Override
        public int rank() {
            return 3;
        }

        @Override
        public boolean hasSeparator() {
            return true;
        }

        @Override
        public boolean isOnTheLeft() {
            return false;
        }

        @Override
        public String getVersion() {
            return "3.3";
        }

        @Override
        public String getVendor() {
            return "Solnolix";
        }

        @Override
        public String getLicensePropertyName() {
            return null;
        }

        // Builds a fresh AppPermission on each call, named by the settings title with "settings"
        // as its second argument.
        @Override
        public Permission getPermission() {
            return new AppPermission(
                    SettingsResource.SETTINGS_TITLE.getValue(),
                    "settings");
        }
    };

    /**
     * Static and returned as is by getAccessList, so every plugin instance shares this one map and
     * callers get the live map rather than a copy.
     */
    private static Map<AccessAttr, App> apps = new HashMap<AccessAttr, App>();

    static {
        apps.put(new AccessAttr(SettingsResource.SETTINGS_TITLE.getValue(),
                null, 0), settings_ide);
    }

    @Override
    public Map<AccessAttr, App> getAccessList() {
        return apps;
    }

    @Override
    public boolean isAppBelongTo(AccessAttr accessAttr, App app,
            IdeNode node) {
        return true;
    }
}
