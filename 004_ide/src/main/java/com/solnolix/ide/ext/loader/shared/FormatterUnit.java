/*
 * Collects formatter objects from the shared unit loader and indexes them by every language key
 * each one reports, so callers can find a formatter for a language, with a dialect key taking
 * precedence. load asks the shared loader to register units for the formatter package from the
 * plugins path and from every jar in the libs directory, then loads whatever was registered. add
 * fills both the ordered list and the key map, getFormatter and hasFormatter read the map, and
 * free empties both.
 */
package com.solnolix.ide.ext.loader.shared;

import com.solnolix.codeformatter.Formatter;
import com.solnolix.config.SystemConfig;
import com.solnolix.ext.loader.SharedUnitLoader;
import com.solnolix.ext.loader.Unit;
import com.solnolix.ext.loader.UnitLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormatterUnit extends Unit<Formatter> {
    private static final String CLASS_PATH = "com.solnolix.codeformatter";

    /**
     * Maps each language or dialect key to the formatter that most recently claimed it.
     */
    private Map<String, Formatter> _byLangType = new HashMap<String, Formatter>();
    /**
     * Each added formatter appears here once, in the order it was first added.
     */
    private List<Formatter> _list = new ArrayList<Formatter>();

    public static void load() {
        final UnitLoader unitLoader = SharedUnitLoader.instance();

        String path = SystemConfig.instance().getPluginsPath();
        final String jarPath = SystemConfig.instance().getLibsPath() + "*.jar";

        // A null result means nothing was registered, so the load step below is skipped.
        Collection<Unit<?>> units = unitLoader.registerAll(
                path, jarPath, CLASS_PATH, null);

        if (units != null)
            unitLoader.load(units, null);
    }

    public FormatterUnit() {
        setObjClass(Formatter.class);
        setClassPath(CLASS_PATH);
        setSingleton(true);
    }

    /**
     * A repeated object is not listed twice, but its keys are still written again. When two
     * formatters report the same key, the later one replaces the earlier in the map: if both list
     * "js", lookups for "js" return the second. A formatter whose getLangs returns null is listed
     * but reachable by no key.
     */
    public void add(String name, Object object) {
        if (!_list.contains(object))
            _list.add((Formatter) object);

        String[] langs = ((Formatter) object).getLangs();
        if (langs != null) {
            for (String lang : langs) {
                _byLangType.put(lang, (Formatter) object);
            }
        }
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
        _list.clear();
        _byLangType.clear();
    }

    /**
     * The dialect key is tried first and lang is the fallback. For lang "sql" and dialect "plsql"
     * with only "sql" mapped, the "sql" formatter is returned. If neither key is mapped, the
     * result is null.
     */
    public Formatter getFormatter(String lang, String dialect) {
        Formatter formatter = null;

        if (dialect != null)
            formatter = _byLangType.get(dialect);

        if (formatter != null)
            return formatter;

        return _byLangType.get(lang);

    }

    @Override
    public List<Formatter> getList() {
        return _list;
    }

    /**
     * Checks the same keys in the same order as getFormatter, so it is true exactly when
     * getFormatter would return a formatter, since add never stores a null value.
     */
    public boolean hasFormatter(String lang, String dialect) {
        if (dialect != null) {
            return _byLangType.containsKey(dialect) || _byLangType.containsKey(lang);
        }

        return _byLangType.containsKey(lang);
    }

    @Override
    public boolean loadsConfigurableExtensions() {
        return true;
    }

    public boolean startLoad() {
        return true;
    }
}
