package com.solnolix.ide.config;

import com.solnolix.cache.CacheManager;
import com.solnolix.config.SystemConfig;
import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.ext.loader.SharedUnitLoader;
import com.solnolix.ext.loader.Unit;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.ide.ext.loader.shared.IdeNodeUnit;
import com.solnolix.ide.ext.loader.shared.PluginUnit;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.Command;
import com.solnolix.ide.plugin.Plugin;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.security.IdeRoles;
import com.solnolix.ide.util.filter.IdeFilterContext;
import com.solnolix.imaging.ImageProcessor;
import com.solnolix.license.License;
import com.solnolix.license.LicenseManager;
import com.solnolix.resource.Resource;
import com.solnolix.security.SecurityContext;
import com.solnolix.security.SecurityCredentials;
import com.solnolix.security.resource.SecurityResource;
import com.solnolix.security.service.SecurityService;
import com.solnolix.service.ServiceFactory;
import com.solnolix.storage.StorageManager;
import com.solnolix.util.ClassUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;
import com.solnolix.util.filter.FilterContext;
import com.solnolix.util.log.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is used for Ide configuration.
 *
 */
public class IdeConfig implements Serializable, ExtensionModule {

    /**
     * Number of retries to access Ide settings file.
     */
    public final static int PROPS_RETRY = 10;
    /**
     * How long to wait between retries.
     */
    public final static int PROPS_SLEEP_TIME = 500;
    /**
     * Default Ide title.
     */
    public static final String DEFAULT_TITLE = "Data Explorer";
    /**
     * Default Ide copyright.
     */
    public static final String DEFAULT_COPYRIGHT = "2010-2013 Examplesoft.";
    /**
     * Default Ide configuration file name.
     */
    public static final String IDE_CONFIG_FILE_NAME = "ide_config.xml";
    /**
     * Default Ide settings file name.
     */
    public static final String IDE_SETTINGS_FILE_NAME = "ide_settings.properties";
    /**
     * Ide configuration file Property.
     */
    public final static String IDE_CONFIG_FILE_PROPERTY = "ide.config";
    /**
     * Ide settings file Property.
     */
    public final static String IDE_SETTINGS_FILE_PROPERTY = "ide.settings";
    /**
     * Number of rows per page in the grid in browse and search modes.
     */
    public final static String IDE_GRID_ROWS_PER_PAGE_PROPERTY = "general.defaultpagerows";
    /**
     * Number of colums per row in the grid in Columns view mode.
     */
    public final static String IDE_GRID_COLS_PER_ROW_PROPERTY = "general.defaultcols";
    /**
     * Size of ide nodes history.
     */
    public final static String IDE_NODES_HISTRORY_SIZE_PROPERTY = "general.nodeshistory";
    /**
     * Order of apps in the drop down.
     */
    public final static String IDE_APP_SORT_ORDER_PROPERTY = "general.appsortorder";
    /**
     * Show icons in the grid.
     */
    public final static String IDE_SHOW_ICONS_PROPERTY = "general.showicons";
    /**
     * Show search progress.
     */
    public final static String IDE_SHOW_SEARCH_PROGRESS_PROPERTY = "general.showsearchprogress";
    /**
     * Show expand progress.
     */
    public final static String IDE_SHOW_EXPAND_PROGRESS_PROPERTY = "general.showexpandprogress";
    /**
     * Date and time format.
     */
    public final static String DATE_TIME_FORMAT_PROP = "general.date_time_format";
    /**
     * Date format.
     */
    public final static String DATE_FORMAT_PROP = "general.date_format";
    /**
     * Time format.
     */
    public final static String TIME_FORMAT_PROP = "general.time_format";
    /**
     * Ide nodes search keystroke.
     */
    public final static String SEARCH_KEYSTROKE_PROP = "general.searchkeystroke";
    public final static String LOOK_AND_FEEL_PROP = "general.lookandfeel";
    /**
     * Position of the divider between navigation tree and the panel with apps.
     */
    public final static String NAV_DIVIDER_PROP = "ui.navdivider";
    /**
     * Position of the divider between apps panel and the app result panel.
     */
    public final static String APP_DIVIDER_PROP = "ui.appdivider";
    /**
     * Check for updates.
     */
    public static final String IDE_CHECK_FOR_UPDATES = "general.checkupdates";
    /**
     * What to do if update found.
     */
    public static final String IDE_IF_UPDATE_FOUND = "general.iffound";
    /**
     * Default position of the navigation divider.
     */
    public final static int NAV_DIVEDER_VALUE = 400;
    /**
     * Default position of the app divider.
     */
    public final static int APP_DIVEDER_VALUE = 480;
    /**
     * Default look and feel.
     */
    public static final String DEFAULT_LOOK_AND_FEEL = "default";
    public static final String DEFAULT_LOOK_AND_FEEL_DESC = "Default";
    /**
     * Sort by name.
     */
    public static final String IDE_APP_SORT_ORDER_ALPHA = "alphabetical";
    /**
     * Sort by plugin.
     */
    public static final String IDE_APP_SORT_ORDER_PLUGINT = "plugin";
    /**
     * Default number of rows per page in the grid in browse and search modes.
     */
    public final static int IDE_GRID_ROWS_PER_PAGE_DEF = 25;
    /**
     * Default number of colums per row in the grid in Columns view mode.
     */
    public final static int IDE_GRID_COLS_PER_ROW_DEF = 7;
    /**
     * Default size of ide nodes history.
     */
    public final static int IDE_NODES_HISTORY_SIZE_DEF = 50;
    /**
     * Default order of apps in the drop down.
     */
    public final static String IDE_APP_SORT_ORDER_DEF = IDE_APP_SORT_ORDER_ALPHA;
    /**
     * Default show search progress.
     */
    public final static boolean IDE_SHOW_SEARCH_PROGRESS_DEF = false;
    /**
     * Default show icons in the grid.
     */
    public final static boolean IDE_SHOW_ICONS_DEF = true;
    /**
     * Default show expand progress.
     */
    public final static boolean IDE_SHOW_EXPAND_PROGRESS_DEF = false;
    /**
     * Default Ide nodes search keystroke.
     */
    public final static String SEARCH_KEYSTROKE_DEF = "Shift F7";
    /**
     * Default check for updates.
     */
    public static final boolean IDE_CHECK_FOR_UPDATES_DEF = true;
    /**
     * Default what to do if update found.
     */
    public static final String IDE_IF_UPDATE_FOUND_DEF = "notify";
    /**
     * Package scanned for shared unit loaders when units are registered.
     */
    public static final String SHARED_UNITS_CLASS_PATH = "com.solnolix.ide.ext.loader.shared";
    /**
     * Name of an optional "system" database.
     */
    public static final String SYSTEM_DATABASE = "system";
    /**
     * Created in init and passed to every unit registration and load.
     */
    private FilterContext _filterContext;
    /**
     * Currently loaded extensions.
     */
    private List<ExtensionModule> _configurableExtensions;
    /**
     * Distinct local unit class paths gathered from the loaded extensions.
     */
    private Set<String> _localUnits;
    /**
     * Volatile is required for the double-checked locking in instance(), so no thread can see a
     * partly built config.
     */
    private static volatile IdeConfig _instance;

