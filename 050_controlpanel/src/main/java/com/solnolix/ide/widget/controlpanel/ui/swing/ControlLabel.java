/*
 * Turns a label into a control-panel item styled from its LabelControlType. configure names the
 * label from the group and item keys and requests the small size variant with zero visual margin
 * through client properties. It then derives a font from the look-and-feel label font using the
 * type's size, bold and italic settings. getNamedComponents exposes the label, which does not fill
 * the area.
 */
package com.solnolix.ide.widget.controlpanel.ui.swing;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.type.LabelControlType;
import com.solnolix.ide.widget.controlpanel.ui.common.ControlConfigurator;

import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.UIManager;

public class ControlLabel extends JLabel
    implements ControlConfigurator<JLabel, Component> {

  @Override
  public void configure(JLabel component, ControlGroup controlGroup,
                        ControlItem controlItem) {

    setName(controlGroup.getKey() + controlItem.getKey());
    putClientProperty("JComponent.sizeVariant", "small");
    putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));

    final LabelControlType labelControlType = ((LabelControlType)controlItem.getControlType());

    Font font = null;

    // With no size, bold or italic, font stays null and the label keeps its current font. Example:
    // size 14, bold and italic yields Label.font at 14 points, then BOLD, then BOLD|ITALIC.
    if (labelControlType.isBold() || labelControlType.isItalic() || labelControlType.getSize() > 0) {
      if(labelControlType.getSize() > 0)
        font = UIManager.getFont("Label.font").deriveFont((float) labelControlType.getSize());

      if (labelControlType.isBold()) {
        if(font == null)
          font = UIManager.getFont("Label.font");

        font = font.deriveFont(Font.BOLD);
      }

      if (labelControlType.isItalic()) {
        if(font == null)
          font = UIManager.getFont("Label.font");

        // Bold is combined here because deriveFont with a style replaces the style, so ITALIC
        // alone would drop the bold set above.
        font = font.deriveFont(labelControlType.isBold() ? Font.BOLD | Font.ITALIC : Font.ITALIC);
      }

    }

    if(font != null)
      setFont(font);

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
