/*
 * Runs the ETL runner app on the scenario that the plugin is showing. invokeAction first checks
 * that the plugin provides a scenario node, then saves the scenario, then finds the IDE controller
 * adapter among the master view's adapters. It makes the scenario node current for the length of
 * one selectApp call, passing the app whose class name is the EtlRunner view, and puts the
 * previous current node back afterwards. The action's keystroke comes from the execute-app
 * property, which defaults to "Alt F8".
 */
package com.solnolix.ide.plugin.etlrunner;

import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.etl.EtlScenarioNodeProvider;
import com.solnolix.ide.node.etl.controller.EtlScenarioControllerAdapter;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.etlrunner.config.EtlRunnerConfig;
import com.solnolix.ide.plugin.etlrunner.view.EtlRunner;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapter;
import com.solnolix.util.TypedKeyValue;

import java.util.List;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Etl Runner command to run ETL Scenario.
 *
 * @see com.solnolix.ide.plugin.CommandAction
 */
public class EtlRunnerAction extends CommandAction {

  /**
   * Walks every configured app and returns the first one whose class name is the EtlRunner view
   * class, or null if no app matches.
   */
  private App getApp() {

    List<App> apps = IdeConfig.instance().getAllApps();

    for (App app : apps)
      if (EtlRunner.class.getName().equals(app.getClassName()))
        return app;

    return null;
  }

  private IdeControllerAdapter getIdeControllerAdapter(Controller controller) {
    List<ControllerAdapter> adapters = controller.getMasterView()
        .getControllerAdapters();

    // A master view without an adapter list is treated the same as one with no IDE adapter.
    if (adapters == null)
      return null;

    for (ControllerAdapter adapter : adapters)
      if (adapter instanceof IdeControllerAdapter)
        return (IdeControllerAdapter) adapter;

    return null;
  }

  /**
   * Get key mapping.
   *
   * @return the key mapping
   */
  @Override
  public TypedKeyValue<String, TypedKeyValue<KeyStroke, Action>> getKeyMapping() {
    return getKeyMapping(EtlRunnerConfig.EXECUTE_APP_KEYSTROKE_PROP,
        EtlRunnerConfig.DEF_EXECUTE_APP_KEYSTROKE);
  }

  /**
   * Invoke action.
   *
   * @param controller controller
   * @param source     object which initiated the action
   * @param command    command
   * @param plugin     plugin
   */
  @Override
  public void invokeAction(Controller controller, Object source, String command,
                           PluginControllerAdapter plugin) {

    if (!isEnabled(plugin))
      return;

    // Stops here when saving fails, so the runner is only started on a saved scenario.
    if (!((EtlScenarioControllerAdapter) plugin).saveScenario())
      return;

    IdeControllerAdapter ideControllerAdapter = getIdeControllerAdapter(controller);

    // Without an IDE adapter the action ends after saving and nothing is run.
    if (ideControllerAdapter != null) {
      IdeNode node = ideControllerAdapter.getCurrentNode();
      try {
        ideControllerAdapter.setCurrentNode(((EtlScenarioNodeProvider) plugin)
            .getNode());
        ideControllerAdapter.selectApp(getApp(), controller, source, command);
      } finally {
        // Restores the node that was current before the call, even if selectApp throws, so the
        // scenario node is current only while the app is being selected.
        ideControllerAdapter.setCurrentNode(node);
      }
    }

  }

  /**
   * Is etlrunneraction enabled.
   *
   * @param plugin plugin
   * @return true if enabled
   */
  @Override
  public boolean isEnabled(PluginControllerAdapter plugin) {

    // Enabled only when the plugin is an EtlScenarioNodeProvider that has a node, and invokeAction
    // relies on this check before it casts the plugin.
    return (plugin instanceof EtlScenarioNodeProvider)
        && ((EtlScenarioNodeProvider) plugin).getNode() != null;
  }

}
