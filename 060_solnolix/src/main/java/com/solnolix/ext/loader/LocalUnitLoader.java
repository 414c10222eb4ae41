package com.solnolix.ext.loader;

import com.solnolix.util.filter.FilterContext;

/**
 * A loader of units kept per session (for example the driver patterns of the current user).
 */
public class LocalUnitLoader extends UnitLoader {
    public LocalUnitLoader() {
    }

    /**
     * Loads every registered unit.
     */
    public void load(final FilterContext filterContext) {
        load(getUnits(), filterContext);
    }
}
