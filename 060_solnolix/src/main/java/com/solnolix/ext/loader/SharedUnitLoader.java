package com.solnolix.ext.loader;

/**
 * The loader of the units shared by the whole application.
 */
public final class SharedUnitLoader extends UnitLoader {
    private static volatile SharedUnitLoader _instance;

    /**
     * @return the single instance.
     */
    public static SharedUnitLoader instance() {
        if (_instance == null) {
            synchronized (SharedUnitLoader.class) {
                if (_instance == null)
                    _instance = new SharedUnitLoader();
            }
        }

        return _instance;
    }

    private SharedUnitLoader() {
    }
}
