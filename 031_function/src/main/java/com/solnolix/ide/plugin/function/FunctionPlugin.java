/*
 * Registers the data set function feature as two commands that share one FunctionAction, title,
 * set of icons, configuration resources and DataSetTable target. They differ only in the final
 * constructor argument, 2 or 4. Both are put into a static access map keyed by an AccessAttr built
 * from the command id and 0, which getAccessList hands out. isAppBelongTo decides which IDE
 * objects the commands apply to.
 */
package com.solnolix.ide.plugin.function;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.AccessAttr;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.AppPermission;
import com.solnolix.ide.plugin.Command;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.IdePlugin;
import com.solnolix.ide.plugin.Plugin;
import com.solnolix.ide.plugin.function.resource.FunctionResource;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.ide.widget.datasetviewer.view.IDataSetDataGrid;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

/**
 * Plugin that provides functions calculated on a data set.
 */
public class FunctionPlugin extends IdePlugin implements Plugin {

  /**
   * Declared before the commands because static initializers run in text order; both Command
   * initializers below read this field and would get null if it came later.
   */
  private static CommandAction functionaction = new FunctionAction();

  /**
   * Each anonymous Command reports the same license property name and permission name, function,
   * so both commands fall under one license and permission setting.
   */
  private static Command function = new Command(FunctionResource.FUNCTION_TITLE.getValue(),
                                                functionaction,
                                                FunctionResource.FUNCTION_ICON.getValue(),
                                                FunctionResource.FUNCTION_DISABLED_ICON.getValue(),
                                                "com/solnolix/ide/plugin/function/config/function_config.xml",
                                                "com/solnolix/ide/plugin/function/config/config.properties",
                                                DataSetTable.class.getName(), 2) {
    @Override
    public String getLicensePropertyName() {
      return "function";
    }

    @Override
    public Permission getPermission() {
      return new AppPermission(FunctionResource.FUNCTION_TITLE.getValue(),
                               "function");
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
   * Identical to function apart from the final constructor argument, 4 instead of 2.
   */
  private static Command function_node = new Command(FunctionResource.FUNCTION_TITLE.getValue(),
                                                     functionaction,
                                                     FunctionResource.FUNCTION_ICON.getValue(),
                                                     FunctionResource.FUNCTION_DISABLED_ICON.getValue(),
                                                     "com/solnolix/ide/plugin/function/config/function_config.xml",
                                                     "com/solnolix/ide/plugin/function/config/config.properties",
                                                     DataSetTable.class.getName(), 4) {
    @Override
    public String getLicensePropertyName() {
      return "function";
    }

    @Override
    public Permission getPermission() {
      return new AppPermission(FunctionResource.FUNCTION_TITLE.getValue(),
                               "function");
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

  private static Map<AccessAttr, App> apps = new HashMap<AccessAttr, App>();

  static {
    // Runs after both Command fields are built, so getId is called on complete commands; the
    // HashMap relies on AccessAttr equality, so two equal ids would leave a single entry.
    apps.put(new AccessAttr(function.getId(), 0), function);
    apps.put(new AccessAttr(function_node.getId(), 0), function_node);
  }

  public Map<AccessAttr, App> getAccessList() {
    // Returns the shared static map itself, so every FunctionPlugin instance sees the same entries
    // and any change made through it is seen by all.
    return apps;
  }

  //object belongs to the app if the app type is 2 (IDE app) or the object
  //is a data set grid

  @Override
  public boolean isAppBelongTo(AccessAttr accessAttr, App app, IdeNode object) {
    return (app.getPluginType() == 2 ||
        object instanceof IDataSetDataGrid);

  }

}
