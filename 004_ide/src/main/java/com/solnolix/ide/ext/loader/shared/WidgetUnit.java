/*
 * Keeps widget objects supplied by the unit loader, keyed by name in insertion order, together
 * with a list of (class name, display name) pairs for building selection lists. add fills both,
 * free clears both, and getList returns a copy of the widgets while getObjects and getSelect
 * return the live collections.
 */
package com.solnolix.ide.ext.loader.shared;

import com.solnolix.ext.loader.Unit;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.ide.widget.Widget;
import com.solnolix.util.KeyValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WidgetUnit extends Unit<Widget> {

    private static final String CLASS_PATH = "com.solnolix.ide.widget";

    private Map<String, Widget> _objects = new LinkedHashMap<String, Widget>();

    private List<KeyValue> _select = new ArrayList<KeyValue>();

    public WidgetUnit() {
        setObjClass(Widget.class);
        setClassPath(CLASS_PATH);
        setSingleton(true);
    }

    public void add(String name, Object object) {
        // Adding a name that is already present replaces the map entry, but a new pair is still
        // appended to the select list, so the two collections can differ in size.
        _objects.put(name, (Widget) object);

        _select.add(new KeyValue(object.getClass().getName(),
                ((Widget) object).getDisplayName()));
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
    }

    public void free() {
        _objects.clear();
        _select.clear();
    }

    @Override
    public List<Widget> getList() {
        // Returns a new list in insertion order, so changing it does not affect the stored
        // widgets.
        return new ArrayList<Widget>(_objects.values());
    }

    public Map<String, Widget> getObjects() {
        return _objects;
    }

    public List<KeyValue> getSelect() {
        return _select;
    }

    @Override
    public boolean loadsConfigurableExtensions() {
        return true;
    }

    public boolean startLoad() {
        return true;
    }

}
