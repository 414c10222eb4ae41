/*
 * Adapts the list editor to a control-panel item: configure names the passed editor from the group
 * and item keys, copies the separator, the add, delete, up and down hints and the input label from
 * the item's ListControlType, then initialises it. getNamedComponents exposes this editor, and
 * isFillArea asks for it to stretch.
 */
package com.solnolix.ide.widget.controlpanel.ui.swing;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.type.ListControlType;
import com.solnolix.ide.widget.controlpanel.ui.common.ControlConfigurator;
import com.solnolix.ui.swing.listeditor.DefaultListEditor;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public class ControlListEditor extends DefaultListEditor
    implements ControlConfigurator<DefaultListEditor, Component> {

  @Override
  public void configure(DefaultListEditor component,
                        ControlGroup controlGroup,
                        ControlItem controlItem) {
    component.setName(controlGroup.getKey() + controlItem.getKey());

    ListControlType ct = (ListControlType) controlItem.getControlType();

    component.setSeparator(ct.getSeparator());
    component.setAddHint(ct.getAddHint());
    component.setDelHint(ct.getDelHint());
    component.setUpHint(ct.getUpHint());
    component.setDownHint(ct.getDownHint());
    component.setInputLabel(ct.getInputLabel());

    // init runs after every setting is copied, so it sees the separator, hints and label from the
    // type.
    component.init();
  }

  @Override
  public List<Component> getNamedComponents() {
    List<Component> comps = new ArrayList<>();
    comps.add(this);

    return comps;
  }

  @Override
  public boolean isFillArea() {
    return true;
  }
}