    /**
     * @return instance of the manager.
     */
    public static IdeConfig instance() {
        // The first call does all the work of the constructor: it loads properties, scans the jdbc
        // folder, loads every shared unit and sets up security. Later calls only read the field.
        if (_instance == null) {
            synchronized (IdeConfig.class) {
                if (_instance == null)
                    _instance = new IdeConfig();
            }
        }

        return _instance;
    }

    /**
     * @param ext ExtensionModule
     * @return the comparison.
     * @see Comparable#compareTo(Object)
     */
    public int compareTo(ExtensionModule ext) {
        return ExtUtils.compareTo(this, ext);
    }

    /**
     * Hide privileged constructor.
     */
    private IdeConfig() {
        //just to initialize system settings
        SystemConfig.instance();
        // Both fields stay null until init fills them, so free checks them for null before
        // clearing.
        _configurableExtensions = null;
        _localUnits = null;

        init();
    }

    /**
     * Releases all units.
     */
    private synchronized void free() {
        // Releases the shared units first, then empties the derived lists and the cache, so no
        // stale app or node outlives a reload.
        SharedUnitLoader.instance().free();

        if (_configurableExtensions != null)
            _configurableExtensions.clear();

        if (_localUnits != null)
            _localUnits.clear();

        CacheManager.instance().clear();
    }

