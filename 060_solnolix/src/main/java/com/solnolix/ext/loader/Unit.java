package com.solnolix.ext.loader;

import com.solnolix.ext.ExtensionModule;
import com.solnolix.util.KeyValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A group of extensions of one type. A UnitLoader scans the unit's class path (a package prefix)
 * for concrete classes of the unit's object class, creates one object of each and hands it to
 * add (or to addWithoutLicense when its license is missing), then calls finishLoad.
 *
 * @param <T> type of the objects the unit holds
 */
public abstract class Unit<T> {
    private Class<?> _objClass;
    private String _classPath;
    private boolean _singleton;

    // Where the loader looks besides the application class path; set by UnitLoader.register.
    private String _path;
    private String _jarPattern;
    private boolean _loaded;

    /**
     * Receives a licensed object found for this unit.
     *
     * @param name   class name of the object
     * @param object the object
     */
    public abstract void add(String name, Object object);

    /**
     * Receives an object whose license is missing.
     *
     * @param name   class name of the object
     * @param object the object
     */
    public abstract void addWithoutLicense(String name, Object object);

    /**
     * @return true to scan the whole class path when the unit has no class path of its own.
     */
    public abstract boolean allowLoadAll();

    /**
     * @return true if a later load call may load the unit again.
     */
    public abstract boolean canBeLoadedAgain();

    /**
     * Called after every found object was handed over.
     */
    public abstract void finishLoad(UnitLoader loader);

    /**
     * Releases what the unit holds.
     */
    public abstract void free();

    /**
     * @return objects held, may be null.
     */
    public abstract List<T> getList();

    /**
     * @return true if the objects are extension modules with settings of their own.
     */
    public abstract boolean loadsConfigurableExtensions();

    /**
     * Called before the scan.
     *
     * @return false to skip the scan and finishLoad (the unit loaded itself).
     */
    public abstract boolean startLoad();

    /**
     * @return package prefix scanned for the unit's objects.
     */
    public String getClassPath() {
        return _classPath;
    }

    /**
     * @return type of the objects looked for.
     */
    public Class<?> getObjClass() {
        return _objClass;
    }

    /**
     * @return objects of getList by class name.
     */
    public Map<String, T> getObjects() {
        final Map<String, T> ret = new LinkedHashMap<String, T>();
        final List<T> list = getList();

        if (list != null) {
            for (T object : list)
                ret.put(object.getClass().getName(), object);
        }

        return ret;
    }

    /**
     * @return class name / display name pairs of getList, or null without a list.
     */
    public List<KeyValue> getSelect() {
        final List<T> list = getList();

        if (list == null)
            return null;

        final List<KeyValue> ret = new ArrayList<KeyValue>();

        for (T object : list) {
            ret.add(new KeyValue(object.getClass().getName(), object instanceof ExtensionModule ?
                    ((ExtensionModule) object).getDisplayName() : object.getClass().getSimpleName()));
        }

        return ret;
    }

    /**
     * @return true if one object of the unit serves the shared loader and every local loader;
     * false if each loader that finds the unit makes its own.
     */
    public boolean isSingleton() {
        return _singleton;
    }

    public void setClassPath(final String value) {
        _classPath = value;
    }

    public void setObjClass(final Class<?> value) {
        _objClass = value;
    }

    public void setSingleton(final boolean value) {
        _singleton = value;
    }

    String getJarPattern() {
        return _jarPattern;
    }

    String getPath() {
        return _path;
    }

    boolean isLoaded() {
        return _loaded;
    }

    void setLoaded(final boolean value) {
        _loaded = value;
    }

    void setLocation(final String path, final String jarPattern) {
        _path = path;
        _jarPattern = jarPattern;
    }
}
