/*
 * Collects the transformator extensions that the unit loader finds in the impl package, with one
 * shared instance each. Each add stores the module under its key and also records a pair of class
 * name and transformator name for selection lists. free empties both collections. getList returns
 * the loaded modules in the order they were added.
 */
package com.solnolix.ide.plugin.transformator.model;

import com.solnolix.ext.loader.Unit;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.util.KeyValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TransformatorUnit extends Unit<Transformator<?>> {
	private Map<String, Transformator<?>> _objects = new LinkedHashMap<String, Transformator<?>>();
	/**
	 * Pairs of implementation class name and getName(), in add order; a repeated key replaces the
	 * map entry but appends a second pair.
	 */
	private List<KeyValue> _select = new ArrayList<KeyValue>();
	private static final String CLASS_PATH = "com.solnolix.ide.plugin.transformator.model.impl";

	public TransformatorUnit() {
		// Tells the loader to accept only Transformator subclasses from CLASS_PATH and to create
		// each as a singleton.
		setObjClass(Transformator.class);
		setClassPath(CLASS_PATH);
		setSingleton(true);
	}

	@Override
	public void add(String key, Object obj) {
		// The cast throws ClassCastException before anything is recorded if obj is not a
		// Transformator.
		_objects.put(key, (Transformator<?>) obj);
		_select.add(new KeyValue(obj.getClass().getName(), ((Transformator<?>)obj).getName()));
	}

	@Override
	public void addWithoutLicense(String key, Object obj) {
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
	public void finishLoad(UnitLoader loader) {
	}

	@Override
	public void free() {
		_objects.clear();
		_select.clear();
	}

	@Override
	public List<Transformator<?>> getList() {
		// A new list on each call, so callers changing it do not alter _objects; getObjects, by
		// contrast, hands out the live map.
		return new ArrayList<Transformator<?>>(_objects.values());
	}

	public Map<String, Transformator<?>> getObjects() {
		return _objects;
	}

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
