package com.solnolix.etl.driver;

import com.solnolix.ext.loader.Unit;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.util.KeyValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the drivers found under com.solnolix.etl.driver. Drivers hold settings of a connection,
 * so each user makes its own instance (the unit is not a singleton unit).
 */
public class DriverUnit extends Unit<Driver> {
    private static final String CLASS_PATH = "com.solnolix.etl.driver";

    private final Map<String, Driver> _objects = new LinkedHashMap<String, Driver>();
    private final List<KeyValue> _select = new ArrayList<KeyValue>();
    private final List<KeyValue> _selectAll = new ArrayList<KeyValue>();

    /**
     * Constructor.
     */
    public DriverUnit() {
        super();

        setObjClass(Driver.class);
        setClassPath(CLASS_PATH);
    }

    /**
     * Keeps a licensed driver; it is listed by getSelect and getSelectAll.
     */
    @Override
    public void add(final String name, final Object object) {
        _objects.put(name, (Driver) object);
        _select.add(new KeyValue(name, ((Driver) object).getName()));
        _selectAll.add(new KeyValue(name, ((Driver) object).getName()));
    }

    /**
     * Keeps a driver whose licence is missing; it is listed by getSelectAll only.
     */
    @Override
    public void addWithoutLicense(final String name, final Object object) {
        _objects.put(name, (Driver) object);
        _selectAll.add(new KeyValue(name, ((Driver) object).getName()));
    }

    @Override
    public boolean allowLoadAll() {
        return false;
    }

    @Override
    public boolean canBeLoadedAgain() {
        return false;
    }

    /**
     * Sorts the lists by display name.
     */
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
    public List<Driver> getList() {
        return new ArrayList<Driver>(_objects.values());
    }

    /**
     * @return every driver found (licensed or not) by class name.
     */
    @Override
    public Map<String, Driver> getObjects() {
        return _objects;
    }

    /**
     * @return class name / name pairs of the licensed drivers.
     */
    @Override
    public List<KeyValue> getSelect() {
        return _select;
    }

    /**
     * @return class name / name pairs of every driver found.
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
