package com.solnolix.ide.controller;

import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapterImpl;
import com.solnolix.ui.common.KeyMapping;
import com.solnolix.ui.common.KeyStrokeModel;
import com.solnolix.util.TypedKeyValue;

import java.util.Map;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Default controller adapter for any plugins.
 */
public abstract class PluginControllerAdapter extends ControllerAdapterImpl {
    /**
     * Null until setPluginCommands is called; command lookups treat null the same as an empty map.
     */
    private Map<String, CommandAction> _pluginCommands = null;
    private KeyMapping _keyMapping = new KeyMapping();

    /**
     * Method addKeyStroke
     * <p/>
     * Adds keystroke to plugin controller adapter.
     *
     * @param keyStrokeString key stroke as a string
     * @param action          associated action
     */
    public void addKeyStroke(String keyStrokeString, Action action) {
        // The parsed keystroke and its action are stored together under the original keystroke
        // string.
        final TypedKeyValue<KeyStroke, Action> key = new TypedKeyValue(
                new KeyStrokeModel().str2KeyStroke(keyStrokeString), action);
        _keyMapping.put(keyStrokeString, key);
    }

    /**
     * Returns null when no commands are set or the command is not among them.
     */
    private CommandAction getAction(final String command) {
        return _pluginCommands != null ? _pluginCommands.get(command) : null;
    }

    /**
     * Method getKeyMapping
     * <p/>
     * Gets key mapping.
     *
     * @return key mapping
     */
    public KeyMapping getKeyMapping() {
        return _keyMapping;
    }

    /**
     * Method getPluginCommands
     * <p/>
     * Gets plugin commands.
     *
     * @return plugin commands
     */
    public Map<String, CommandAction> getPluginCommands() {
        return _pluginCommands;
    }

    /**
     * Method setPluginCommands
     * <p/>
     * Sets plugin commands.
     *
     * @param pluginCommands plugin commands
     */
    public void setPluginCommands(
            final Map<String, CommandAction> pluginCommands) {
        _pluginCommands = pluginCommands;
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public boolean viewAction(final Controller controller, final Object source,
                              final String command) {
        // A plugin command takes precedence over the inherited handling of a command with the same
        // name.
        final CommandAction action = getAction(command);

        if (action == null) {
            return super.viewAction(controller, source, command);
        }

        // The true returned after this reports the command as handled, so the inherited handler is
        // never called for it.
        action.invokeAction(controller, source, command, this);

        return true;
    }
}
