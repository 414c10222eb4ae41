/*
 * Registers the connector command with the IDE in two forms. Both share one ConnectorAction, the
 * same title, icons, config resources and DataSetTable target, and differ only in their plugin
 * type number, 2 or 4. Both are built in static fields and put into a map keyed by access
 * attributes, which getAccessList returns. isAppBelongTo decides where a command shows: type 2
 * passes for any node, and other types pass only for data set grid nodes.
 */
package com.solnolix.ide.plugin.connector;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.AccessAttr;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.AppPermission;
import com.solnolix.ide.plugin.Command;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.IdePlugin;
import com.solnolix.ide.plugin.Plugin;
import com.solnolix.ide.plugin.connector.resource.ConnectorResource;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.ide.widget.datasetviewer.view.IDataSetDataGrid;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

/**
 * Connector plugin.
 */
public class ConnectorPlugin extends IdePlugin implements Plugin {
    /**
     * The one action instance is shared by both commands, so both use the same enablement check
     * and dialog.
     */
    private static CommandAction connectoraction = new ConnectorAction();

    /**
     * Type 2 command; isAppBelongTo accepts it whatever node is given.
     */
    private static Command connector = new Command(
            ConnectorResource.CONNECTOR_TITLE.getValue(),
            connectoraction,
            ConnectorResource.CONNECTOR_ICON.getValue(),
            ConnectorResource.CONNECTOR_DISABLED_ICON.getValue(),
            "com/solnolix/ide/plugin/connector/config/connector_config.xml",
            "com/solnolix/ide/plugin/connector/config/config.properties",
            DataSetTable.class.getName(),
            2) {
        // The license name, permission, vendor and version overrides are identical in the two
        // commands, so a change here must be repeated in the other.
        public String getLicensePropertyName() {
            return "connector";
        }

        public Permission getPermission() {
            return new AppPermission(ConnectorResource.CONNECTOR_TITLE.getValue(),
                    "connector");
        }

        public String getVendor() {
            return "Solnolix";
        }

        public String getVersion() {
            return "3.3";
        }
    };

    /**
     * Type 4 command; it is shown only where the node is an IDataSetDataGrid.
     */
    private static Command connector_node = new Command(
            ConnectorResource.CONNECTOR_TITLE.getValue(),
            connectoraction,
            ConnectorResource.CONNECTOR_ICON.getValue(),
            ConnectorResource.CONNECTOR_DISABLED_ICON.getValue(),
            "com/solnolix/ide/plugin/connector/config/connector_config.xml",
            "com/solnolix/ide/plugin/connector/config/config.properties",
            DataSetTable.class.getName(),
            4) {
        public String getLicensePropertyName() {
            return "connector";
        }

        public Permission getPermission() {
            return new AppPermission(ConnectorResource.CONNECTOR_TITLE.getValue(),
                    "connector");
        }

        public String getVendor() {
            return "Solnolix";
        }

        public String getVersion() {
            return "3.3";
        }
    };

    /**
     * getAccessList returns this map itself rather than a copy, so callers share the one static
     * registry.
     */
    private static Map<AccessAttr, App>
            apps = new HashMap<AccessAttr, App>();

    static {
        // Each command is keyed by its own id with the same second argument, 0.
        apps.put(new AccessAttr(connector.getId(),
                        0), connector);

        apps.put(new AccessAttr(connector_node.getId(),
                0), connector_node);
    }

    public Map<AccessAttr, App> getAccessList() {
        return apps;
    }

    /**
     * Only the app's plugin type and the node's class decide the result; accessAttr is not
     * consulted.
     */
    public boolean isAppBelongTo(final AccessAttr accessAttr,
                                 final App app,
                                 final IdeNode node) {
        //show the command against plugin data sets
        //or against files that contain data sets
        return app.getPluginType() == 2 ||
                node instanceof IDataSetDataGrid;
    }
}
