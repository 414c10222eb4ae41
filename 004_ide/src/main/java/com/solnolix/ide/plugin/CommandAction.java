package com.solnolix.ide.plugin;

import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.common.KeyStrokeModel;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * The work behind a Command. It is invoked with the controller adapter of the view the command
 * was fired from, and decides from that adapter whether it is enabled.
 */
public abstract class CommandAction {

    /**
     * Runs the command.
     *
     * @param controller        the controller, may be null
     * @param source            object which initiated the action
     * @param command           name of the command
     * @param controllerAdapter adapter of the view the command was fired from, may be null
     */
    public abstract void invokeAction(Controller controller, Object source, String command,
                                      PluginControllerAdapter controllerAdapter);

    /**
     * @param controllerAdapter adapter of the view the command belongs to, may be null
     * @return true if the command can run
     */
    public abstract boolean isEnabled(PluginControllerAdapter controllerAdapter);

    /**
     * The keystroke that fires the command: the key is the keystroke text, the value the parsed
     * keystroke. The view binds the action itself.
     *
     * @return the key mapping or null when the command has no keystroke
     */
    public TypedKeyValue<String, TypedKeyValue<KeyStroke, Action>> getKeyMapping() {
        return null;
    }

    /**
     * Reads the keystroke from the setting prop, falling back to defKeyStroke.
     *
     * @param prop         setting that holds the keystroke, for example "chart.keystroke"
     * @param defKeyStroke default keystroke, for example "Shift F10"
     * @return the key mapping or null when neither gives a keystroke
     */
    protected TypedKeyValue<String, TypedKeyValue<KeyStroke, Action>> getKeyMapping(
            final String prop, final String defKeyStroke) {
        final String keyStroke = StorageManager.instance().getStringProperty(prop, defKeyStroke);

        if (Utils.isNothing(keyStroke))
            return null;

        return new TypedKeyValue<String, TypedKeyValue<KeyStroke, Action>>(keyStroke,
                new TypedKeyValue<KeyStroke, Action>(new KeyStrokeModel().str2KeyStroke(keyStroke),
                        null));
    }
}
