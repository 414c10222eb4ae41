package com.solnolix.ide.plugin.etlrunner;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.etl.EtlScenarioNode;
import com.solnolix.ide.plugin.AccessAttr;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.AppPermission;
import com.solnolix.ide.plugin.Command;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.IdePlugin;
import com.solnolix.ide.plugin.Plugin;
import com.solnolix.ide.plugin.etlrunner.config.EtlRunnerConfig;
import com.solnolix.ide.plugin.etlrunner.resource.EtlRunnerResource;
import com.solnolix.ide.plugin.etlrunner.view.EtlRunner;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

/**
 * Etl Runner plugin. This plugin allows execute ETL Scenarios.
 *
 * @see com.solnolix.ide.plugin.IdePlugin
 * @see com.solnolix.ide.plugin.Plugin
 */
public class EtlRunnerPlugin extends IdePlugin implements Plugin {

  // this is the app which will be installed in the config
  private static App etl_runner = new App(
      EtlRunnerResource.ETL_RUNNER_TITLE.getValue(),
      EtlRunner.class.getName(),
      EtlRunnerResource.ETL_RUNNER_ICON.getValue(),
      "com/solnolix/ide/plugin/etlrunner/config/etl_runner_config.xml",
      "com/solnolix/ide/plugin/etlrunner/config/config.properties",
      EtlRunnerPlugin.class.getName()) {

    // The command below repeats these four overrides, so both report the same license property,
    // version, vendor and permission.
    @Override
    public String getLicensePropertyName() {
      return EtlRunnerConfig.getLicensePropertyName();
    }

    @Override
    public String getVersion() {
      // The same version string is hard-coded in the command below; change both together.
      return "3.3";
    }

    @Override
    public String getVendor() {
      return "Solnolix";
    }

    @Override
    public Permission getPermission() {
      // Each call builds a new permission from the title resource and the "etl_runner" action.
      return new AppPermission(EtlRunnerResource.ETL_RUNNER_TITLE.getValue(),
          "etl_runner");
    }
  };

  /**
   * Static fields initialise in textual order. This must stay above etl_runner_node, whose
   * constructor receives it; moved below, the command would get null.
   */
  private static CommandAction etlrunneraction = new EtlRunnerAction();

  // this is the command which will be installed in the config
  private static Command etl_runner_node = new Command(
      EtlRunnerResource.ETL_RUNNER_TOOLTIP.getValue(), etlrunneraction,
      EtlRunnerResource.ETL_RUNNER_ICON.getValue(), null, null, null, null,
      4) {

    // Mirrors the etl_runner overrides so the command and the app stay consistent.
    @Override
    public String getLicensePropertyName() {
      return EtlRunnerConfig.getLicensePropertyName();
    }

    @Override
    public String getVersion() {
      return "3.3";
    }

    @Override
    public String getVendor() {
      return "Solnolix";
    }

    @Override
    public Permission getPermission() {
      return new AppPermission(EtlRunnerResource.ETL_RUNNER_TITLE.getValue(),
          "etl_runner");
    }
  };

  // Map which maps a list of apps and commands to the node
  private static Map<AccessAttr, App> apps = new HashMap<AccessAttr, App>();

  static {
    // all commands and apps should be put into the map
    apps.put(new AccessAttr(EtlRunnerResource.ETL_RUNNER_TITLE.getValue(),
        EtlScenarioNode.class.getName(), 0), etl_runner);

    ((Map) apps).put(new AccessAttr(etl_runner_node.getId(), 0), etl_runner_node);
  }

  /**
   * Get the apps list.
   *
   * @return the map
   */
  public Map<AccessAttr, App> getAccessList() {
    // Returns the shared static map itself, not a copy. A caller's change affects every instance
    // of this plugin.
    return apps;
  }

  /**
   * Does an app belong to the node.
   *
   * @param accessAttr an access attribute
   * @param app        the app
   * @param node       the node
   * @return true if belongs to
   */
  @Override
  public boolean isAppBelongTo(AccessAttr accessAttr, App app, IdeNode node) {

    // plugin type 1 belongs to any node, otherwise only to ETL scenario nodes
    return app.getPluginType() == 1
        || node instanceof EtlScenarioNode;
  }

}
