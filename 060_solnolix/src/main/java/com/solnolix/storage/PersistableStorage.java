package com.solnolix.storage;

import java.util.List;
import java.util.Map;

/**
 * Storage whose entries can be read from and written to a persistent store.
 */
public interface PersistableStorage {
    /**
     * Reads all stored entries.
     */
    void load() throws Exception;

    /**
     * Reads the stored entries with the given keys.
     */
    void load(List<String> keys) throws Exception;

    /**
     * Writes all entries that are not session entries.
     */
    void store() throws Exception;

    /**
     * Sets and writes the given entries.
     */
    void store(Map<String, StorageProvider.StorageObject> values) throws Exception;
}
