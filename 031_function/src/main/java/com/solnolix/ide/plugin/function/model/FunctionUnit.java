/*
 * Collects FunctionExecutor extensions from the impl package as singletons. Each added executor is
 * stored by name and also listed as a class-name-to-display-name pair, and finishLoad sorts that
 * list by executor rank.
 */
package com.solnolix.ide.plugin.function.model;

import com.solnolix.ext.loader.Unit;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.util.KeyValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads all functions for a data set.
 */
public class FunctionUnit extends Unit<FunctionExecutor<?>> {
  private static final String CLASS_PATH = "com.solnolix.ide.plugin.function.model.impl";

  private Map<String, FunctionExecutor<?>> _objects = new LinkedHashMap<String, FunctionExecutor<?>>();
  private List<KeyValue> _select = new ArrayList<KeyValue>();

  public FunctionUnit() {
    setObjClass(FunctionExecutor.class);
    setClassPath(CLASS_PATH);
    setSingleton(true);
  }

  public void add(String name, Object object) {
    _objects.put(name, (FunctionExecutor<?>) object);
    // The select key is the executor's class name, while _objects is keyed by the name the loader
    // passes in.
    _select.add(new KeyValue(object.getClass().getName(), ((FunctionExecutor<?>) object).getName()));
  }

  public void addWithoutLicense(String name, Object object) {
  }

  public boolean allowLoadAll() {
    return false;
  }

  public boolean canBeLoadedAgain() {
    return false;
  }

  public void finishLoad(UnitLoader loader) {
    // Null entries sort first. Other entries compare by the rank of the executor found in _objects
    // under their key, so ranks 3 and 1 give a positive difference and put rank 1 first.
    Collections.sort(_select, new Comparator<KeyValue>() {
      public int compare(KeyValue r1, KeyValue r2) {
        if (r1 == null && r2 == null)
          return 0;

        if (r1 != null && r2 == null)
          return 1;

        if (r1 == null && r2 != null)
          return -1;

        FunctionExecutor<?> f1 = _objects.get(r1.getKey());
        FunctionExecutor<?> f2 = _objects.get(r2.getKey());

        return f1.getRank() - f2.getRank();
      }
    });
  }

  public void free() {
    _objects.clear();
    _select.clear();
  }

  public List<FunctionExecutor<?>> getList() {
    // Returns a new list in insertion order, whereas getObjects and getSelect return the live
    // collections.
    return new ArrayList<FunctionExecutor<?>>(_objects.values());
  }

  public Map<String, FunctionExecutor<?>> getObjects() {
    return _objects;
  }

  public List<KeyValue> getSelect() {
    return _select;
  }

  public boolean loadsConfigurableExtensions() {
    return false;
  }

  public boolean startLoad() {
    return true;
  }
}
