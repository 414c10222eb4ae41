/*
 * Builds a comma-separated list of the labels of the control items a user has ticked. The control
 * groups are stored under ACTIONS_GROUPS, which the annotated getter and setter expose. getActions
 * walks every group and item, reads each item's value by its group/item key, and joins the labels
 * whose value is Boolean.TRUE.
 */
package com.solnolix.ide.plugin.securitypolicy.model;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Setter;
import com.solnolix.util.IndexList;

import java.util.List;

public class ActionsModel extends ControlModel {
  public static final String ACTIONS_GROUPS = "permactionsgroups";

  public ActionsModel() {
    super(ACTIONS_GROUPS);
  }

  public String getActions() {
    IndexList<ControlGroup> controlGroups = getControlGroups();

    // No groups at all gives null, while groups with nothing ticked give "", so callers must
    // handle both results.
    if (controlGroups == null || controlGroups.size() == 0)
      return null;

    String actions = "";

    for (ControlGroup controlGroup : controlGroups) {
      List<ControlItem> controlItems = controlGroup.getControlItems();

      if (controlItems == null)
        continue;

      for (ControlItem controlItem : controlItems) {
        Boolean bool = (Boolean) getValue(getKey(controlGroup, controlItem));

        // Null or FALSE values are skipped alike; with items read (ticked), write (unticked) and
        // exec (ticked) the result is "read,exec".
        if (!Boolean.TRUE.equals(bool)) {
          continue;
        }

        // The first match is taken as is, so the list never starts with a comma.
        actions = actions.equals("") ? controlItem.getLabel() : actions + "," +
            controlItem.getLabel();
      }
    }

    return actions;
  }

  @Override
  @Getter(name = ACTIONS_GROUPS)
  public IndexList<ControlGroup> getControlGroups() {
    return super.getControlGroups();
  }

  @Override
  @Setter(name = ACTIONS_GROUPS)
  public void setControlGroups(IndexList<ControlGroup> value) {
    super.setControlGroups(value);
  }
}
