/*
 * A local storage provider that routes every persistence call through one
 * IdePersistableStorageAdapter, passing itself as the target. Calling init makes the adapter cast
 * this provider to PersistableStorage and call load, which comes back to the adapter's load, so
 * initialisation and reading happen in one pass.
 */
package com.solnolix.ide.storage.impl.local;

import com.solnolix.ide.storage.IdePersistableStorageAdapter;
import com.solnolix.storage.PersistableStorage;
import com.solnolix.storage.StorageProvider;
import com.solnolix.storage.impl.local.LocalStorageProvider;

import java.util.List;
import java.util.Map;

public class IdeLocalStorageProvider extends LocalStorageProvider implements PersistableStorage {

    /**
     * One adapter per provider instance, created with the field, so init can be called right after
     * construction.
     */
    private IdePersistableStorageAdapter _adapter = new IdePersistableStorageAdapter();

    public IdeLocalStorageProvider() {}

    public void init() throws Exception {
        _adapter.init(this);
    }

    @Override
    public void load() throws Exception {
        _adapter.load(this);
    }

    public void load(List<String> groups) throws Exception {
        _adapter.load(this, groups);
    }

    public void store() throws Exception {
        _adapter.store(this);
    }

    public void store(Map<String, StorageProvider.StorageObject> keysToStore) throws Exception {
        _adapter.store(this, keysToStore);
    }

}
