/*
 * Collects ChartExecutor instances found under a fixed package as singletons, keeping them in a
 * map keyed by the loader's key plus a list of class-name and display-name pairs for selection.
 * addWithoutLicense stores nothing, and free empties both collections.
 */
package com.solnolix.ide.plugin.chart.model;

import com.solnolix.ext.loader.Unit;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.util.KeyValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ChartUnit is unit that loads instances of ChartExecutor.class from a jar file.
 */
public class ChartUnit extends Unit<ChartExecutor<?>> {
    private static final String CLASS_PATH = "com.solnolix.ide.plugin.chart.model.impl";

    /**
     * Insertion order is kept, so getList returns executors in load order.
     */
    private Map<String, ChartExecutor<?>> _objects = new LinkedHashMap<String, ChartExecutor<?>>();
    /**
     * Each pair holds the executor's class name, the kind of value showChart later passes to
     * ObjectFactory, and its display name.
     */
    private List<KeyValue> _select = new ArrayList<KeyValue>();

    /**
     * Constructor.
     */
    public ChartUnit() {
        super();

        setObjClass(ChartExecutor.class);
        setClassPath(CLASS_PATH);
        setSingleton(true);
    }

    @Override
    public void add(final String key, final Object object) {
        // A repeated key replaces the map entry yet still appends another selection pair.
        _objects.put(key, (ChartExecutor<?>) object);
        _select.add(new KeyValue(object.getClass().getName(),
                ((ChartExecutor<?>) object).getName()));
    }

    @Override
    public void addWithoutLicense(final String key, final Object object) {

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
    public void finishLoad(final UnitLoader handler) {
        //don't do anything
    }

    @Override
    public void free() {
        _objects.clear();
        _select.clear();
    }

    @Override
    public List<ChartExecutor<?>> getList() {
        // Returns a copy, while getObjects and getSelect hand out the live collections.
        return new ArrayList<ChartExecutor<?>>(_objects.values());
    }

    public Map<String, ChartExecutor<?>> getObjects(){
        return _objects;
    }

    @Override
    public List<KeyValue> getSelect() {
        return _select;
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
