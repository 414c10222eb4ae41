/*
 * Turns ActionsData into an ActionsModel with one control group holding one editable boolean item
 * per listed action. Each item starts ticked when Utils.belongsTo reports it in the current
 * actions string. ActionsModel.getActions can later join the ticked labels back into a string.
 */
package com.solnolix.ide.plugin.securitypolicy.model.provider;

import com.solnolix.ide.plugin.securitypolicy.model.ActionsModel;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.provider.ControlModelProvider;
import com.solnolix.ide.widget.controlpanel.model.type.BooleanControlType;
import com.solnolix.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ActionsModelProvider implements ControlModelProvider<ActionsModel, ActionsData> {
  @Override
  public ActionsModel getControlModel(ActionsData data) {
    // No model is built for missing data or when Utils.isNothing rejects the action list.
    if (data == null || Utils.isNothing(data.getActions())) return null;

    ActionsModel actionsModel = new ActionsModel();

    ControlGroup group = new ControlGroup();
    List<ControlItem> items = new ArrayList<>();
    group.setControlItems(items);

    // A limit of -1 keeps trailing empty strings, so "read,write," yields three items, the last
    // labelled "".
    String[] actItems = data.getActions().split(",", -1);

    for (int i = 0; i < actItems.length; i++) {
      ControlItem item = new ControlItem();
      item.setLabel(actItems[i]);
      BooleanControlType controlType = new BooleanControlType();
      controlType.setEditable(true);

      controlType.getValue().setValue(Utils.belongsTo(actItems[i], data.getCurrentActions()));

      item.setControlType(controlType);

      items.add(item);
    }

    // The group's list of items is already filled before the group is added to the model.
    actionsModel.addControlGroup(group);
    // Selects the only group, at index 0.
    actionsModel.getControlGroups().setSelectedIndex(0);

    return actionsModel;
  }
}