    /**
     * @return map of Nodes mapped to apps, grouped by classes.
     */
    public Map<String, List<String>> getAddNodeMap() {

        // The unit registered for IdeNode.class is expected to be an IdeNodeUnit; any other type
        // fails the cast. The same holds for PluginUnit and Plugin.class below.
        IdeNodeUnit unit = (IdeNodeUnit) SharedUnitLoader.instance()
                .getUnit(IdeNode.class);

        return unit.getAddNodeMap();
    }

    /**
     * @return all App-s.
     */
    public List<App> getAllApps() {
        PluginUnit unit = (PluginUnit) SharedUnitLoader.instance()
                .getUnit(Plugin.class);

        return unit.getAllApps();
    }

    /**
     * @return all IdeNode objects.
     */
    public List<IdeNode> getAllIdeNodes() {
        IdeNodeUnit unit = (IdeNodeUnit) SharedUnitLoader.instance()
                .getUnit(IdeNode.class);

        return unit.getAllIdeNodes();
    }

    /**
     * @param ideNode    IdeNode
     * @param extraFlags int
     * @return list of App-s associated with the Node.
     */
    public List<App> getApps(final IdeNode ideNode, final int extraFlags) {
        // The security context is stored under its class name. Whatever is found, null included,
        // is passed on for app filtering.
        SecurityContext securityContext = (SecurityContext) StorageManager
                .instance().getProperty(SecurityContext.class.getName());

        PluginUnit unit = (PluginUnit) SharedUnitLoader.instance()
                .getUnit(Plugin.class);

        return unit.getApps(ideNode, extraFlags, securityContext);
    }

    /**
     * @return all IdeCommand objects.
     */
    public List<Command> getCommands() {
        PluginUnit unit = (PluginUnit) SharedUnitLoader.instance()
                .getUnit(Plugin.class);

        SecurityContext securityContext = (SecurityContext) StorageManager
                .instance().getProperty(SecurityContext.class.getName());

        return unit.getCommands(securityContext);
    }

    public String getConfigFileName() {
        return "com/solnolix/ide/config/config.properties";
    }

    /**
     * @return list of configurable extension modules.
     */
    public List<ExtensionModule> getConfigurableExtensions() {
        // Returns the internal list itself, not a copy. It is null until loading finishes, and
        // free clears it.
        return _configurableExtensions;
    }

    public String getCopyrightString() {
        return "Copyright \u00A9 "
                + SystemConfig.instance().getSystemProperty("app.copyright",
                DEFAULT_COPYRIGHT) + " All Rights Reservered.";
    }

    /**
     * @return name of the module.
     */
    public String getDisplayName() {
        // The display name comes from the "app.title" system property, with the default title as
        // fallback.
        return SystemConfig.instance().getSystemProperty("app.title",
                DEFAULT_TITLE);
    }

    public FilterContext getFilterContext() {
        return _filterContext;
    }

    public String getIconPath() {
        return IdeResource.TOOLVERSE_ICON.getValue();
    }

    public Map<String, IdeNode> getIdeNodes() {
        IdeNodeUnit unit = (IdeNodeUnit) SharedUnitLoader.instance()
                .getUnit(IdeNode.class);

        return unit.getIdeNodes();
    }

    /**
     * @return name of license property key or <code>null</code> if no license
     * is needed.
     */
    public String getLicensePropertyName() {
        // Null means this module needs no license.
        return null;
    }

    /**
     * @return local class path.
     */
    public String getLocalUnitClassPath() {
        // Null means this module has no local unit class path of its own.
        return null;
    }

