/*
 * Registers the record dialog command with the IDE in two variants that share one CrudAction and
 * differ only in the type argument, 2 or 4. Both go into a static map keyed by an AccessAttr made
 * from each command's id and 0, and getAccessList returns that map itself. isAppBelongTo decides
 * where a command applies. A type-2 app applies to any node, and any other app applies only to
 * nodes that are IDataSetDataGrid instances.
 */
package com.solnolix.ide.plugin.crud;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.AccessAttr;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.Command;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.IdePlugin;
import com.solnolix.ide.plugin.Plugin;
import com.solnolix.ide.plugin.crud.resource.CrudResource;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.ide.widget.datasetviewer.view.IDataSetDataGrid;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

public class CrudPlugin extends IdePlugin implements Plugin {
    /**
     * Both commands use this one instance, so they share the same key mapping and enablement
     * check.
     */
    private static CommandAction crudaction = new CrudAction();

    /**
     * The two resource paths name the XML and properties config files, and the DataSetTable class
     * name ties the command to table adapters.
     */
    private static Command crud = new Command(CrudResource.CRUD_TOOLTIP
            .getValue(), crudaction, CrudResource.CRUD_ICON.getValue(),
            CrudResource.CRUD_DISABLED_ICON.getValue(),
            "com/solnolix/ide/plugin/crud/config/crud_config.xml",
            "com/solnolix/ide/plugin/crud/config/config.properties",
            DataSetTable.class.getName(), 2) {

        public String getVendor() {
            return "Solnolix";
        }

        public String getVersion() {
            return "3.1";
        }

        public String getLicensePropertyName() {
            return null;
        }

        public Permission getPermission() {
            return null;
        }

    };

    private static Command crud_node = new Command(CrudResource.CRUD_TOOLTIP
            .getValue(), crudaction, CrudResource.CRUD_ICON.getValue(),
            CrudResource.CRUD_DISABLED_ICON.getValue(),
            "com/solnolix/ide/plugin/crud/config/crud_config.xml",
            "com/solnolix/ide/plugin/crud/config/config.properties",
            DataSetTable.class.getName(), 4) {

        public String getVendor() {
            return "Solnolix";
        }

        public String getVersion() {
            return "3.1";
        }

        public String getLicensePropertyName() {
            return null;
        }

        public Permission getPermission() {
            return null;
        }

    };

    /**
     * Filled once in the static block; being static, every CrudPlugin instance returns this same
     * map.
     */
    private static Map<AccessAttr, App> apps = new HashMap<AccessAttr, App>();

    static {
        apps.put(new AccessAttr(crud.getId(), 0), crud);
        apps.put(new AccessAttr(crud_node.getId(), 0), crud_node);
    }

    public Map<AccessAttr, App> getAccessList() {
        return apps;
    }

    /**
     * accessAttr is not consulted; the result depends only on the app's plugin type and the node's
     * type.
     */
    public boolean isAppBelongTo(AccessAttr accessAttr, App app,
                                 IdeNode node) {
        if (app.getPluginType() == 2)
            return true;

        if (node instanceof IDataSetDataGrid)
            return true;

        return false;
    }
}
