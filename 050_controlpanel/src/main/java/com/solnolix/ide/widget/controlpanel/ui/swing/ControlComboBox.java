/*
 * Binds the key-value combo box to a control-panel item: configure names it from the group and
 * item keys, installs a model built from the item, and disables the passed component when the
 * item's type is not editable. getNamedComponents returns just this box, which does not fill the
 * area.
 */
package com.solnolix.ide.widget.controlpanel.ui.swing;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.ui.common.ControlComboBoxModel;
import com.solnolix.ide.widget.controlpanel.ui.common.ControlConfigurator;
import com.solnolix.ui.swing.common.KeyValueComboBox;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

public class ControlComboBox extends KeyValueComboBox
    implements ControlConfigurator<JComboBox, Component> {

  /**
   * A new model is created on each configure call, so a second call replaces the earlier one.
   */
  private ControlComboBoxModel _model;

  @Override
  public void configure(JComboBox component, ControlGroup controlGroup,
                        ControlItem controlItem) {
    setName(controlGroup.getKey() + controlItem.getKey());

    _model = new ControlComboBoxModel(controlItem);
    setModel(_model);

    if (!controlItem.getControlType().isEditable())
      component.setEnabled(false);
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