    /**
     * @return list of local units.
     */
    public Set<String> getLocalUnits() {
        // Returns the internal set itself, not a copy. free clears it and populateExtensions
        // replaces it.
        return _localUnits;
    }

    /**
     * @return major Ide version.
     */
    public String getMajorVersion() {
        String version = SystemConfig.instance().getVersion();

        // Drops a single hyphenated suffix. For example, "3.1-b12" gives "3.1". A version with no
        // hyphen, or with two or more, such as "3.1-rc-2", is returned unchanged.
        String[] tokens = version.split("-");
        if (tokens.length == 2) {
            return tokens[0];
        } else
            return version;
    }

    /**
     * @return map of class names mapped to nodes.
     */
    public Map<String, String> getNodesClassMap() {
        IdeNodeUnit unit = (IdeNodeUnit) SharedUnitLoader.instance()
                .getUnit(IdeNode.class);

        return unit.getNodesClassMap();
    }

    /**
     * @return list of registered Plugin objects.
     */
    public List<Plugin> getPlugins() {
        PluginUnit unit = (PluginUnit) SharedUnitLoader.instance()
                .getUnit(Plugin.class);

        return unit.getPlugins();
    }

    /**
     * @return the search keystroke.
     */
    public String getSearchKeyStroke() {
        return StorageManager.instance().getStringProperty(
                SEARCH_KEYSTROKE_PROP, SEARCH_KEYSTROKE_DEF);
    }

    public String getTitle() {
        License master = LicenseManager.instance().getMasterLicense();

        String expires = "";

        if (master != null && master.getExpirationDate() != null) {
            Date expDate = master.getExpirationDate();

            // A negative comparison adds the expiry date to the title, in the user's date format
            // property or the default format. Any other result marks the license as expired.
            int comp = Utils.compareDate(new Date(), expDate);

            if (comp < 0)
                expires = " (license expires "
                        + Utils.date2Str(
                        expDate,
                        StorageManager
                                .instance()
                                .getStringProperty(
                                        IdeConfig.DATE_FORMAT_PROP,
                                        Resource.DEF_DATE_FORMAT
                                                .getValue())) + ")";
            else
                expires = " (license expired)";
        }

        // Without a master license the title is the base title, a space and the major version. For
        // example, "Data Explorer 3.1".
        return SystemConfig.instance().getTitle(DEFAULT_TITLE)
                + (master != null ? (" " + master.getType()) : "") + " "
                + getMajorVersion() + expires;
    }

    /**
     * @return type of the object.
     */
    public String getType() {
        return "Ide";
    }

    public String getVendor() {
        return "Examplesoft";
    }

    public String getVersion() {
        return SystemConfig.instance().getVersion();
    }

    /**
     * @return Xml config file name.
     */
    public String getXmlConfigFileName() {
        return "com/solnolix/ide/config/ide_settings_config.xml";
    }

    /**
     * Initializes Ide.
     */
    private void init() {
        // Loads this module's own properties before any units. populateExtensions relies on this
        // when it skips this module.
        SystemConfig.instance().loadProps(getConfigFileName());

        // create new FilterContext for IDE
        _filterContext = ObjectFactory.instance().get(
                FilterContext.class.getName(), IdeFilterContext.class.getName(),
                FilterContext.class, false);

        // dynamically add all jars in jdbc folder to classpath.
        ClassUtils.addFolderToClassPath(SystemConfig.instance().getHome()
                + "jdbc/", "*.jar");

        // Security is set up only after the units have been loaded.
        loadUnits();

        initSecurity();
    }

    private void initSecurity() {
        com.solnolix.security.SecurityManager securityManager = com.solnolix.security.SecurityManager
                .instance();

        SecurityService<SecurityCredentials> service = null;

        // Roles are set only when the security manager is already initialized. Otherwise this step
        // does nothing.
        if (securityManager.isInitialized()) {
            try {
                service = (SecurityService<SecurityCredentials>) ServiceFactory
                        .getService(SecurityService.class);

                securityManager.setRoles(service
                        .getRoles(IdeRoles.IDE_ROLES));

            } catch (Throwable ex) {
                // Failures are logged rather than thrown, so IDE startup goes on without roles. A
                // null service means the service lookup failed; otherwise reading the roles
                // failed.
                if (service == null)
                    Logger.log(
                            3,
                            getClass(),
                            SecurityResource.CANNOT_INIT_NO_SERVICE
                                    .getValue());
                else
                    Logger.log(3, getClass(),
                            SecurityResource.CANNOT_INIT.getValue());
            }

        }
    }

