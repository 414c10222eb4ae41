/*
 * Registers a single command, the SQL history action, with the IDE plugin framework. The command
 * is built once in a static field from its tooltip, icons, config paths and the SQL editor class
 * name. A static block then stores it in an access map under its id, and getAccessList hands out
 * that map.
 */
package com.solnolix.ide.plugin.sqlhistory;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.AccessAttr;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.Command;
import com.solnolix.ide.plugin.IdePlugin;
import com.solnolix.ide.plugin.Plugin;
import com.solnolix.ide.plugin.sqldeveloper.view.SqlEditor;
import com.solnolix.ide.plugin.sqlhistory.resource.SqlHistoryResource;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

/**
 * SQL History plugin.
 *
 */
public class SqlHistoryPlugin extends IdePlugin implements Plugin {
    /**
     * An anonymous Command subclass supplies the license property, permission, vendor and version
     * for this plugin.
     */
    private static Command sqlhistory = new Command(SqlHistoryResource.SQL_HISTORY_TOOLTIP.getValue(),
                                            new SqlHistoryAction(),
                                            SqlHistoryResource.SQL_HISTORY_ICON.getValue(),
                                            SqlHistoryResource.SQL_HISTORY_DISABLED_ICON.getValue(),
                                            "com/solnolix/ide/plugin/sqlhistory/config/sql_history_config.xml",
                                            "com/solnolix/ide/plugin/sqlhistory/config/config.properties",
                                            SqlEditor.class.getName(),
                                            2) {
        public String getLicensePropertyName() {
            // Reuses the "sqldeveloper" license property instead of having one of its own.
            return "sqldeveloper";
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
     * The map is static and returned directly, so all plugin instances and callers share this one
     * map.
     */
    private static Map<AccessAttr, App> apps = new HashMap<AccessAttr, App>();

    static {
        // This block must follow the sqlhistory initializer, since static initializers run in
        // source order and it needs the command's id.
        apps.put(new AccessAttr(sqlhistory.getId(), 0), sqlhistory);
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
    public boolean isAppBelongTo(AccessAttr accessAttr, App app, IdeNode node) {
        // No filtering by access attribute, app or node: every combination is accepted.
        return true;
    }


}
