package com.solnolix.ide.plugin;

/**
 * A plugin command: an action shown as a button (IDE tool bar, app view or node editor, by plugin
 * type). A command with a view class name opens that view as an app.
 */
public class Command extends App {
    private final CommandAction _action;
    private final String _disabledIconPath;
    private final int _pluginType;

    /**
     * @param title             title and tool tip
     * @param action            the action
     * @param iconPath          icon path
     * @param disabledIconPath  icon path of the disabled button
     * @param xmlConfigFileName settings XML, may be null
     * @param configFileName    properties file, may be null
     * @param ownerClassName    class or interface of the views the command is attached to
     * @param pluginType        plugin type, see App
     */
    public Command(final String title, final CommandAction action, final String iconPath,
                   final String disabledIconPath, final String xmlConfigFileName,
                   final String configFileName, final String ownerClassName, final int pluginType) {
        this(title, null, action, iconPath, disabledIconPath, xmlConfigFileName, configFileName,
                ownerClassName, pluginType);
    }

    /**
     * @param className class name of the view the command opens
     */
    public Command(final String title, final String className, final CommandAction action,
                   final String iconPath, final String disabledIconPath,
                   final String xmlConfigFileName, final String configFileName,
                   final String ownerClassName, final int pluginType) {
        super(title, className, iconPath, xmlConfigFileName, configFileName, ownerClassName);

        _action = action;
        _disabledIconPath = disabledIconPath;
        _pluginType = pluginType;
    }

    public CommandAction getAction() {
        return _action;
    }

    public String getDisabledIconPath() {
        return _disabledIconPath;
    }

    /**
     * Commands without a view are guarded by a permission named after their action class.
     */
    @Override
    protected String getPermissionName() {
        return getClassName() != null || _action == null ? getClassName()
                : _action.getClass().getName();
    }

    @Override
    public int getPluginType() {
        return _pluginType;
    }

    @Override
    public String getType() {
        return "Command";
    }

    /**
     * @return true if the IDE tool bar shows a separator after the command
     */
    public boolean hasSeparator() {
        return false;
    }

    /**
     * @return true if the IDE tool bar shows the command left of the spacer
     */
    public boolean isOnTheLeft() {
        return true;
    }

    /**
     * @return position on the IDE tool bar, lower first
     */
    public int rank() {
        return 0;
    }
}
