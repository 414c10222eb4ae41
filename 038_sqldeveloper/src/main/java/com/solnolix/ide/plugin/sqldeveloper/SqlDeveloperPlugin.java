package com.solnolix.ide.plugin.sqldeveloper;

import com.solnolix.etl.metadata.MetadataProvider;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.alias.AliasNode;
import com.solnolix.ide.plugin.AccessAttr;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.AppPermission;
import com.solnolix.ide.plugin.Command;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.IdePlugin;
import com.solnolix.ide.plugin.Plugin;
import com.solnolix.ide.plugin.sqldeveloper.resource.SqlDeveloperResource;
import com.solnolix.ide.plugin.sqldeveloper.view.DataViewer;
import com.solnolix.ide.plugin.sqldeveloper.view.SqlEditor;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.ui.common.CodeTextEditor;
import com.solnolix.ui.common.Table;
import com.solnolix.ui.common.TextEditor;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

/**
 * This class contains information about IDE plugin. It defines names of the
 * application: SQL Editor, Data Viewer. It also defines names and icons for
 * navigation tree nodes, formats access matrix and other plugin elements.
 *
 */
@SuppressWarnings("squid:MaximumInheritanceDepth")
public class SqlDeveloperPlugin extends IdePlugin implements Plugin {
  /**
   * Descriptor for SQL Editor. It holds the title, view class, icon, the editor XML config, the
   * properties file shared with Data Viewer, this plugin's class name, and the class names of the
   * components the editor needs at runtime.
   */
  private static App sql_editor = new App(
      SqlDeveloperResource.SQL_EDITOR_TITLE.getValue(),
      SqlEditor.class.getName(), SqlDeveloperResource.SQL_EDITOR_ICON.getValue(),
      "com/solnolix/ide/plugin/sqldeveloper/config/sql_editor_config.xml",
      "com/solnolix/ide/plugin/sqldeveloper/config/config.properties",
      SqlDeveloperPlugin.class.getName(), new String[] {
          //below are the list of components required by sql editor at runtime
          DataSetTable.class.getName(), Table.class.getName(),
          CodeTextEditor.class.getName(), TextEditor.class.getName(),
          MetadataProvider.class.getName()}) {

    @Override
    public String getLicensePropertyName() {
      // Same license name as sql_editor_node, so the app and its command are licensed under one
      // name.
      return "sqldeveloper";
    }

    @Override
    public Permission getPermission() {
      // Name and action match sql_editor_node's permission, so the app and its command are granted
      // together.
      return new AppPermission(SqlDeveloperResource.SQL_EDITOR_TITLE.getValue(),
          "sql_editor");
    }

    @Override
    public String getVendor() {
      return "Solnolix";
    }

    @Override
    public String getVersion() {
      return "3.3";
    }
  };

  /**
   * Data Viewer lists only the grid components. Unlike SQL Editor, it needs no text editors or
   * metadata provider.
   */
  private static App data_set_viewer = new App(
      SqlDeveloperResource.DATA_VIEWER_TITLE.getValue(),
      DataViewer.class.getName(), SqlDeveloperResource.DATA_VIEWER_ICON.getValue(),
      "com/solnolix/ide/plugin/sqldeveloper/config/data_viewer_config.xml",
      "com/solnolix/ide/plugin/sqldeveloper/config/config.properties",
      SqlDeveloperPlugin.class.getName(), new String[] {
          //below are the list of components required by data viewer at runtime
          DataSetTable.class.getName(), Table.class.getName()}) {

    @Override
    public String getLicensePropertyName() {
      // Same license name as data_set_node, so the app and its command are licensed under one
      // name.
      return "dataviewer";
    }

    @Override
    public Permission getPermission() {
      // Name and action match data_set_node's permission.
      return new AppPermission(
          SqlDeveloperResource.DATA_VIEWER_TITLE.getValue(), "data_set_viewer");
    }

    @Override
    public String getVendor() {
      return "Solnolix";
    }

    @Override
    public String getVersion() {
      return "3.3";
    }
  };

