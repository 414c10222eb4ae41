package com.solnolix.storage.impl.local;

import com.solnolix.service.ServiceFactory;
import com.solnolix.storage.StorageProvider;
import com.solnolix.storage.service.StorageService;

import java.util.Map;

/**
 * Provider kept in this process over the StorageService mapped in ServiceFactory: init reads the
 * stored entries, store sets and writes entries.
 */
public class LocalStorageProvider extends StorageProvider {
    public LocalStorageProvider() {
    }

    @Override
    public void init() throws Exception {
        load();
    }

    /**
     * Reads the stored entries; entries already held under the same keys are replaced.
     */
    public void load() throws Exception {
        final Map<String, StorageObject> values = ServiceFactory.getService(StorageService.class).load();

        if (values != null)
            getProperties().putAll(values);
    }

    /**
     * Sets the entries and writes them (the service leaves session entries out).
     */
    @Override
    public void store(final Map<String, StorageObject> values) throws Exception {
        super.store(values);

        if (values != null)
            ServiceFactory.getService(StorageService.class).store(values);
    }
}
