/*
 * Binds a control panel to the parent's current scenario model. populate adopts that model and
 * selects the first control group. A change of the selected action rebuilds the controls from the
 * current scenario for that action. Group changes go to group selection, and other attributes are
 * declined.
 */
package com.solnolix.ide.plugin.etlrunner.controller;

import com.solnolix.ide.plugin.etlrunner.model.EtlScenarioModel;
import com.solnolix.ide.plugin.etlrunner.model.provider.EtlScenarioData;
import com.solnolix.ide.plugin.etlrunner.model.provider.EtlScenarioModelProvider;
import com.solnolix.ide.widget.controlpanel.controller.ControlPanelControllerAdapter;
import com.solnolix.mvc.controller.Controller;

public class EtlRunnerDataControllerAdapter extends ControlPanelControllerAdapter
{

  private EtlRunnerControllerAdapter _parent;

  public EtlRunnerDataControllerAdapter(EtlRunnerControllerAdapter parent)
  {
    _parent = parent;
  }

  public void populate(Controller controller) throws Exception
  {
    setModel(_parent.getNodeManager().getCurrentModel());

    if (getModel().getControlGroups() != null && getModel().getControlGroups().size() > 0)
    {
      getModel().getControlGroups().setSelectedIndex(0);
    }
  }

  public void updateModel(Controller controller)
  {
    EtlScenarioModel model = (EtlScenarioModel) getModel();

    EtlScenarioModelProvider provider = new EtlScenarioModelProvider();

    // The data pairs the current scenario with the model's chosen action, so the controls follow
    // that action.
    EtlScenarioData data = new EtlScenarioData(_parent.getNodeManager().getCurrentScenario(), model.getAction());

    try
    {
      model.setSilentUpdate(true);

      provider.updateControlModel(data, model);
    }
    finally
    {
      // In finally, so the first group is selected, the view refreshed and the silent flag cleared
      // even if the provider throws.
      if (model.getControlGroups() != null && model.getControlGroups().size() > 0)
      {
        model.getControlGroups().setSelectedIndex(0);
      }

      updateView(controller, model.getSelectControlGroup());
      model.setSilentUpdate(false);
    }
  }

  public boolean viewAction(Controller controller, Object source, String attributeName)
  {
    if (getModel() == null)
      return false;

    // The action attribute is the groups attribute name with "action" appended; any other name
    // returns false, as does a missing model.
    if (getModel().getGroupsAttrName().equals(attributeName))
    {
      return selectGroup(controller, source, attributeName);
    }
    // the selected action changed, rebuild the model
    else if ((getModel().getGroupsAttrName() + "action").equals(attributeName))
    {
      updateModel(controller);
      return true;
    }

    return false;
  }
}
