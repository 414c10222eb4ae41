package com.solnolix.ide.plugin.describe;

import com.solnolix.etl.metadata.MetadataProvider;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.AccessAttr;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.Command;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.IdePlugin;
import com.solnolix.ide.plugin.Plugin;
import com.solnolix.ide.plugin.describe.resource.DescribeResource;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.ide.widget.datasetviewer.view.IDataSetDataGrid;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

/**
 * DescribePlugin integrates the entire set of classes to create the Describe
 * plugin.
 */
public class DescribePlugin extends IdePlugin implements Plugin {
    /**
     * A single action instance is shared. describe and describe_node both use describeaction.
     */
    private static CommandAction describeaction =
            new DescribeAction();

    private static CommandAction describeobjectaction =
            new DescribeObjectAction();

    /**
     * Describe is an app for the dataset tables.
     */
    private static Command describe =
            new Command(DescribeResource.DESCRIBE_HINT.getValue(),
                    describeaction, DescribeResource.DESCRIBE_ICON.getValue(),
                    DescribeResource.DESCRIBE_DISABLED_ICON.getValue(),
                    "com/solnolix/ide/plugin/describe/config/" +
                            "describe_config.xml",
                    "com/solnolix/ide/plugin/describe/config/" +
                            "config.properties",
                    DataSetTable.class.getName(),
                    2) {
                // All three commands return null for the license property and the permission, and
                // use the same vendor and version.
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
     * Describe Object is an app for the metadata providers.
     */
    private static Command describeobject =
            new Command(DescribeResource.DESCRIBE_OBJECT_HINT.getValue(),
                    describeobjectaction,
                    DescribeResource.DESCRIBE_OBJECT_ICON.getValue(),
                    DescribeResource.DESCRIBE_OBJECT_DISABLED_ICON.getValue(),
                    "com/solnolix/ide/plugin/describe/config/" +
                            "describe_object_config.xml",
                    null,
                    MetadataProvider.class.getName(),
                    2) {
                // Unlike describe, this command has no properties file. It targets
                // MetadataProvider rather than DataSetTable.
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
     * Describe is a node app for the dataset tables.
     */
    private static Command describe_node =
            new Command(DescribeResource.DESCRIBE_HINT.getValue(),
                    describeaction, DescribeResource.DESCRIBE_ICON.getValue(),
                    DescribeResource.DESCRIBE_DISABLED_ICON.getValue(),
                    "com/solnolix/ide/plugin/describe/config/" +
                            "describe_config.xml",
                    "com/solnolix/ide/plugin/describe/config/" +
                            "config.properties",
                    DataSetTable.class.getName(),
                    4) {
                // This command differs from describe only in plugin type: 4 here instead of 2.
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
     * Entries are keyed by an AccessAttr made from the command id and 0.
     */
    private static Map<AccessAttr, App> apps =
            new HashMap<AccessAttr, App>();

    static {
        /* add all supported application here */
        apps.put(new AccessAttr(describe.getId(), 0), describe);
        apps.put(new AccessAttr(describeobject.getId(), 0), describeobject);
        // describe_node is type 4, so isAppBelongTo accepts it only for data set grid nodes.
        apps.put(new AccessAttr(describe_node.getId(), 0), describe_node);
    }

    /**
     * Returns a map of a Plugin applications.
     *
     * @return a map of a plugin applications or null if there are no
     * applications in this plugin.
     */
    public Map<AccessAttr, App> getAccessList() {
        // This returns the shared static map itself, so any change a caller makes affects every
        // instance of the plugin.
        return apps;
    }

    /**
     * Returns true if this application belongs to the plugin.
     *
     * @param accessAttr the access attributes to the plugin
     * @param app        this application
     * @param node       the Ide node obtained from the controller adapter
     * @return true if this application belongs to the plugin.
     */

    @Override
    public boolean isAppBelongTo(AccessAttr accessAttr, App app, IdeNode node) {
        // Apps of plugin type 2 belong to any node. Other types, here only describe_node, belong
        // only when the node is an IDataSetDataGrid; a null node fails that test.
        return app.getPluginType() == 2 || node instanceof IDataSetDataGrid;
    }

}
