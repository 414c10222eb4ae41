/*
 * Registers the snippets feature as two commands that share one SnippetsAction, the same icons,
 * the same config resources and the same target class. They differ only in the plugin type code, 2
 * or 4. A static block puts both commands into the map returned by getAccessList. Each key pairs
 * the command's id with access value 0. isAppBelongTo decides where a command applies: type 2
 * applies to any node, and other types apply only to nodes whose class implements ICode.
 */
package com.solnolix.ide.plugin.snippets;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.AccessAttr;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.AppPermission;
import com.solnolix.ide.plugin.Command;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.IdePlugin;
import com.solnolix.ide.plugin.Plugin;
import com.solnolix.ide.plugin.snippets.resource.SnippetsResource;
import com.solnolix.ui.common.CodeTextEditor;
import com.solnolix.ui.common.ICode;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

public class SnippetsPlugin extends IdePlugin implements Plugin {

    /**
     * One action instance serves both commands, so they share the same key mapping, enablement and
     * dialog launch.
     */
    private static CommandAction action = new SnippetsAction();

    private static Command snippets = new Command(SnippetsResource.SNIPPETS_TOOLTIP.getValue(),
            action,
            SnippetsResource.SNIPPETS_ICON.getValue(),
            SnippetsResource.SNIPPETS_DISABLED_ICON.getValue(),
            "com/solnolix/ide/plugin/snippets/config/snippets_config.xml",
            "com/solnolix/ide/plugin/snippets/config/config.properties",
            CodeTextEditor.class.getName(),
            2) {
        public String getLicensePropertyName() {
            return null;
        }

        public Permission getPermission() {
            return new AppPermission(SnippetsResource.SNIPPETS_TOOLTIP.getValue(), "snippets");
        }

        public String getVendor() {
            return "Solnolix";
        }

        public String getVersion() {
            return "3.1";
        }
    };

    /**
     * This definition is identical to snippets except for type code 4, which isAppBelongTo limits
     * to ICode nodes.
     */
    private static Command snippetsnode = new Command(SnippetsResource.SNIPPETS_TOOLTIP.getValue(),
            action,
            SnippetsResource.SNIPPETS_ICON.getValue(),
            SnippetsResource.SNIPPETS_DISABLED_ICON.getValue(),
            "com/solnolix/ide/plugin/snippets/config/snippets_config.xml",
            "com/solnolix/ide/plugin/snippets/config/config.properties",
            CodeTextEditor.class.getName(),
            4) {
        public String getLicensePropertyName() {
            return null;
        }

        public Permission getPermission() {
            return new AppPermission(SnippetsResource.SNIPPETS_TOOLTIP.getValue(), "snippets");
        }

        public String getVendor() {
            return "Solnolix";
        }

        public String getVersion() {
            return "3.1";
        }
    };

    private static Map<AccessAttr, App> apps = new HashMap<AccessAttr, App>();

    static {
        // The map is filled once, when the class loads, and getAccessList returns this same shared
        // map to callers.
        apps.put(new AccessAttr(snippets.getId(), 0), snippets);
        apps.put(new AccessAttr(snippetsnode.getId(), 0), snippetsnode);
    }

    public Map<AccessAttr, App> getAccessList() {
        return apps;
    }

    public boolean isAppBelongTo(AccessAttr accessAttr, App app, IdeNode node) {

        // The node is read only when the type is not 2. A type 2 command therefore returns true
        // even for a null node. A type 4 command on a node that does not implement ICode returns
        // false.
        return app.getPluginType() == 2 ||
                ICode.class.isAssignableFrom(node.getClass());
    }
}
