package com.solnolix.ide.plugin.sqldeveloper.view;

/**
 * Brings up grid defaults window.
 * <p/>
 */
public interface GridDefaults {

    /**
     * Disposes the window.
     */
    void dispose();
}
