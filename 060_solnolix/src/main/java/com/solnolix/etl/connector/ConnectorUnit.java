package com.solnolix.etl.connector;

import com.solnolix.ext.ExtensionModule;
import com.solnolix.ext.loader.Unit;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.util.KeyValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the connectors found under com.solnolix.etl.connector and lists them by display name.
 */
public class ConnectorUnit extends Unit<DataSetConnector<?, ?>> {
    private static final String CLASS_PATH = "com.solnolix.etl.connector";

    private final Map<String, DataSetConnector<?, ?>> _objects = new LinkedHashMap<String, DataSetConnector<?, ?>>();
    private final List<KeyValue> _select = new ArrayList<KeyValue>();
    private final List<KeyValue> _selectAll = new ArrayList<KeyValue>();

    public ConnectorUnit() {
        setObjClass(DataSetConnector.class);
        setClassPath(CLASS_PATH);
    }

    @Override
    public void add(final String name, final Object object) {
        _objects.put(name, (DataSetConnector<?, ?>) object);
        _select.add(new KeyValue(name, getDisplayName(object)));
        _selectAll.add(new KeyValue(name, getDisplayName(object)));
    }

    @Override
    public void addWithoutLicense(final String name, final Object object) {
        _selectAll.add(new KeyValue(name, getDisplayName(object)));
    }

    private static String getDisplayName(final Object object) {
        return object instanceof ExtensionModule ? ((ExtensionModule) object).getDisplayName() :
                ((DataSetConnector<?, ?>) object).getDisplayName();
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
     * Sorts both lists by display name.
     */
    @Override
    public void finishLoad(final UnitLoader loader) {
        final Comparator<KeyValue> byName = (kv1, kv2) -> String.valueOf(kv1.getValue())
                .compareToIgnoreCase(String.valueOf(kv2.getValue()));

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
    public List<DataSetConnector<?, ?>> getList() {
        return new ArrayList<DataSetConnector<?, ?>>(_objects.values());
    }

    @Override
    public Map<String, DataSetConnector<?, ?>> getObjects() {
        return _objects;
    }

    /**
     * @return class name / display name pairs of the licensed connectors.
     */
    @Override
    public List<KeyValue> getSelect() {
        return _select;
    }

    /**
     * @return class name / display name pairs of every connector found.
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
