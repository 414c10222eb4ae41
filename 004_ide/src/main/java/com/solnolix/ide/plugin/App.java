package com.solnolix.ide.plugin;

import com.solnolix.config.SystemConfig;
import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.security.SecuritySubject;
import com.solnolix.util.Utils;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;

/**
 * An application offered by a plugin: a view (named by its interface, resolved through
 * ObjectFactory) that opens as a tab of the IDE. Subclasses override the vendor, version, licence
 * property, permission and visibility.
 */
public class App implements ExtensionModule, SecuritySubject {
    /**
     * Plugin type of an app that opens as a tab.
     */
    public static final int APP = 1;
    /**
     * Plugin type of a command attached to app views by owner class or interface.
     */
    public static final int APP_PLUGIN = 2;
    /**
     * Plugin type of a command on the IDE toolbar.
     */
    public static final int IDE_PLUGIN = 3;
    /**
     * Plugin type of a command on the tool bar of a node editor.
     */
    public static final int NODE_PLUGIN = 4;

    private final String _id = Utils.getUUIDName();
    private final String _title;
    private final String _className;
    private final String _iconPath;
    private final String _xmlConfigFileName;
    private final String _configFileName;
    private final String _ownerClassName;
    private final List<String> _interfaces;
    private List<App> _commands = null;

    /**
     * @param title             title shown to the user
     * @param className         class name of the view (usually an interface)
     * @param iconPath          icon path
     * @param xmlConfigFileName settings XML, may be null
     * @param configFileName    properties file, may be null
     * @param ownerClassName    owner class name
     */
    public App(final String title, final String className, final String iconPath,
               final String xmlConfigFileName, final String configFileName,
               final String ownerClassName) {
        this(title, className, iconPath, xmlConfigFileName, configFileName, ownerClassName, null);
    }

    /**
     * @param interfaces class names of the components the view provides at runtime; commands
     *                   owned by any of them are attached to the app
     */
    public App(final String title, final String className, final String iconPath,
               final String xmlConfigFileName, final String configFileName,
               final String ownerClassName, final String[] interfaces) {
        _title = title;
        _className = className;
        _iconPath = iconPath;
        _xmlConfigFileName = xmlConfigFileName;
        _configFileName = configFileName;
        _ownerClassName = ownerClassName;
        _interfaces = interfaces != null ? Arrays.asList(interfaces) : null;
    }

    @Override
    public int compareTo(final ExtensionModule ext) {
        return ExtUtils.compareTo(this, ext);
    }

    /**
     * @return class name of the view, usually an interface resolved through ObjectFactory
     */
    public String getClassName() {
        return _className;
    }

    /**
     * @return commands attached to the app, or null
     */
    public List<App> getCommands() {
        return _commands;
    }

    @Override
    public String getConfigFileName() {
        return _configFileName;
    }

    @Override
    public String getDisplayName() {
        return _title;
    }

    @Override
    public String getIconPath() {
        return _iconPath;
    }

    /**
     * @return id unique to this instance
     */
    public String getId() {
        return _id;
    }

    /**
     * @return component class names the view provides, or null
     */
    public List<String> getInterfaces() {
        return _interfaces;
    }

    @Override
    public String getLicensePropertyName() {
        return null;
    }

    @Override
    public String getLocalUnitClassPath() {
        return null;
    }

    /**
     * @return owner class name
     */
    public String getOwnerClassName() {
        return _ownerClassName;
    }

    /**
     * By default an app is guarded by a permission named after its view class.
     *
     * @return the permission or null if none is needed
     */
    @Override
    public Permission getPermission() {
        return new AppPermission(getDisplayName(), getPermissionName());
    }

    /**
     * @return name of the default permission
     */
    protected String getPermissionName() {
        return getClassName();
    }

    /**
     * @return the plugin type, APP for an app
     */
    public int getPluginType() {
        return APP;
    }

    @Override
    public String getType() {
        return "App";
    }

    @Override
    public String getVendor() {
        return "Solnolix";
    }

    @Override
    public String getVersion() {
        return SystemConfig.instance().getVersion();
    }

    @Override
    public String getXmlConfigFileName() {
        return _xmlConfigFileName;
    }

    public boolean isApp() {
        return getPluginType() == APP;
    }

    public boolean isAppPlugin() {
        return getPluginType() == APP_PLUGIN;
    }

    public boolean isIdePlugin() {
        return getPluginType() == IDE_PLUGIN;
    }

    /**
     * @return true if the app is shown to the user
     */
    public boolean isVisible() {
        return true;
    }

    /**
     * @param commands commands attached to the app
     */
    public void setCommands(final List<App> commands) {
        _commands = commands;
    }

    @Override
    public String toString() {
        return _title;
    }
}
