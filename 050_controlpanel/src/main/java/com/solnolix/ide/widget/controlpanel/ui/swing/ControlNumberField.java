/*
 * Adapts the number field to a control-panel item and records the item's behavior code. configure
 * names this field from the group and item keys, applies the NumberControlType constraints to this
 * field and the read-only flag to the passed component, and stores the behavior for getBehavior.
 * getNamedComponents exposes only this field, which does not fill the area.
 */
package com.solnolix.ide.widget.controlpanel.ui.swing;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.type.NumberControlType;
import com.solnolix.ide.widget.controlpanel.ui.common.ControlConfigurator;
import com.solnolix.mvc.controller.Behavior;
import com.solnolix.ui.common.NumberConstraints;
import com.solnolix.ui.swing.common.NumberField;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public class ControlNumberField extends NumberField
    implements ControlConfigurator<NumberField, Component>, Behavior {
  /**
   * Behavior code from the item; 0 until configure runs.
   */
  private int _behavior;

  @Override
  public void configure(NumberField component, ControlGroup controlGroup,
                        ControlItem controlItem) {
    setName(controlGroup.getKey() + controlItem.getKey());

    setConstraints(
        ((NumberControlType) controlItem.getControlType()).getControlConstraints());

    if (!controlItem.getControlType().isEditable())
      component.setEditable(false);

    _behavior = controlItem.getBehavior();
  }

  public int getBehavior() {
    return _behavior;
  }

  @Override
  public List<Component> getNamedComponents() {
    List<Component> comps = new ArrayList<>();
    comps.add(this);

    return comps;
  }

  @Override
  public boolean isFillArea() {
    return false;
  }
}
