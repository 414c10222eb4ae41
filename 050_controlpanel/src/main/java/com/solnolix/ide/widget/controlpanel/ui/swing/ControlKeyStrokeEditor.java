/*
 * Adapts the keystroke editor to a control-panel item; configure only sets the passed editor's
 * name, the group key followed by the item key, with no type-specific settings. getNamedComponents
 * exposes this editor, which does not fill the area.
 */
package com.solnolix.ide.widget.controlpanel.ui.swing;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.ui.common.ControlConfigurator;
import com.solnolix.ui.swing.keystrokeeditor.KeyStrokeEditor;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public class ControlKeyStrokeEditor extends KeyStrokeEditor
    implements ControlConfigurator<KeyStrokeEditor, Component> {

  @Override
  public void configure(KeyStrokeEditor component,
                        ControlGroup controlGroup,
                        ControlItem controlItem) {
    component.setName(controlGroup.getKey() + controlItem.getKey());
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
