/*
 * Stores IDE settings in a Java properties file, each entry under a compound key made of its type,
 * a dot and its key. load reads the whole file and splits each key back into type and key. store
 * reads the current file, overlays the given non-session entries and writes the whole file back.
 * Reads and writes both go through FileLocker. A lock file beside the settings file is used,
 * except in client mode, where no lock file name is passed. A missing settings file reads as
 * empty.
 */
package com.solnolix.ide.storage.service;

import com.solnolix.config.SystemConfig;
import com.solnolix.storage.StorageProvider;
import com.solnolix.storage.StorageProvider.StorageObject;
import com.solnolix.storage.service.StorageService;
import com.solnolix.util.Utils;
import com.solnolix.util.concurrent.FileLocker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

public class TextStorageService implements StorageService {
    /**
     * Example: a storage object whose getKey returns "user", with key "editor.font", gives
     * "user.editor.font". getType and getRealKey split this at the first dot.
     */
    protected String getCompoundKey(String key, StorageProvider.StorageObject storageObject) {
        return storageObject.getKey() + "." + key;
    }

    protected String getIdeSettingsFileName() {
        SystemConfig systemConfig = SystemConfig.instance();

        String settingsFolderName = systemConfig.getConfigFolderName();

        String ideSettingsFileName = systemConfig.getSystemProperty("ide.settings");

        // Folder and file name are joined with no separator added, so the folder name must already
        // end with one. Example: folder "conf/" and no ide.settings property give
        // "conf/ide_settings.properties".
        if (!Utils.isNothing(ideSettingsFileName))
            ideSettingsFileName = settingsFolderName + ideSettingsFileName;
        else
            ideSettingsFileName = settingsFolderName + "ide_settings.properties";

        return ideSettingsFileName;
    }

    /**
     * Splits at the first dot, so "user.editor.font" gives "editor.font". With no dot, indexOf
     * returns -1 and the whole key comes back.
     */
    protected String getRealKey(String key) {
        return key.substring(key.indexOf(".") + 1);
    }

    /**
     * Takes the text before the first dot, "user" for "user.editor.font". A key with no dot makes
     * substring(0, -1) throw StringIndexOutOfBoundsException.
     */
    protected String getType(String key) {
        return key.substring(0, key.indexOf("."));
    }

    /**
     * Returns every file entry, keyed by the part after the first dot. If two types carry the same
     * key, they collide in the map, and the one met last in the unordered key set wins.
     */
    public Map<String, StorageProvider.StorageObject> load() throws Exception {
        Properties properties = loadProperties();

        Map<String, StorageProvider.StorageObject> props = new HashMap<String, StorageProvider
                .StorageObject>();

        for (Object key : properties.keySet()) {
            String realKey = getRealKey((String) key);
            String type = getType((String) key);

            props.put(realKey, new StorageProvider.StorageObject(type, properties.get(key)));
        }

        return props;
    }

    /**
     * Works like load, but keeps only entries whose key after the first dot is in keys.
     * List.contains scans the list once for each file entry.
     */
    public Map<String, StorageProvider.StorageObject> load(final List<String> keys) throws Exception {
        Properties properties = loadProperties();

        Map<String, StorageProvider.StorageObject> props = new HashMap<String, StorageProvider
                .StorageObject>();

        for (Object key : properties.keySet()) {
            String realKey = getRealKey((String) key);
            String type = getType((String) key);

            if (!keys.contains(realKey))
                continue;

            props.put(realKey, new StorageProvider.StorageObject(type, properties.get(key)));
        }

        return props;
    }

    protected Properties loadProperties() throws Exception {
        Properties properties = new Properties();
        FileInputStream in = null;
        final String name = getIdeSettingsFileName();

        // A missing file is not an error: an empty set of properties comes back and no lock is
        // taken.
        if (!new File(name).exists())
            return properties;

        try {
            FileLocker<FileInputStream> locker = new FileLocker<FileInputStream>();

            in = locker.execute(new Callable<FileInputStream>() {
                @Override
                public FileInputStream call() throws Exception {
                    FileInputStream fileInputStream = new FileInputStream(getIdeSettingsFileName());

                    try {
                        // On a load failure the stream is closed here before rethrowing, because
                        // no stream reaches the finally block below.
                        properties.load(fileInputStream);
                    } catch (Exception e) {
                        fileInputStream.close();
                        throw e;
                    }

                    // The stream is returned still open, and the finally block of loadProperties
                    // closes it after FileLocker returns.
                    return fileInputStream;
                }
            }, SystemConfig.instance().isClient() ? null : FileLocker.getDefaultLockFileName(name), 10, 500, false);
        } finally {
            if (in != null)
                in.close();
        }

        return properties;
    }

    public void store(Map<String, StorageProvider.StorageObject> properties) throws Exception {
        // Starting from the file's current contents means entries absent from the given map keep
        // their stored values; only the keys passed in are replaced.
        final Properties props = loadProperties();

        Set<String> keys = properties.keySet();

        for (String key : keys) {
            StorageObject storageObject = properties.get(key);

            // Session entries are never written to the file.
            if (storageObject.isSession())
                continue;

            // Properties is a Hashtable, so a null value makes put throw NullPointerException. A
            // value that is not a String makes Properties.store throw ClassCastException while
            // writing.
            props.put(getCompoundKey(key, storageObject), storageObject.getValue());
        }

        FileOutputStream out = null;
        final String fileName = getIdeSettingsFileName();

        try {
            FileLocker<FileOutputStream> locker = new FileLocker<FileOutputStream>();

            out = locker.execute(new Callable<FileOutputStream>() {
                @Override
                public FileOutputStream call() throws Exception {
                    // Opening the stream truncates the file, so the file then holds exactly the
                    // merged property set.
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
        } finally {
            // Closes the stream that FileLocker returned; a failure inside the callable has
            // already closed its own stream.
            if (out != null)
                out.close();
        }
    }
}
