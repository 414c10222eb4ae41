/*
 * Collects plugins during a load cycle and, at finishLoad, expands them into apps and commands. It
 * registers each app's permission with the security manager, groups plugins by the plugin types of
 * their apps, attaches app-level commands to the apps that own them, keeps IDE-level commands
 * sorted by rank, and drops unlicensed apps before passing the rest to the loader. getApps and
 * getCommands then filter these for a caller by licence, administrator role and permission, and
 * getApps sorts with AppComparator using the stored sort-order setting. startLoad has to run
 * before add and finishLoad, because it creates the list and type map they fill.
 */
package com.solnolix.ide.ext.loader.shared;

import com.solnolix.ext.ExtensionModule;
import com.solnolix.ext.loader.Unit;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.Command;
import com.solnolix.ide.plugin.Plugin;
import com.solnolix.license.LicenseManager;
import com.solnolix.security.DefaultPermission;
import com.solnolix.security.SecurityContext;
import com.solnolix.storage.StorageManager;
import com.solnolix.util.Utils;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginUnit extends Unit<Plugin> {
    private static final String CLASS_PATH = "com.solnolix.ide.plugin";

    private List<Plugin> _idePlugins = null;

    private List<Plugin> _plugins;

    private List<Command> _commands = null;

    private List<App> _allApps = null;

    /**
     * Maps an app's plugin type to each plugin that supplied at least one app of that type, each
     * plugin listed once.
     */
    private Map<Integer, List<Plugin>> _pluginsByType = null;

    /**
     * Orders modules by type string. Within a type, the "alphabetical" setting compares display
     * names. Any other setting compares owner class names, with a null owner first, then display
     * names. Null modules sort before non-null ones. The non-alphabetical branch casts both
     * modules to App.
     */
    private class AppComparator implements Comparator<ExtensionModule>
    {
        private String _sortOrder;

        public AppComparator(String sortOrder)
        {
            this._sortOrder = sortOrder;
        }

        @Override
        public int compare(ExtensionModule extension1, ExtensionModule extension2) {
            if(extension1 == null && extension2 == null) return 0;

            if(extension1 == null && extension2 != null) return -1;

            if(extension1 != null && extension2 == null) return 1;

            int ret = Utils.makeString(extension1.getType()).compareTo(Utils.makeString(extension2.getType()));

            if(ret == 0)
            {
                if("alphabetical".equals(_sortOrder))
                    return Utils.makeString(extension1.getDisplayName()).compareTo(Utils.makeString(extension2.getDisplayName()));
                else
                {
                    if(((App)extension1).getOwnerClassName() != null && ((App)extension2).getOwnerClassName() != null)
                        ret = ((App)extension1).getOwnerClassName().compareTo(((App)extension2).getOwnerClassName());
                    else
                        ret = ((App)extension1).getOwnerClassName() == null ? (((App)extension2).getOwnerClassName() == null?0:-1) : 1;

                    if(ret == 0)
                        return Utils.makeString(extension1.getDisplayName()).compareTo(Utils.makeString(extension2.getDisplayName()));

                    return ret;
                }
            }

            return ret;
        }
    }

    public PluginUnit() {
        setObjClass(Plugin.class);
        setClassPath(CLASS_PATH);
        setSingleton(true);
    }

    public void add(String name, Object object) {
        _idePlugins.add((Plugin) object);
    }

    public void addWithoutLicense(String name, Object object) {
    }

    public boolean allowLoadAll() {
        return false;
    }

    public boolean canBeLoadedAgain() {
        return false;
    }

    public void finishLoad(UnitLoader loader) {
        // Both fields now refer to the same list, so clearing either in free empties both.
        _plugins = _idePlugins;

        // loadApps also rebuilds _commands and fills _pluginsByType as a side effect.
        _allApps = loadApps();

        if (_allApps != null) {
            // Unlicensed apps are collected and removed after the loop, because removing them from
            // _allApps while iterating would break the iteration. Only licensed apps are passed to
            // loader.addExtension.
            final List<App> toRemove = new ArrayList<App>();
            for (App app : _allApps) {
                if (!hasLicense(app))
                    toRemove.add(app);
                else
                    loader.addExtension(app);
            }

            for (App remove : toRemove) {
                _allApps.remove(remove);
            }
        }
    }

    public void free() {
        if (_plugins != null)
            _plugins.clear();

        if (_idePlugins != null)
            _idePlugins.clear();

        if (_commands != null)
            _commands.clear();

        if (_pluginsByType != null)
            _pluginsByType.clear();

        if (_allApps != null)
            _allApps.clear();
    }

    public List<App> getAllApps() {
        return _allApps;
    }

    /**
     * Returns null when no plugin is registered for the type, otherwise a sorted list that may be
     * empty. The licence is checked again on each call. An app is admitted without a permission
     * check when there is no security manager or context, when the caller is an administrator, or
     * when the caller has the apps_administrator role and the app's permission is not admin-only.
     * In every other case isPermitted decides.
     */
    public List<App> getApps(IdeNode ideNode, int type, SecurityContext securityContext) {
        if (_pluginsByType == null || _pluginsByType.size() == 0) return null;

        final List<Plugin> plugins = _pluginsByType.get(type);

        if (plugins == null || plugins.size() == 0) return null;

        final com.solnolix.security.SecurityManager securityManager = com.solnolix.security.SecurityManager.instance();

        final List<App> apps = new ArrayList<App>();
        for (Plugin plugin : plugins) {
            final List<App> pluginApps = plugin.getApps(ideNode, type);

            if (pluginApps != null)
                for (App app : pluginApps) {
                    if (!hasLicense(app))
                        continue;

                    if (securityManager == null || securityContext == null ||
                            securityContext.isAdministrator() ||
                            (securityManager.hasRole("apps_administrator", securityContext) &&
                                    !isAdminOnly(app.getPermission()))) {
                        apps.add(app);
                    } else {
                        if (securityManager.isPermitted(app, securityContext))
                            apps.add(app);
                    }
                }
        }

        // The sort order is read from storage on each call and defaults to "alphabetical".
        Collections.sort(apps, new AppComparator(StorageManager.instance().getStringProperty(
                "general.appsortorder", "alphabetical")));

        return apps;
    }

    /**
     * Merges commands owned by the app's class name with commands owned by any of its interface
     * names. For class "p.Editor" implementing "p.Textual", commands under both keys end up in one
     * list. With no interfaces it returns the map's own list, which may be null. Otherwise it
     * copies first, so that addAll does not grow the lists stored in commandsMap.
     */
    private List<App> getCommands(Map<String, List<App>> commandsMap, App app) {
        List<App> list = commandsMap.get(app.getClassName());
        final List<String> interfaces = app.getInterfaces();

        if (interfaces == null || interfaces.size() == 0)
            return list;
        else
            list = list == null ? new ArrayList<App>() : new ArrayList<App>(list);

        for (String intr : interfaces) {
            if (commandsMap.containsKey(intr)) {
                list.addAll(commandsMap.get(intr));
            }
        }

        return list;
    }

    /**
     * In the unfiltered cases it returns the shared _commands list itself, which may be null or
     * empty. It builds a new list only when a non-administrator must be filtered.
     */
    public List<Command> getCommands(SecurityContext securityContext) {
        if (_commands == null || _commands.size() == 0)
            return _commands;

        if (securityContext == null)
            return _commands;

        final com.solnolix.security.SecurityManager securityManager = com.solnolix.security.SecurityManager.instance();

        if (securityManager == null || securityContext.isAdministrator())
            return _commands;

        List<Command> ret = new ArrayList<Command>();
        final boolean isAppAdmin = securityManager.hasRole("apps_administrator", securityContext);
        for (Command command : _commands) {
            // An app administrator keeps commands that are not admin-only without a check.
            // Admin-only commands, and every command for other users, are kept only if isPermitted
            // allows them.
            if ((!isAppAdmin || isAdminOnly(command.getPermission())) && !securityManager.isPermitted(command, securityContext))
                continue;

            ret.add(command);
        }

        return ret;
    }

    @Override
    public List<Plugin> getList() {
        return _plugins;
    }

    public List<Plugin> getPlugins() {
        return _plugins;
    }

    /**
     * An app with no licence property name counts as licensed.
     */
    private boolean hasLicense(App app) {
        if (Utils.isNothing(app.getLicensePropertyName()))
            return true;

        return LicenseManager.instance().hasLicense(app.getLicensePropertyName());
    }

    /**
     * Only a DefaultPermission can be admin-only. A null permission gives false, because
     * instanceof is false for null.
     */
    private boolean isAdminOnly(Permission permission) {
        return permission instanceof DefaultPermission &&
                ((DefaultPermission) permission).isAdminOnly();
    }

    private List<App> loadApps() {
        if (_plugins == null || _plugins.size() == 0) return null;

        final List<App> regularApps = new ArrayList<App>();
        final List<App> allApps = new ArrayList<App>();
        final Map<String, List<App>> commandsMap = new HashMap<String, List<App>>();
        // Replaced on each run, so commands from an earlier cycle are not carried over.
        _commands = new ArrayList<Command>();

        for (Plugin plugin : _plugins) {
            final List<App> pluginApps = plugin.getAllApps();

            if (pluginApps != null && pluginApps.size() > 0)
                for (App app : pluginApps) {
                    final Permission permission = app.getPermission();

                    if (permission != null) {
                        // Permissions are registered for every app, licensed or not.
                        com.solnolix.security.SecurityManager.instance().addPermission(permission);
                    }

                    // An app's plugin is indexed under its type even when the app is unlicensed.
                    // getApps screens such apps later.
                    List<Plugin> listByType = _pluginsByType.get(app.getPluginType());
                    if (listByType == null) {
                        listByType = new ArrayList<Plugin>();
                        _pluginsByType.put(app.getPluginType(), listByType);
                    }

                    if (!listByType.contains(plugin))
                        listByType.add(plugin);

                    // allApps keeps unlicensed apps as well. finishLoad removes them afterwards.
                    if (!allApps.contains(app))
                        allApps.add(app);

                    // Licensed regular apps are collected to receive commands. Licensed app-plugin
                    // commands are grouped by owner class name, and licensed IDE-plugin commands
                    // go to the global list. An app-plugin or IDE-plugin entry that is not a
                    // Command joins none of these groups.
                    if (app.isApp()) {
                        if (!regularApps.contains(app) && hasLicense(app))
                            regularApps.add(app);
                    } else if (app.isAppPlugin() && app instanceof Command) {
                        final Command command = (Command) app;
                        if (hasLicense(command)) {
                            List<App> list = commandsMap.get(command.getOwnerClassName());
                            if (list == null) {
                                list = new ArrayList<App>();
                                commandsMap.put(command.getOwnerClassName(), list);
                            }

                            if (!list.contains(app))
                                list.add(command);
                        }
                    } else if (app.isIdePlugin() && app instanceof Command) {
                        final Command command = (Command) app;
                        if (hasLicense(command) && !_commands.contains(command))
                            _commands.add(command);
                    }
                }
        }

        // Commands are attached only when there are both regular apps and owned commands. Each
        // app's merged list is sorted by its natural order first.
        if (regularApps.size() > 0 && commandsMap.size() > 0) {
            for (App app : regularApps) {
                final List<App> list = getCommands(commandsMap, app);

                if (list != null && list.size() > 0) {
                    Collections.sort(list);

                    app.setCommands(list);
                }
            }
        }

        if (_commands.size() > 0) {
            Collections.sort(_commands, new Comparator<Command>() {
                @Override
                public int compare(Command o1, Command o2) {
                    // Sorts by ascending rank, so a command of rank 1 comes before one of rank 5.
                    return o1.rank() - o2.rank();
                }
            });
        }

        return allApps;
    }

    @Override
    public boolean loadsConfigurableExtensions() {
        return false;
    }

    public boolean startLoad() {
        // Fresh containers each cycle, so add and loadApps never mix results from a previous load.
        _idePlugins = new ArrayList<Plugin>();
        _pluginsByType = new HashMap<Integer, List<Plugin>>();
        return true;
    }
}
