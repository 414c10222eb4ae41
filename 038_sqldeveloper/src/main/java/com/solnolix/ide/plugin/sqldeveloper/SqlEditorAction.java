package com.solnolix.ide.plugin.sqldeveloper;

import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.node.alias.AliasNode;
import com.solnolix.ide.node.alias.controller.AliasControllerAdapter;
import com.solnolix.ide.node.alias.controller.MetadataControllerAdapter;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.sqldeveloper.config.SqlEditorConfig;
import com.solnolix.ide.plugin.sqldeveloper.view.SqlEditor;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapter;
import com.solnolix.util.TypedKeyValue;

import java.util.List;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * This class is handling all actions associated with SQL Editor like execute,
 * hitting Alt-F9 button or clicking on etc.
 */
@SuppressWarnings("squid:MaximumInheritanceDepth")
public class SqlEditorAction extends CommandAction {

  /**
   * Looks up the registered app by SqlEditor's class name. Returns null when no such app is
   * registered.
   */
  private App getApp() {
    final List<App> apps = IdeConfig.instance().getAllApps();

    for (App app : apps) {
      if (SqlEditor.class.getName().equals(app.getClassName())) {
        return app;
      }
    }

    return null;
  }

  /**
   * Returns the first IdeControllerAdapter among the master view's adapters. Returns null when the
   * view has no adapter list or none of the adapters matches.
   */
  private IdeControllerAdapter getIdeControllerAdapter(Controller controller) {
    final List<ControllerAdapter> adapters = controller.getMasterView()
        .getControllerAdapters();

    if (adapters == null) {
      return null;
    }

    for (ControllerAdapter adapter : adapters) {
      if (adapter instanceof IdeControllerAdapter) {
        return (IdeControllerAdapter) adapter;
      }
    }

    return null;
  }

  /**
   * Returns key stroke.
   *
   * @return key stroke.
   */
  @Override
  public TypedKeyValue<String, TypedKeyValue<KeyStroke, Action>> getKeyMapping() {
    return getKeyMapping(SqlEditorConfig.EXECUTE_KEYSTROKE_PROP,
        SqlEditorConfig.DEF_EXECUTE_KEYSTROKE);
  }

  /**
   * Method is invoked when close select SQL Editor in the combo box.
   *
   * @param controller - mod-view-controller reference.
   * @param source - an object which contains all visual components (menu,
   * buttons etc).
   * @param attributeName - attribute of the visual component which generated
   * an event (for example ComboUpdate attribute in the combo box).
   * @param controllerAdapter- plugin controller adapter.
   */
  @Override
  public void invokeAction(Controller controller, Object source,
      String attributeName, PluginControllerAdapter controllerAdapter) {
    // The enablement check is repeated here, so the keystroke is ignored unless the node is a
    // database alias.
    if (!isEnabled(controllerAdapter)) {
      return;
    }

    final IdeControllerAdapter ideControllerAdapter =
        getIdeControllerAdapter(controller);

    // Without an IDE adapter there is nothing to hand the app to, so the event is dropped.
    if (ideControllerAdapter != null) {
      ideControllerAdapter.selectApp(getApp(), controller, source,
          attributeName);
    }
  }

  /**
   * Checks is current node supports SQL Editor.
   *
   * @param controllerAdapter- plugin controller adapter.
   * @return true if SQL Editor supports current node otherwise returns false.
   */
  @Override
  public boolean isEnabled(PluginControllerAdapter controllerAdapter) {
    // Stays null for any other adapter type. instanceof is false for null, so such adapters are
    // disabled.
    Object currentNode = null;
    if (controllerAdapter instanceof MetadataControllerAdapter) {
      currentNode =
          ((MetadataControllerAdapter) controllerAdapter).getMetadataNode();
    } else if (controllerAdapter instanceof AliasControllerAdapter) {
      // An alias adapter does not carry the node itself, so the current node is read from its IDE
      // controller adapter.
      currentNode = ((AliasControllerAdapter) controllerAdapter)
          .getIdeControllerAdapter().getCurrentNode();
    }

    // Enabled only for alias nodes whose connection parameters describe a database connection.
    // Other aliases and non-alias nodes return false.
    return currentNode instanceof AliasNode
        && ((AliasNode) currentNode).getConnectionParams().isDbConnection();
  }
}
