package com.solnolix.storage;

import com.solnolix.storage.impl.local.LocalStorageProvider;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

import java.util.Map;

/**
 * Settings and session objects of the application, held by the StorageProvider mapped in
 * ObjectFactory (LocalStorageProvider by default). As an ObjectStorage it gives the settings to
 * components that read their properties from one (such as the code formatters).
 */
public final class StorageManager implements ObjectStorage {
    private static volatile StorageManager _instance;

    private final StorageProvider _provider;

    /**
     * @return the single instance.
     */
    public static StorageManager instance() {
        if (_instance == null) {
            synchronized (StorageManager.class) {
                if (_instance == null)
                    _instance = new StorageManager();
            }
        }

        return _instance;
    }

    private StorageManager() {
        final StorageProvider provider = ObjectFactory.instance().get(StorageProvider.class.getName(),
                LocalStorageProvider.class.getName(), StorageProvider.class, false);

        _provider = provider != null ? provider : new LocalStorageProvider();
    }

    /**
     * @return the value as a boolean ("true" ignoring case), or defaultValue when it is not set
     * or not a boolean.
     */
    public boolean getBooleanProperty(final String key, final boolean defaultValue) {
        final Object value = getProperty(key);

        if (value instanceof Boolean)
            return (Boolean) value;

        final String text = value != null ? value.toString().trim() : "";

        if ("true".equalsIgnoreCase(text))
            return true;

        if ("false".equalsIgnoreCase(text))
            return false;

        return defaultValue;
    }

    /**
     * @return the value as an int, or defaultValue when it is not set or not a number.
     */
    public int getIntProperty(final String key, final int defaultValue) {
        final Object value = getProperty(key);

        if (value instanceof Number)
            return ((Number) value).intValue();

        // a number field of the settings stores its value as a decimal, such as "7.0"
        return value != null ? Utils.str2Int(value.toString().trim(), defaultValue) : defaultValue;
    }

    /**
     * @return the value, or null.
     */
    public Object getProperty(final String key) {
        final StorageProvider.StorageObject object = _provider.getProperty(key);

        return object != null ? object.getValue() : null;
    }

    /**
     * @return the value as text, or defaultValue when it is not set.
     */
    public String getStringProperty(final String key, final String defaultValue) {
        final Object value = getProperty(key);

        return value != null ? value.toString() : defaultValue;
    }

    /**
     * Same as getStringProperty(key, null).
     */
    @Override
    public String getString(final String key) {
        return getStringProperty(key, null);
    }

    /**
     * Same as getProperty(key).
     */
    @Override
    public Object getValue(final String key) {
        return getProperty(key);
    }

    /**
     * Initializes the provider (it reads the stored settings). May be called again to read them
     * again; session entries are kept.
     */
    public synchronized void init() throws Exception {
        _provider.init();
    }

    public void removeProperty(final String key) {
        _provider.removeProperty(key);
    }

    /**
     * Sets the entry; a null object removes it.
     */
    public void setProperty(final String key, final StorageProvider.StorageObject object) {
        _provider.setProperty(key, object);
    }

    /**
     * Sets the value, keeping the scope of the entry it replaces ("session" for a new key); the
     * value is not written.
     */
    @Override
    public void setValue(final String key, final Object value) {
        final StorageProvider.StorageObject old = _provider.getProperty(key);

        _provider.setProperty(key, new StorageProvider.StorageObject(old != null ? old.getKey() :
                StorageProvider.StorageObject.SESSION, value));
    }

    /**
     * Sets the entries and writes the ones that are not session entries.
     */
    public void store(final Map<String, StorageProvider.StorageObject> values) throws Exception {
        _provider.store(values);
    }
}