  /**
   * Must stay above sql_editor_node, which passes it to its constructor. Static fields are
   * initialised in textual order.
   */
  private static CommandAction sql_editor_action = new SqlEditorAction();

  private static Command sql_editor_node = new Command(
      SqlDeveloperResource.SQL_DEVELOPER_TOOLTIP.getValue(), sql_editor_action,
      SqlDeveloperResource.SQL_EDITOR_ICON.getValue(),
      SqlDeveloperResource.SQL_EDITOR_DISABLED_ICON.getValue(), null, null,
      null, 4) {
    @Override
    public String getLicensePropertyName() {
      return "sqldeveloper";
    }

    @Override
    public Permission getPermission() {
      return new AppPermission(SqlDeveloperResource.SQL_EDITOR_TITLE.getValue(),
          "sql_editor");
    }

    @Override
    public String getVendor() {
      return "Solnolix";
    }

    @Override
    public String getVersion() {
      return "3.3";
    }
  };

  /**
   * Must stay above data_set_node, which passes it to its constructor.
   */
  private static CommandAction data_set_action = new DataViewerAction();

  private static Command data_set_node = new Command(
      SqlDeveloperResource.DATA_VIEWER_TOOLTIP.getValue(), data_set_action,
      SqlDeveloperResource.DATA_VIEWER_ICON.getValue(),
      SqlDeveloperResource.DATA_VIEWER_DISABLED_ICON.getValue(), null, null,
      null, 4) {
    @Override
    public String getLicensePropertyName() {
      return "dataviewer";
    }

    @Override
    public Permission getPermission() {
      return new AppPermission(
          SqlDeveloperResource.DATA_VIEWER_TITLE.getValue(), "data_set_viewer");
    }

    @Override
    public String getVendor() {
      return "Solnolix";
    }

    @Override
    public String getVersion() {
      return "3.3";
    }
  };

  /**
   * Static map shared by every plugin instance. The static block fills it with the two apps, keyed
   * by title, and the two commands, keyed by id. The commands are put in through a raw Map cast. A
   * null class name in an app's key lets that app apply to every node.
   */
  private static Map<AccessAttr, App> apps = new HashMap<AccessAttr, App>();

  static {
    //Specifies that sql editor can be launched for the node with a name
    //"SQL Editor" and if current node is a database alias.
    apps.put(new AccessAttr(SqlDeveloperResource.SQL_EDITOR_TITLE.getValue(),
        AliasNode.class.getName(), 0), sql_editor);

    //Specifies that data viewer can be launched for the node with a name
    //"Data Viewer". Class name is NULL which means that data viewer supports
    //all nodes.
    apps.put(new AccessAttr(SqlDeveloperResource.DATA_VIEWER_TITLE.getValue(),
        (String) null, 0), data_set_viewer);

    ((Map) apps).put(new AccessAttr(sql_editor_node.getId(), 0),
        sql_editor_node);
    ((Map) apps).put(new AccessAttr(data_set_node.getId(), 0), data_set_node);
  }

  /**
   * Returns mapping between access elements and applications.
   *
   * @return mapping between access elements and applications.
   */
  public Map<AccessAttr, App> getAccessList() {
    // Returns the shared static map itself, so changes made by a caller are seen by every other
    // caller.
    return apps;
  }

  /**
   * Returns true if app is belong to a plugin and false otherwise.
   *
   * @param accessAttr - access attribute.
   * @param app - an app.
   * @param node - a node.
   * @return true if app is belong to a plugin and false otherwise.
   */
  @Override
  public boolean isAppBelongTo(AccessAttr accessAttr, App app, IdeNode node) {
    // Apps of plugin type 1 belong regardless of the node. Any other app belongs only when the
    // node is an alias node.
    return app.getPluginType() == 1 || node instanceof AliasNode;
  }
}
