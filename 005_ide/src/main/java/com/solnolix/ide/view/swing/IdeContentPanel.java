package com.solnolix.ide.view.swing;

import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.Command;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.ide.view.IdePanel;
import com.solnolix.mvc.view.View;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.TButton;
import com.solnolix.ui.swing.common.TToolBar;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Base of every panel shown as a tab of the IDE (node editors and app views). It keeps the panel's
 * tool bar and puts the plugin commands given by setCommands on it: each command becomes a button
 * named "cmd" plus a generated id, handled by the panel's controller adapter, and its keystroke is
 * added to that adapter's key mapping. The buttons are enabled by updateUi.
 */
public abstract class IdeContentPanel extends ContentPanel implements IdePanel {
    private static final long serialVersionUID = 1L;

    private TToolBar _toolBar = null;

    private List<App> _commands = null;

    /**
     * Command buttons keyed by their component name.
     */
    private final Map<String, TButton> _commandButtons = new LinkedHashMap<String, TButton>();

    /**
     * View the controls are registered with, null while unregistered.
     */
    private View _commandView = null;

    public IdeContentPanel(final LayoutManager layout) {
        super(layout);
    }

    @Override
    public void activate(final View view) {
    }

    @Override
    public void activateTab(final View view) {
    }

    @Override
    public void close(final View view) {
    }

    /**
     * Creates an empty tool bar and keeps it as the panel's tool bar.
     *
     * @return the tool bar
     */
    public TToolBar createToolBar() {
        final TToolBar toolBar = new TToolBar();

        setToolBar(toolBar);

        return toolBar;
    }

    @Override
    public void deactivate(final View view) {
    }

    @Override
    public void deActivateTab(final View view) {
    }

    /**
     * Registers the command buttons with the view.
     */
    @Override
    public void registerControls(final View view) {
        _commandView = view;

        if (getControllerAdapter() == null)
            return;

        for (TButton button : _commandButtons.values()) {
            getControllerAdapter().addComponent(view, button);
        }
    }

    /**
     * Puts the commands on the tool bar, replacing the previous ones. The panel's controller adapter
     * must exist, so this runs after init. Setting the same commands again changes nothing.
     */
    @Override
    public void setCommands(final List<App> commands) {
        if (commands == null ? _commands == null : commands.equals(_commands))
            return;

        removeCommands();

        _commands = null;

        final PluginControllerAdapter adapter = getControllerAdapter();

        if (_toolBar == null || adapter == null || commands == null)
            return;

        _commands = new ArrayList<App>(commands);

        final Map<String, CommandAction> actions = new HashMap<String, CommandAction>();

        for (App app : commands) {
            if (!(app instanceof Command) || !app.isVisible())
                continue;

            final Command command = (Command) app;
            final String name = "cmd" + Utils.getUUIDName();

            final TButton button = _toolBar.addButton(name,
                    command.getIconPath() == null ? command.getDisplayName() : "", "button",
                    command.getIconPath() != null ? ImageLocatorSwing.getIcon(command.getIconPath()) : null,
                    command.getDisabledIconPath() != null
                            ? ImageLocatorSwing.getIcon(command.getDisabledIconPath()) : null,
                    command.getDisplayName(), null, 5, true);

            _commandButtons.put(name, button);
            actions.put(name, command.getAction());

            if (_commandView != null)
                adapter.addComponent(_commandView, button);

            final TypedKeyValue<String, TypedKeyValue<KeyStroke, Action>> keyMapping =
                    command.getAction().getKeyMapping();

            if (keyMapping != null && !Utils.isNothing(keyMapping.getKey()))
                adapter.addKeyStroke(keyMapping.getKey(), new CommandKeyAction(name, command.getAction()));
        }

        adapter.setPluginCommands(actions);

        _toolBar.revalidate();
        _toolBar.repaint();
    }

    /**
     * @param toolBar the panel's tool bar, the one the commands go on
     */
    public void setToolBar(final TToolBar toolBar) {
        _toolBar = toolBar;
    }

    @Override
    public void unRegisterControls(final View view) {
        if (getControllerAdapter() != null) {
            for (TButton button : _commandButtons.values()) {
                getControllerAdapter().removeComponent(view, button);
            }
        }

        _commandView = null;
    }

    /**
     * Updates the panel's own controls, then enables each command button whose action is enabled
     * for the panel's controller adapter.
     */
    @Override
    public void updateUi() {
        updateControls();

        final PluginControllerAdapter adapter = getControllerAdapter();

        final Map<String, CommandAction> actions = adapter != null ? adapter.getPluginCommands() : null;

        for (Map.Entry<String, TButton> entry : _commandButtons.entrySet()) {
            final CommandAction action = actions != null ? actions.get(entry.getKey()) : null;

            entry.getValue().setEnabled(action != null && action.isEnabled(adapter));
        }
    }

    private void removeCommands() {
        for (TButton button : _commandButtons.values()) {
            if (_commandView != null && getControllerAdapter() != null)
                getControllerAdapter().removeComponent(_commandView, button);

            if (_toolBar != null)
                _toolBar.remove(button);
        }

        _commandButtons.clear();

        if (getControllerAdapter() != null)
            getControllerAdapter().setPluginCommands(null);
    }

    /**
     * Runs a command from its keystroke, like a click on its button.
     */
    private class CommandKeyAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private final String _name;
        private final CommandAction _action;

        CommandKeyAction(final String name, final CommandAction action) {
            _name = name;
            _action = action;
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            final PluginControllerAdapter adapter = getControllerAdapter();

            if (_commandView == null || !_commandButtons.containsKey(_name) || !_action.isEnabled(adapter))
                return;

            _action.invokeAction(_commandView.getController(), IdeContentPanel.this, _name, adapter);
        }
    }
}
