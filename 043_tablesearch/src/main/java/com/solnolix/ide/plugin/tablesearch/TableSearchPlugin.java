/*
 * Publishes the table search as two commands that share one action instance, icons, tooltip and
 * config files, differing only in the plugin type passed last (2 or 4). Both are keyed in a static
 * access map by their id with 0 and returned unchanged by getAccessList. isAppBelongTo then
 * decides per node: the type-2 command matches every node, the other only IGrid nodes.
 */
package com.solnolix.ide.plugin.tablesearch;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.AccessAttr;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.Command;
import com.solnolix.ide.plugin.IdePlugin;
import com.solnolix.ide.plugin.Plugin;
import com.solnolix.ide.plugin.tablesearch.resource.TableSearchResource;
import com.solnolix.ui.common.IGrid;
import com.solnolix.ui.common.Table;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

/**
 * TableSearchPlugin is an application that allows to search for a value in a
 * table.
 */

public class TableSearchPlugin extends IdePlugin implements Plugin {

    /**
     * A single action serves both commands, so their keystroke and enablement logic are identical.
     */
    private static TableSearchAction searchaction = new TableSearchAction();

    /**
     * The anonymous subclass returns null for the license property name and the permission.
     */
    private static Command tablesearch = new Command(
            TableSearchResource.TABLE_SEARCH_TOOLTIP.getValue(),
            searchaction,
            TableSearchResource.TABLE_SEARCH_ICON.getValue(),
            TableSearchResource.TABLE_SEARCH_DISABLED_ICON.getValue(),
            "com/solnolix/ide/plugin/tablesearch/config/tablesearch_config.xml",
            "com/solnolix/ide/plugin/tablesearch/config/config.properties",
            Table.class.getName(), 2) {
        public String getLicensePropertyName() {
            return null;
        }

        public Permission getPermission() {
            return null;
        }

        public String getVendor() {
            return "Solnolix";
        }

        public String getVersion() {
            return "3.1";
        }

    };

    /**
     * Same as the command above except for plugin type 4.
     */
    private static Command tablesearch_node = new Command(
            TableSearchResource.TABLE_SEARCH_TOOLTIP.getValue(),
            searchaction,
            TableSearchResource.TABLE_SEARCH_ICON.getValue(),
            TableSearchResource.TABLE_SEARCH_DISABLED_ICON.getValue(),
            "com/solnolix/ide/plugin/tablesearch/config/tablesearch_config.xml",
            "com/solnolix/ide/plugin/tablesearch/config/config.properties",
            Table.class.getName(), 4) {
        public String getLicensePropertyName() {
            return null;
        }

        public Permission getPermission() {
            return null;
        }

        public String getVendor() {
            return "Solnolix";
        }

        public String getVersion() {
            return "3.1";
        }
    };


    /**
     * Filled once when the class loads; getAccessList returns this same mutable map.
     */
    private static Map<AccessAttr, App> apps = new HashMap<>();

    static {
        apps.put(new AccessAttr(tablesearch.getId(), 0), tablesearch);
        apps.put(new AccessAttr(tablesearch_node.getId(), 0), tablesearch_node);
    }

    public TableSearchPlugin() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    public Map<AccessAttr, App> getAccessList() {
        return apps;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAppBelongTo(AccessAttr accessAttr, App app,
                                 IdeNode node) {
        // For example, the type-4 command on a node that is not an IGrid yields false.
        return app.getPluginType() == 2
                || (Object) node instanceof IGrid;
    }
}
