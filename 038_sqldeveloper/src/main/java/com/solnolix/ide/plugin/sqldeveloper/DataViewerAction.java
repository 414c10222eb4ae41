package com.solnolix.ide.plugin.sqldeveloper;

import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.node.alias.TableMetadataNode;
import com.solnolix.ide.node.alias.controller.MetadataControllerAdapter;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.sqldeveloper.config.DataViewerConfig;
import com.solnolix.ide.plugin.sqldeveloper.view.DataViewer;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapter;
import com.solnolix.util.TypedKeyValue;

import java.util.List;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * This class is handling all actions associated with Data Viewer application
 * like execute, hitting Alt-F10 button or clicking on etc.
 */
public class DataViewerAction extends CommandAction {

  /**
   * Looks up the registered app by DataViewer's class name, so renaming or moving DataViewer
   * changes the match. Returns null when no such app is registered.
   */
  private App getApp() {
    final List<App> apps = IdeConfig.instance().getAllApps();

    for (App app : apps) {
      if (DataViewer.class.getName().equals(app.getClassName())) {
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
  public TypedKeyValue<String, TypedKeyValue<KeyStroke, Action>> getKeyMapping() {
    return getKeyMapping(DataViewerConfig.EXECUTE_KEYSTROKE_PROP,
        DataViewerConfig.DEF_EXECUTE_KEYSTROKE);
  }

  /**
   * Method is invoked when close select Data Viewer in the combo box.
   *
   * @param controller - mod-view-controller reference.
   * @param source - an object which contains all visual components (menu,
   * buttons etc).
   * @param attributeName - attribute of the visual component which generated
   * an event (for example ComboUpdate attribute in the combo box).
   * @param controllerAdapter- plugin controller adapter.
   */
  public void invokeAction(Controller controller, Object source,
      String attributeName, PluginControllerAdapter controllerAdapter) {
    // The enablement check is repeated here, so a keystroke on a node that is not a table does
    // nothing.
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
   * Checks is current node supports Data Viewer.
   *
   * @param controllerAdapter- plugin controller adapter.
   * @return true if Data Viewer supports current node otherwise returns false.
   */
  public boolean isEnabled(PluginControllerAdapter controllerAdapter) {
    // Only a table metadata node enables Data Viewer. Alias nodes and any other adapter type
    // return false.
    return controllerAdapter instanceof MetadataControllerAdapter
        && ((MetadataControllerAdapter) controllerAdapter)
            .getMetadataNode() instanceof TableMetadataNode;
  }
}
