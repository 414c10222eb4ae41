package com.solnolix.storage.service;

import com.solnolix.service.Service;
import com.solnolix.storage.StorageProvider;

import java.util.List;
import java.util.Map;

/**
 * Persistent store of settings, keyed by setting key; every value carries its scope.
 */
public interface StorageService extends Service {
    /**
     * @return all stored entries.
     */
    Map<String, StorageProvider.StorageObject> load() throws Exception;

    /**
     * @return the stored entries with the given keys.
     */
    Map<String, StorageProvider.StorageObject> load(List<String> keys) throws Exception;

    /**
     * Writes the entries; session entries are not written.
     */
    void store(Map<String, StorageProvider.StorageObject> properties) throws Exception;
}
