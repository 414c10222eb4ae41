package com.solnolix.ext.loader;

import com.solnolix.config.SystemConfig;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.license.LicenseManager;
import com.solnolix.util.ClassUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;
import com.solnolix.util.filter.FilterContext;
import com.solnolix.util.log.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds and loads units. Classes are looked for on the application class path, in the plugins
 * folder (as a class folder and its jars) and in the jars matching a pattern such as
 * "libs/*.jar"; those folders and jars are added to the application class loader (ClassUtils).
 */
public class UnitLoader {
    private static final Map<Class<?>, Unit<?>> SINGLETONS = new ConcurrentHashMap<Class<?>, Unit<?>>();

    private final List<Unit<?>> _units = new CopyOnWriteArrayList<Unit<?>>();
    private final List<ExtensionModule> _extensions = new CopyOnWriteArrayList<ExtensionModule>();

    /**
     * Adds the extension to the list of loaded extensions, once.
     */
    public void addExtension(final ExtensionModule extension) {
        if (extension != null && !_extensions.contains(extension))
            _extensions.add(extension);
    }

    /**
     * Frees every unit (a loader other than the shared one leaves the singletons it shares with
     * every loader); they stay registered and can be loaded again.
     */
    public synchronized void free() {
        for (Unit<?> unit : _units) {
            if (unit.isSingleton() && !(this instanceof SharedUnitLoader))
                continue;

            try {
                unit.free();
            } catch (RuntimeException ex) {
                Logger.log(3, this, "Error freeing unit " + unit.getClass().getName(), ex);
            }

            unit.setLoaded(false);
        }

        _extensions.clear();
    }

    /**
     * @return the loaded extensions, live list.
     */
    public List<ExtensionModule> getExtensions() {
        return _extensions;
    }

    /**
     * @return the registered unit whose object class is objClass, or null.
     */
    @SuppressWarnings("unchecked")
    public <U> U getUnit(final Class<?> objClass) {
        for (Unit<?> unit : _units) {
            if (unit.getObjClass() == objClass)
                return (U) unit;
        }

        return null;
    }

    /**
     * @return the registered units, live list.
     */
    public List<Unit<?>> getUnits() {
        return _units;
    }

    /**
     * Loads the given units; a unit already loaded is skipped unless it can be loaded again.
     */
    public synchronized void load(final Collection<Unit<?>> units, final FilterContext filterContext) {
        if (units == null)
            return;

        for (Unit<?> unit : units) {
            if (unit.isLoaded() && !unit.canBeLoadedAgain())
                continue;

            if (!_units.contains(unit))
                _units.add(unit);

            try {
                loadUnit(unit);
            } catch (RuntimeException ex) {
                Logger.log(3, this, "Error loading unit " + unit.getClass().getName(), ex);
            }

            unit.setLoaded(true);
        }
    }

    /**
     * Registers and loads the units found in each package prefix of the list (separated by
     * commas, semicolons or blanks), looking in the plugins path and the jars of the libs path.
     * Null or empty does nothing.
     */
    public void loadOthers(final String classPaths, final FilterContext filterContext) {
        if (Utils.isNothing(classPaths))
            return;

        final String path = SystemConfig.instance().getPluginsPath();
        final String jarPattern = SystemConfig.instance().getLibsPath() + "*.jar";

        for (String classPath : classPaths.trim().split("[,;\\s]+")) {
            if (!Utils.isNothing(classPath))
                load(registerAll(path, jarPattern, classPath, filterContext), filterContext);
        }
    }

    /**
     * Registers the unit; its objects are also looked for in path and the jars matching
     * jarPattern.
     */
    public synchronized void register(final Unit<?> unit, final String path, final String jarPattern) {
        unit.setLocation(path, jarPattern);

        if (!_units.contains(unit))
            _units.add(unit);
    }