    /**
     * Loads plugins and commands.
     */
    private void loadUnits() {

        UnitLoader unitLoader = SharedUnitLoader.instance();

        String path = SystemConfig.instance().getPluginsPath();
        String jarPath = SystemConfig.instance().getLibsPath() + "*.jar";

        //load shared units
        unitLoader.load(
                unitLoader.registerAll(path, jarPath, SHARED_UNITS_CLASS_PATH,
                        _filterContext), _filterContext);

        // Extra shared units come from the deployment property "shared.classpath". Its default is
        // null.
        unitLoader.loadOthers(SystemConfig.instance().getSystemPropertyForDeployment("shared.classpath", null),
                _filterContext);

        //make sure the image processor is initialized
        ImageProcessor.instance();

        // Runs after all units and the image processor are loaded, so every app, node and unit
        // list is complete when it is collected.
        _configurableExtensions = populateExtensions();
    }

    private List<ExtensionModule> populateExtensions() {
        // A new set is made on every load, so refresh rebuilds the local units from scratch rather
        // than adding to the old ones.
        _localUnits = new HashSet<String>();
        List<App> apps = getAllApps();
        List<IdeNode> nodes = getAllIdeNodes();

        //find a configurable objects
        List<ExtensionModule> extensions = new ArrayList<ExtensionModule>();

        extensions.add(this);

        if (apps != null)
            extensions.addAll(apps);

        if (nodes != null)
            extensions.addAll(nodes);

        List<Unit<?>> units = SharedUnitLoader.instance().getUnits();

        if (units != null) {
            for (Unit<?> unit : units) {
                // Only units that report loading configurable extensions contribute. Items in
                // their lists that are not ExtensionModule are dropped.
                if (!unit.loadsConfigurableExtensions())
                    continue;

                List<?> exts = unit.getList();
                if (exts != null) {
                    for (Object ext : exts) {
                        if (ext instanceof ExtensionModule)
                            extensions.add((ExtensionModule) ext);
                    }
                }
            }
        }

        // Sorting uses compareTo, which delegates to ExtUtils.compareTo, so this config could land
        // anywhere in the sorted list.
        Collections.sort(extensions);

        //remove this because we want it to be the first one after sort
        extensions.remove(this);

        // Puts this module back at index 0. Callers of getConfigurableExtensions can rely on the
        // IDE config always coming first.
        extensions.add(0, this);

        Map<String, String> loaded = new HashMap<String, String>();

        //load their properties
        for (ExtensionModule extension : extensions) {
            // This module's own config file was already loaded by init before the units were
            // loaded, so it is skipped here.
            if (extension == this)
                continue;

            // Extensions without a local unit class path (null or empty) add nothing. Each path is
            // stored only once.
            if (!Utils.isNothing(extension.getLocalUnitClassPath())) {
                if (!_localUnits.contains(extension.getLocalUnitClassPath()))
                    _localUnits.add(extension.getLocalUnitClassPath());
            }

            String configFileName = extension.getConfigFileName();

            // Several extensions may name the same config file. The map makes sure each file is
            // loaded only once, in the sorted extension order. Null or empty names are ignored.
            if (!Utils.isNothing(configFileName)
                    && !loaded.containsKey(configFileName)) {
                loaded.put(configFileName, null);
                SystemConfig.instance().loadProps(configFileName);
            }
        }

        return extensions;
    }

    /**
     * Reloads Ide.
     */
    private synchronized void refresh() {
        // Everything loaded is released before SystemConfig is registered again and init reloads.
        free();
        ObjectFactory.instance().register(SystemConfig.instance());

        init();
    }
}
