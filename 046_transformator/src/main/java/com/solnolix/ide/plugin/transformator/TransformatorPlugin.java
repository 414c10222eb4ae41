/*
 * Registers the transformator as an IDE plugin made of two commands that share one
 * TransformatorAction. Both commands use the same config files and DataSetTable as target class,
 * and have the same licence name, permission, vendor and version. They differ only in plugin type,
 * 2 versus 4. Both go into a static access list keyed by command id with 0 as the second
 * attribute, and isAppBelongTo decides for each node whether a command applies.
 */
package com.solnolix.ide.plugin.transformator;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.AccessAttr;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.AppPermission;
import com.solnolix.ide.plugin.Command;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.IdePlugin;
import com.solnolix.ide.plugin.Plugin;
import com.solnolix.ide.plugin.transformator.resource.TransformatorResource;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.ide.widget.datasetviewer.view.IDataSetDataGrid;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

public class TransformatorPlugin extends IdePlugin implements Plugin {
    /**
     * One shared action instance means both commands go through the same isEnabled check and the
     * same duplicate-dialog check.
     */
    private static CommandAction transformatoraction = new TransformatorAction();
    private static Command transformator = new Command(TransformatorResource.TRANSFORMATOR_TITLE.getValue(),
            transformatoraction, TransformatorResource.TRANSFORMATOR_ICON.getValue(),
            TransformatorResource.TRANSFORMATOR_DISABLED_ICON.getValue(),
            "com/solnolix/ide/plugin/transformator/config/transformator_config.xml",
            "com/solnolix/ide/plugin/transformator/config/config.properties",
            DataSetTable.class.getName(),
            2) {
        // The anonymous subclass supplies the licence property name, the permission, the vendor
        // and the version for this command on top of the constructor arguments.
        public String getLicensePropertyName() {
            return "transformator";
        }

        public Permission getPermission() {
            return new AppPermission(TransformatorResource.TRANSFORMATOR_TITLE.getValue(), "transformator");
        }

        public String getVendor() {
            return "Solnolix";
        }

        public String getVersion() {
            return "3.1";
        }
    };
    /**
     * Same definition as transformator except for plugin type 4, which isAppBelongTo limits to
     * data grid nodes.
     */
    private static Command transformator_node = new Command(TransformatorResource.TRANSFORMATOR_TITLE.getValue(),
            transformatoraction, TransformatorResource.TRANSFORMATOR_ICON.getValue(),
            TransformatorResource.TRANSFORMATOR_DISABLED_ICON.getValue(),
            "com/solnolix/ide/plugin/transformator/config/transformator_config.xml",
            "com/solnolix/ide/plugin/transformator/config/config.properties",
            DataSetTable.class.getName(),
            4) {
        public String getLicensePropertyName() {
            return "transformator";
        }

        public Permission getPermission() {
            return new AppPermission(TransformatorResource.TRANSFORMATOR_TITLE.getValue(), "transformator");
        }

        public String getVendor() {
            return "Solnolix";
        }

        public String getVersion() {
            return "3.1";
        }
    };
    /**
     * Filled once in the static initializer; getAccessList hands out this same map instance, not a
     * copy.
     */
    private static Map<AccessAttr, App> apps = new HashMap<AccessAttr, App>();

    static {
        apps.put(new AccessAttr(transformator.getId(),
                0), transformator);
        apps.put(new AccessAttr(transformator_node.getId(),
                0), transformator_node);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<AccessAttr, App> getAccessList() {
        return apps;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAppBelongTo(AccessAttr accessAttr, App app, IdeNode node) {
        // A type-2 command belongs to every node; any other type, here the type-4 command, belongs
        // only to nodes that are IDataSetDataGrid.
        return app.getPluginType() == 2 || node instanceof IDataSetDataGrid;
    }
}
