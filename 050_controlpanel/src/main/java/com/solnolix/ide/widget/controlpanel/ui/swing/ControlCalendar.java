/*
 * Adapts the calendar widget to a control-panel item: configure names it from the group and item
 * keys, makes the passed component's text field read-only when the item's type is not editable,
 * and copies the date constraints from the type. getNamedComponents exposes the widget itself, and
 * isFillArea reports that it does not fill the area.
 */
package com.solnolix.ide.widget.controlpanel.ui.swing;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.type.CalendarControlType;
import com.solnolix.ide.widget.controlpanel.ui.common.ControlConfigurator;
import com.solnolix.ui.swing.common.TCalendar;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public class ControlCalendar extends TCalendar
        implements ControlConfigurator<TCalendar, Component> {

  @Override
  public void configure(TCalendar component, ControlGroup controlGroup,
                        ControlItem controlItem) {
    setName(controlGroup.getKey() + controlItem.getKey());

    if (!controlItem.getControlType().isEditable())
      component.getTextField().setEditable(false);

    // The cast assumes a CalendarControlType; any other type throws ClassCastException here, after
    // the name and editability are already set.
    component.setConstraints(
        ((CalendarControlType) controlItem.getControlType()).getControlConstraints());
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
