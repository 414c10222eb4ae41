package com.solnolix.etl.metadata;

import com.solnolix.ext.ExtensionModule;
import com.solnolix.ext.loader.Unit;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.util.KeyValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the metadata classes found under com.solnolix.etl.metadata.
 */
public class MetadataUnit extends Unit<Metadata> {
    private static final String CLASS_PATH = "com.solnolix.etl.metadata";

    private final Map<String, Metadata> _objects = new LinkedHashMap<String, Metadata>();
    private final List<KeyValue> _select = new ArrayList<KeyValue>();
    private final List<KeyValue> _selectAll = new ArrayList<KeyValue>();

    /**
     * Constructor.
     */
    public MetadataUnit() {
        super();

        setObjClass(Metadata.class);
        setClassPath(CLASS_PATH);
    }

    @Override
    public void add(final String name, final Object object) {
        _objects.put(name, (Metadata) object);
        _select.add(new KeyValue(name, getDisplayName(object)));
        _selectAll.add(new KeyValue(name, getDisplayName(object)));
    }

    @Override
    public void addWithoutLicense(final String name, final Object object) {
        _objects.put(name, (Metadata) object);
        _selectAll.add(new KeyValue(name, getDisplayName(object)));
    }

    private static String getDisplayName(final Object object) {
        return object instanceof ExtensionModule ? ((ExtensionModule) object).getDisplayName() :
                object.getClass().getSimpleName();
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
    }

    @Override
    public void free() {
        _objects.clear();
        _select.clear();
        _selectAll.clear();
    }

    @Override
    public List<Metadata> getList() {
        return new ArrayList<Metadata>(_objects.values());
    }

    @Override
    public Map<String, Metadata> getObjects() {
        return _objects;
    }

    /**
     * @return class name / name pairs of the licensed metadata classes.
     */
    @Override
    public List<KeyValue> getSelect() {
        return _select;
    }

    /**
     * @return class name / name pairs of every metadata class found.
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
