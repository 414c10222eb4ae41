package com.solnolix.ui.common;

import com.solnolix.util.TypedKeyValue;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ComponentInputMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Key bindings of a view: each entry binds a key stroke to an action under a name.
 */
public class KeyMapping {

    private final Map<String, TypedKeyValue<KeyStroke, Action>> _mapping = new LinkedHashMap<>();

    /**
     * Adds or replaces a binding.
     *
     * @param name    name of the binding (the action map key).
     * @param binding key stroke and action.
     */
    public void put(final String name, final TypedKeyValue<KeyStroke, Action> binding) {
        _mapping.put(name, binding);
    }

    /**
     * @return a new action map from binding name to action.
     */
    public ActionMap getActionMap() {
        final ActionMap actionMap = new ActionMap();

        for (final Map.Entry<String, TypedKeyValue<KeyStroke, Action>> entry : _mapping.entrySet()) {
            if (entry.getValue() != null && entry.getValue().getValue() != null)
                actionMap.put(entry.getKey(), entry.getValue().getValue());
        }

        return actionMap;
    }

    /**
     * Builds an input map for a component; it works while the component's window has the focus.
     * Bindings without a key stroke are left out.
     *
     * @param component component that gets the bindings.
     * @return a new input map from key stroke to binding name.
     */
    public InputMap getInputMap(final JComponent component) {
        final ComponentInputMap inputMap = new ComponentInputMap(component);

        for (final Map.Entry<String, TypedKeyValue<KeyStroke, Action>> entry : _mapping.entrySet()) {
            if (entry.getValue() != null && entry.getValue().getKey() != null)
                inputMap.put(entry.getValue().getKey(), entry.getKey());
        }

        return inputMap;
    }
}
