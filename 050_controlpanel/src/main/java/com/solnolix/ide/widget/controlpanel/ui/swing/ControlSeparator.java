/*
 * Adds a horizontal separator to a control panel; configure only sets the passed separator's
 * orientation and ignores the group and item, so it sets no name. getNamedComponents still returns
 * this separator, which does not fill the area.
 */
package com.solnolix.ide.widget.controlpanel.ui.swing;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.ui.common.ControlConfigurator;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JSeparator;

public class ControlSeparator extends JSeparator
    implements ControlConfigurator<JSeparator, Component> {

  @Override
  public void configure(JSeparator component,
                        ControlGroup controlGroup,
                        ControlItem controlItem) {
    component.setOrientation(JSeparator.HORIZONTAL);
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
