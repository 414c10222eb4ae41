/*
 * Plugs the alias selection field into a control panel. configure names the given component from
 * the group and item keys and records the item's behavior; the field then offers itself as its
 * only named component and does not fill its area.
 */
package com.solnolix.ide.node.alias.ui.swing;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.ui.common.ControlConfigurator;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * Swing control for selecting connection alias.
 */
public class ControlSelectAliasField extends SelectAliasFieldSwing implements ControlConfigurator<SelectAliasFieldSwing, Component> {
    private int _behavior;

    @Override
    public void configure(final SelectAliasFieldSwing component, final ControlGroup controlGroup,
                          final ControlItem controlItem) {
        // The name is a plain concatenation, so group "g" and item "a" give "ga".
        component.setName(controlGroup.getKey() + controlItem.getKey());

        _behavior = controlItem.getBehavior();
    }

    public int getBehavior() {
        return _behavior;
    }

    @Override
    public List<Component> getNamedComponents() {
        final List<Component> comps = new ArrayList<>();
        comps.add(this);

        return comps;
    }

    @Override
    public boolean isFillArea() {
        return false;
    }
}