    /**
     * Finds the concrete Unit classes under the package prefix (application class path, path and
     * the jars matching jarPattern), creates and registers the ones not registered yet.
     *
     * @return the units found, registered before or now
     */
    public synchronized Collection<Unit<?>> registerAll(final String path, final String jarPattern,
                                                       final String classPath,
                                                       final FilterContext filterContext) {
        final List<Unit<?>> ret = new ArrayList<Unit<?>>();

        for (Class<?> clazz : findClasses(classPath, Unit.class, path, jarPattern)) {
            Unit<?> found = null;

            for (Unit<?> registered : _units) {
                if (registered.getClass() == clazz)
                    found = registered;
            }

            Unit<?> unit = found;

            try {
                if (unit == null)
                    unit = (Unit<?>) clazz.getConstructor().newInstance();

                // one object of a singleton unit serves the shared loader and every local one
                if (unit.isSingleton()) {
                    final Unit<?> made = unit;

                    unit = SINGLETONS.computeIfAbsent(clazz, key -> made);
                }

                register(unit, path, jarPattern);

                ret.add(unit);
            } catch (Throwable ex) {
                Logger.log(3, this, "Cannot create unit " + clazz.getName(), ex);
            }
        }

        return ret;
    }

    private void loadUnit(final Unit<?> unit) {
        if (!unit.startLoad())
            return;

        final boolean hasClassPath = !Utils.isNothing(unit.getClassPath());

        if (unit.getObjClass() != null && (hasClassPath || unit.allowLoadAll())) {
            for (Class<?> clazz : findClasses(hasClassPath ? unit.getClassPath() : "", unit.getObjClass(),
                    unit.getPath(), unit.getJarPattern())) {
                final Object object;

                try {
                    object = clazz.getConstructor().newInstance();
                } catch (Throwable ex) {
                    Logger.log(2, this, "Cannot create " + clazz.getName(), ex);
                    continue;
                }

                final String license = object instanceof ExtensionModule ?
                        ((ExtensionModule) object).getLicensePropertyName() : null;

                if (Utils.isNothing(license) || LicenseManager.instance().hasLicense(license)) {
                    unit.add(clazz.getName(), object);

                    if (object instanceof ExtensionModule)
                        addExtension((ExtensionModule) object);
                } else
                    unit.addWithoutLicense(clazz.getName(), object);
            }
        }

        unit.finishLoad(this);
    }

    /**
     * Concrete public classes with a public no-argument constructor, assignable to type, under
     * the package prefix; sorted by name. The folder path (itself and its jars) and the jars
     * matching jarPattern are added to the application class path first.
     */
    private static List<Class<?>> findClasses(final String classPath, final Class<?> type, final String path,
                                              final String jarPattern) {
        final int urls = ((URLClassLoader) ClassUtils.getClassLoader()).getURLs().length;

        if (!Utils.isNothing(path) && new File(path).isDirectory()) {
            ClassUtils.addToClassPath(new File(path));
            ClassUtils.addFolderToClassPath(path, "*.jar");
        }

        if (!Utils.isNothing(jarPattern)) {
            final File pattern = new File(jarPattern);

            ClassUtils.addFolderToClassPath(pattern.getParent(), pattern.getName());
        }

        // lets the factory see the mappings of the jars just added
        if (((URLClassLoader) ClassUtils.getClassLoader()).getURLs().length != urls)
            ObjectFactory.instance().setClassLoader(ClassUtils.getClassLoader());

        final List<Class<?>> ret = new ArrayList<Class<?>>();

        try {
            for (Class<?> clazz : ClassUtils.getClassesInPackage(classPath, type)) {
                try {
                    clazz.getConstructor();

                    ret.add(clazz);
                } catch (NoSuchMethodException ex) {
                    // no public no-argument constructor: not an extension
                }
            }
        } catch (IOException ex) {
            Logger.log(2, UnitLoader.class, "Cannot list the classes of " + classPath, ex);
        }

        ret.sort(Comparator.comparing(Class::getName));

        return ret;
    }
}
