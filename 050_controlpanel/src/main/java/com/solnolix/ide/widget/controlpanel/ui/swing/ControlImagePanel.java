/*
 * Adapts the image panel to a control-panel item: configure names it from the group and item keys
 * and copies preview width, preview height and control visibility from the item's ImageControlType
 * onto the passed panel. getNamedComponents exposes this panel, and isFillArea asks for it to
 * stretch.
 */
package com.solnolix.ide.widget.controlpanel.ui.swing;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.type.ImageControlType;
import com.solnolix.ide.widget.controlpanel.ui.common.ControlConfigurator;
import com.solnolix.ui.swing.image.ImagePanelSwing;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public class ControlImagePanel extends ImagePanelSwing
    implements ControlConfigurator<ImagePanelSwing, Component> {

  @Override
  public void configure(ImagePanelSwing component, ControlGroup controlGroup,
                        ControlItem controlItem) {
    setName(controlGroup.getKey() + controlItem.getKey());

    // Each line casts the type again; an item whose type is not an ImageControlType fails here,
    // after the name is set.
    component.setPreviewWidth(((ImageControlType) controlItem.getControlType()).getPreviewWidth());
    component.setPreviewHeight(((ImageControlType) controlItem.getControlType()).getPreviewHeight());
    component.setControlVisible(((ImageControlType) controlItem.getControlType()).isShowControl());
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
