package com.solnolix.storage;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds settings and session objects by key, each wrapped in a StorageObject that tells its
 * scope: "session" (never stored), "local" or "global". Subclasses decide where entries are
 * stored.
 */
public abstract class StorageProvider implements Serializable {
    /**
     * A value with its scope. The scope is the key used when it is stored.
     */
    public static class StorageObject implements Serializable {
        public static final String SESSION = "session";
        public static final String LOCAL = "local";
        public static final String GLOBAL = "global";

        private final String _key;
        private final Object _value;

        /**
         * @param key   scope: "session", "local" or "global"
         * @param value the value
         */
        public StorageObject(final String key, final Object value) {
            _key = key;
            _value = value;
        }

        /**
         * @return the scope.
         */
        public String getKey() {
            return _key;
        }

        public Object getValue() {
            return _value;
        }

        public boolean isGlobal() {
            return GLOBAL.equalsIgnoreCase(_key);
        }

        public boolean isLocal() {
            return LOCAL.equalsIgnoreCase(_key);
        }

        public boolean isSession() {
            return SESSION.equalsIgnoreCase(_key);
        }

        @Override
        public String toString() {
            return _key + ":" + _value;
        }
    }

    private final Map<String, StorageObject> _properties = new ConcurrentHashMap<String, StorageObject>();

    /**
     * Prepares the provider; nothing to do here.
     */
    public void init() throws Exception {
    }

    /**
     * @return all entries, live map.
     */
    public Map<String, StorageObject> getProperties() {
        return _properties;
    }

    /**
     * @return the entry, or null.
     */
    public StorageObject getProperty(final String key) {
        return key != null ? _properties.get(key) : null;
    }

    public void removeProperty(final String key) {
        if (key != null)
            _properties.remove(key);
    }

    /**
     * Sets the entries; this provider keeps them in memory only.
     */
    public void store(final Map<String, StorageObject> values) throws Exception {
        if (values == null)
            return;

        for (Map.Entry<String, StorageObject> entry : values.entrySet())
            setProperty(entry.getKey(), entry.getValue());
    }

    /**
     * Sets the entry; a null object removes it.
     */
    public void setProperty(final String key, final StorageObject object) {
        if (key == null)
            return;

        if (object == null)
            _properties.remove(key);
        else
            _properties.put(key, object);
    }
}
