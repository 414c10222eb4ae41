/*
 * Wraps the code editor panel as a control-panel item. configure initialises the passed panel from
 * the item's CodeControlType (language, line numbers, wrapping) and a stored antialiasing setting.
 * It then adds a language panel or locks editing as the type asks. getNamedComponents exposes the
 * inner code editor rather than the panel, and isFillArea asks for stretching.
 */
package com.solnolix.ide.widget.controlpanel.ui.swing;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.type.CodeControlType;
import com.solnolix.ide.widget.controlpanel.ui.common.ControlConfigurator;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.swing.codeeditor.CodeEditorPanel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public class ControlCodeEditor extends CodeEditorPanel
    implements ControlConfigurator<CodeEditorPanel, Component> {

  @Override
  public void configure(CodeEditorPanel component, ControlGroup controlGroup,
                        ControlItem controlItem) {
    // Antialiasing comes from the storage property codeeditor.useantialiasing and defaults to
    // false; every other flag is fixed.
    component.init(controlGroup.getKey() + controlItem.getKey(),
        ((CodeControlType) controlItem.getControlType()).getLang(),
        null, null,
        ((CodeControlType) controlItem.getControlType()).isShowLineNumbers(),
        ((CodeControlType) controlItem.getControlType()).isTextWrap(), false, false,
        StorageManager.instance().getBooleanProperty("codeeditor.useantialiasing", false), false, false);

    if (((CodeControlType) controlItem.getControlType()).hasLangPanel())
      component.setHasLangPanel(true);

    if (!controlItem.getControlType().isEditable())
      component.getCodeEditor().setEditable(false);
  }

  @Override
  public List<Component> getNamedComponents() {
    List<Component> comps = new ArrayList<>();
    comps.add(getCodeEditor());

    return comps;
  }

  @Override
  public boolean isFillArea() {
    return true;
  }
}
