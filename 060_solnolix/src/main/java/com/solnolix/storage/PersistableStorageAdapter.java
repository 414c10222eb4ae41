package com.solnolix.storage;

import com.solnolix.service.ServiceFactory;
import com.solnolix.storage.service.StorageService;

import java.util.List;
import java.util.Map;

/**
 * Moves entries between a StorageProvider and the StorageService mapped in ServiceFactory.
 */
public class PersistableStorageAdapter {
    /**
     * Reads the stored entries into the provider, which must be a PersistableStorage.
     */
    public void init(final StorageProvider provider) throws Exception {
        ((PersistableStorage) provider).load();
    }

    /**
     * Reads all stored entries into the provider.
     */
    public void load(final StorageProvider provider) throws Exception {
        put(provider, getService().load());
    }

    /**
     * Reads the stored entries with the given keys into the provider.
     */
    public void load(final StorageProvider provider, final List<String> keys) throws Exception {
        put(provider, getService().load(keys));
    }

    /**
     * Writes all entries of the provider (the service leaves session entries out).
     */
    public void store(final StorageProvider provider) throws Exception {
        getService().store(provider.getProperties());
    }

    /**
     * Sets the entries in the provider and writes them.
     */
    public void store(final StorageProvider provider, final Map<String, StorageProvider.StorageObject> values)
            throws Exception {
        put(provider, values);

        getService().store(values);
    }

    private StorageService getService() throws Exception {
        return ServiceFactory.getService(StorageService.class);
    }

    private void put(final StorageProvider provider, final Map<String, StorageProvider.StorageObject> values) {
        if (values == null)
            return;

        for (Map.Entry<String, StorageProvider.StorageObject> entry : values.entrySet())
            provider.setProperty(entry.getKey(), entry.getValue());
    }
}
