package com.solnolix.etl.aliasreader;

import com.solnolix.ext.ExtensionModule;
import com.solnolix.ext.loader.Unit;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.util.KeyValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the alias readers found under com.solnolix.etl.aliasreader.
 */
public class AliasReaderUnit extends Unit<AliasReader> {
    private static final String CLASS_PATH = "com.solnolix.etl.aliasreader";

    private final Map<String, AliasReader> _objects = new LinkedHashMap<String, AliasReader>();
    private final List<KeyValue> _select = new ArrayList<KeyValue>();
    private final List<KeyValue> _selectAll = new ArrayList<KeyValue>();

    /**
     * Constructor.
     */
    public AliasReaderUnit() {
        super();

        setObjClass(AliasReader.class);
        setClassPath(CLASS_PATH);
    }

    @Override
    public void add(final String name, final Object object) {
        _objects.put(name, (AliasReader) object);
        _select.add(new KeyValue(name, getDisplayName(object)));
        _selectAll.add(new KeyValue(name, getDisplayName(object)));
    }

    @Override
    public void addWithoutLicense(final String name, final Object object) {
        _objects.put(name, (AliasReader) object);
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
    public List<AliasReader> getList() {
        return new ArrayList<AliasReader>(_objects.values());
    }

    @Override
    public Map<String, AliasReader> getObjects() {
        return _objects;
    }

    /**
     * @return class name / name pairs of the licensed readers.
     */
    @Override
    public List<KeyValue> getSelect() {
        return _select;
    }

    /**
     * @return class name / name pairs of every reader found.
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
