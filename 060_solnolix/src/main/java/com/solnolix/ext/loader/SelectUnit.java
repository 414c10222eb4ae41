package com.solnolix.ext.loader;

import com.solnolix.ext.ExtensionModule;
import com.solnolix.util.KeyValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A unit whose objects are offered for selection: it keeps every object found by class name and
 * lists class name / display name pairs, sorted by display name, of the licensed ones (getSelect)
 * and of all (getSelectAll).
 *
 * @param <T> type of the objects the unit holds
 */
public abstract class SelectUnit<T> extends Unit<T> {
    private final Map<String, T> _objects = new LinkedHashMap<String, T>();
    private final List<KeyValue> _select = new ArrayList<KeyValue>();
    private final List<KeyValue> _selectAll = new ArrayList<KeyValue>();

    /**
     * @param objClass  type of the objects
     * @param classPath package prefix scanned for them
     */
    protected SelectUnit(final Class<?> objClass, final String classPath) {
        setObjClass(objClass);
        setClassPath(classPath);
    }

    /**
     * @return the name the object is listed under.
     */
    protected String getDisplayName(final T object) {
        return object instanceof ExtensionModule ? ((ExtensionModule) object).getDisplayName() :
                object.getClass().getSimpleName();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void add(final String name, final Object object) {
        addWithoutLicense(name, object);
        _select.add(new KeyValue(name, getDisplayName((T) object)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void addWithoutLicense(final String name, final Object object) {
        _objects.put(name, (T) object);
        _selectAll.add(new KeyValue(name, getDisplayName((T) object)));
    }

    @Override
    public boolean allowLoadAll() {
        return false;
    }

    @Override
    public boolean canBeLoadedAgain() {
        return false;
    }

    @Override
    public void finishLoad(final UnitLoader loader) {
        final Comparator<KeyValue> byName = Comparator.comparing(kv -> String.valueOf(kv.getValue()),
                String.CASE_INSENSITIVE_ORDER);

        _select.sort(byName);
        _selectAll.sort(byName);
    }

    @Override
    public void free() {
        _objects.clear();
        _select.clear();
        _selectAll.clear();
    }

    @Override
    public List<T> getList() {
        return new ArrayList<T>(_objects.values());
    }

    /**
     * @return every object found (licensed or not) by class name.
     */
    @Override
    public Map<String, T> getObjects() {
        return _objects;
    }

    /**
     * @return class name / display name pairs of the licensed objects.
     */
    @Override
    public List<KeyValue> getSelect() {
        return _select;
    }

    /**
     * @return class name / display name pairs of every object found.
     */
    public List<KeyValue> getSelectAll() {
        return _selectAll;
    }

    @Override
    public boolean loadsConfigurableExtensions() {
        return false;
    }

    @Override
    public boolean startLoad() {
        return true;
    }
}
