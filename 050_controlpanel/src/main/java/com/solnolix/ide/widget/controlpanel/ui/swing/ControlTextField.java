/*
 * Adapts the text field to a control-panel item and records the item's behavior code. configure
 * names this field from the group and item keys, applies the StringControlType constraints and
 * read-only flag to the passed component, and stores the behavior for getBehavior.
 * getNamedComponents exposes only this field, which does not fill the area.
 */
package com.solnolix.ide.widget.controlpanel.ui.swing;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.type.StringControlType;
import com.solnolix.ide.widget.controlpanel.ui.common.ControlConfigurator;
import com.solnolix.mvc.controller.Behavior;
import com.solnolix.ui.swing.common.TTextField;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public class ControlTextField extends TTextField
    implements ControlConfigurator<TTextField, Component>, Behavior {
  /**
   * Behavior code from the item; stays 0 until configure runs.
   */
  private int _behavior;

  @Override
  public void configure(TTextField component, ControlGroup controlGroup,
                        ControlItem controlItem) {
    setName(controlGroup.getKey() + controlItem.getKey());
    component.setConstraints(((StringControlType) controlItem.getControlType()).getControlConstraints());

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
