package com.solnolix.ui.wings.storage;

import com.solnolix.storage.StorageProvider;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings of scope "local" of a web session, kept for the browser side of the session instead of
 * the server's settings file.
 */
public class YuiStorage implements Serializable {
    private final Map<String, Object> _values = new ConcurrentHashMap<String, Object>();

    /**
     * @return the saved values by key, live map.
     */
    public Map<String, Object> getValues() {
        return _values;
    }

    /**
     * Saves the values (a StorageObject is saved as its value); a null value removes the key.
     */
    public void save(final Map<String, Object> values) {
        if (values == null)
            return;

        for (Map.Entry<String, Object> entry : values.entrySet()) {
            final Object value = entry.getValue() instanceof StorageProvider.StorageObject ?
                    ((StorageProvider.StorageObject) entry.getValue()).getValue() : entry.getValue();

            if (entry.getKey() == null)
                continue;

            if (value == null)
                _values.remove(entry.getKey());
            else
                _values.put(entry.getKey(), value);
        }
    }
}
