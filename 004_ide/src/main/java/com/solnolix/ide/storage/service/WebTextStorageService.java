/*
 * A settings store that keeps entries of type local out of the settings file. Both load methods
 * ignore file entries whose type is "local" in any letter case. store writes the non-local entries
 * to the file, then passes the entries flagged local to the YuiStorage registered with
 * StorageManager, if there is one.
 */
package com.solnolix.ide.storage.service;

import com.solnolix.config.SystemConfig;
import com.solnolix.storage.StorageManager;
import com.solnolix.storage.StorageProvider;
import com.solnolix.storage.StorageProvider.StorageObject;
import com.solnolix.storage.service.StorageService;
import com.solnolix.ui.wings.storage.YuiStorage;
import com.solnolix.util.concurrent.FileLocker;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

public class WebTextStorageService extends TextStorageService implements StorageService {

    @Override
    public Map<String, StorageProvider.StorageObject> load() throws Exception {
        Properties properties = loadProperties();

        Map<String, StorageProvider.StorageObject> props = new HashMap<String, StorageProvider
                .StorageObject>();

        for (Object key : properties.keySet()) {
            String realKey = getRealKey((String) key);
            String type = getType((String) key);

            // The comparison ignores case, so "LOCAL.x" and "local.x" are both skipped.
            if ("local".equalsIgnoreCase(type))
                continue;

            props.put(realKey, new StorageProvider.StorageObject(type, properties.get(key)));
        }

        return props;
    }

    @Override
    public Map<String, StorageProvider.StorageObject> load(final List<String> keys) throws Exception {
        Properties properties = loadProperties();

        Map<String, StorageProvider.StorageObject> props = new HashMap<String, StorageProvider
                .StorageObject>();

        for (Object key : properties.keySet()) {
            String realKey = getRealKey((String) key);
            String type = getType((String) key);

            // An entry is kept only if both tests pass: its key after the first dot was requested,
            // and its type is not local.
            if (keys.contains(realKey) && !"local".equalsIgnoreCase(type))
                props.put(realKey, new StorageProvider.StorageObject(type, properties.get(key)));
        }

        return props;
    }

    @Override
    public void store(Map<String, StorageProvider.StorageObject> properties) throws Exception {
        // Entries already in the file, including any stored under type local, are written back
        // unchanged unless a key given here replaces them.
        final Properties props = loadProperties();

        // The map of locals keeps each whole StorageObject as its value, and the map goes to
        // YuiStorage in one call after the file is written.
        Map<String, Object> locals = new HashMap<String, Object>();

        Set<String> keys = properties.keySet();

        for (String key : keys) {
            StorageObject storageObject = properties.get(key);

            // Null entries and session entries are both skipped, so they reach neither the file
            // nor YuiStorage.
            if (storageObject == null || storageObject.isSession())
                continue;

            if (storageObject.isLocal())
                locals.put(key, storageObject);
            else
                props.put(getCompoundKey(key, storageObject), storageObject.getValue());
        }

        FileOutputStream out = null;
        final String fileName = getIdeSettingsFileName();

        try {
            FileLocker<FileOutputStream> locker = new FileLocker<FileOutputStream>();

            out = locker.execute(new Callable<FileOutputStream>() {
                @Override
                public FileOutputStream call() throws Exception {
                    FileOutputStream out = new FileOutputStream(fileName);

                    try {
                        props.store(out, null);
                    } catch (Exception e) {
                        out.close();
                        throw e;
                    }

                    return out;
                }
            }, SystemConfig.instance().isClient() ? null : FileLocker.getDefaultLockFileName(fileName), 10, 500, true);

            // Looked up by class name on each store. If none is registered, the local entries are
            // dropped without error. This point is reached only after the file write returns, so a
            // failed write also leaves the local entries unsaved.
            YuiStorage yuiStorage = (YuiStorage) StorageManager.instance().getProperty(YuiStorage.class.getName());

            if (yuiStorage != null)
                yuiStorage.save(locals);
        } finally {
            // The file stream is closed in the finally block after the YuiStorage save.
            if (out != null)
                out.close();
        }
    }
}
