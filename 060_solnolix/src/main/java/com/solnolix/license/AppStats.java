/*
 * Records, for each license name, the date the app was first used, and keeps one encrypted copy in
 * the license folder and another under the user's home folder so that either copy can be rebuilt
 * from the other. The first call to instance() runs init(). init() calls initPair() for the app
 * name, then for each *.lic file in the license folder, then for each packaged *.lic resource
 * whose base name was not already seen. initPair() derives a key from the encrypted name and reads
 * both copies through getProperty() and readObject(). It restores a missing copy through
 * setProperty() and writeObject(), or writes today's date to both copies when both are absent.
 * getFirstUseDate() then answers from the in-memory map.
 */
package com.solnolix.license;

import com.solnolix.config.SystemConfig;
import com.solnolix.resource.Resource;
import com.solnolix.util.ClassUtils;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.encryption.SymmetricEncryptor;
import com.solnolix.util.log.Logger;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

/**
 * Keeps track of how long the app is used. This information is used to expire
 * the app.
 * <p/>
 * The first time the app is used, the current date is used as a used begin
 * date. The information about when the app was used the first time is saved in
 * two separate places:
 * <p/>
 * - In the license folder
 * - Under 'user.home' folder
 * <p/>
 * When the app is used for the first time, it writes the information in both
 * places. The next time the app is used, it reads both; if one of them is
 * missing, it is restored from the other.
 */
public final class AppStats {
    /**
     * Used both to name written files and in the delete pattern of clearStats, so the two must
     * stay in step.
     */
    private static final String LICENCE_VERIF_FILE_EXT = ".tlvf5";

    /**
     * readObject accepts a stored pair only when its key equals this value, and writeObject always
     * stores under it.
     */
    private static final String OBJECT_KEY = "objectkey";

    /**
     * Volatile so the unsynchronized first null check in instance() sees a fully published
     * reference.
     */
    private static volatile AppStats _instance;

    /**
     * Set true in init's finally block even when every read failed, and cleared again by
     * clearStats.
     */
    private boolean _initialized;

    /**
     * Maps a license name to its first-use date string in DEF_DATE_FORMAT; a concurrent map
     * because getFirstUseDate can be called from any thread.
     */
    private Map<String, String> _props;

    /**
     * Overwritten by each initPair call that reaches a decision, so after init it reflects the
     * last name processed; it is false only when both copies existed.
     */
    private boolean _firstStartEver = false;

    /**
     * Double-checked locking so that only one thread creates the instance and runs init.
     */
    public static AppStats instance() {
        if (_instance == null) {
            synchronized (AppStats.class) {
                if (_instance == null) {
                    _instance = new AppStats();
                    _instance.init();
                }
            }
        }

        return _instance;
    }

    private AppStats() {
        _props = new ConcurrentHashMap<String, String>();

        _initialized = false;
    }

    /**
     * Empties the map and, when delete is true, removes every verification file from both folders;
     * errors are logged, and the finally block still marks the object uninitialized so the next
     * getFirstUseDate reloads.
     */
    private void clearStats(Boolean delete) {
        _firstStartEver = true;

        String licHome = SystemConfig.instance().getLicenseFolderName();
        String userHome = getUserFolder();

        try {
            _props.clear();

            if (delete) {
                FileUtils.deleteFilesInFolder(licHome, "*" + LICENCE_VERIF_FILE_EXT);
                FileUtils.deleteFilesInFolder(userHome, "*" + LICENCE_VERIF_FILE_EXT);
            }
        } catch (Throwable ex) {
            Logger.log(3, null, Resource.ERROR_GENERAL.getValue(), ex);
        } finally {
            _initialized = false;
        }
    }

    /**
     * Returns the app-folder path for the app name's record, or null if key creation or encryption
     * throws.
     */
    private String getAppFileName() {
        String licHome = SystemConfig.instance().getLicenseFolderName();

        String name = SystemConfig.instance().getAppName();

        try {
            SecretKey key = SymmetricEncryptor.getSecretKey(SymmetricEncryptor.encrypt(name));

            return getFileName(key, "app", name, licHome);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The file name is "." plus str2Name of the encrypted prefix+name; the "app" and "user"
     * prefixes give the same license name two different file names.
     */
    private String getFileName(SecretKey key, String prefix, String name, String path) throws Exception {
        return FileUtils.getFilename("." +
                Utils.str2Name(SymmetricEncryptor.encrypt(key, prefix + name)),
                path,
                LICENCE_VERIF_FILE_EXT,
                true);
    }

    /**
     * Returns null for any name init stored nothing for, for example when a read failed and no
     * copy was usable.
     */
    public final String getFirstUseDate(String name) {
        if (!_initialized)
            init();

        return _props.get(name);
    }

    /**
     * Returns null only when the file is absent; decryption or parse errors propagate so initPair
     * can tell an error from a missing file.
     */
    private String getProperty(SecretKey key, String prefix, String name, String path) throws Exception {
        String fileName = getFileName(key, prefix, name, path);

        File file = new File(fileName);

        if (!file.exists())
            return null;

        return readObject(key, file);
    }

    private String getUserFileName() {
        String userHome = getUserFolder();

        String name = SystemConfig.instance().getAppName();

        try {
            SecretKey key = SymmetricEncryptor.getSecretKey(SymmetricEncryptor.encrypt(name));

            return getFileName(key, "user", name, userHome);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Builds user.home + "/" + appName + "/data"; both getUserFileName and clearStats use this
     * path.
     */
    private String getUserFolder() {
        return System.getProperty("user.home") + "/" +
                SystemConfig.instance().getAppName() + "/data";
    }

    private void init() {
        String appName = SystemConfig.instance().getAppName();

        String licHome = SystemConfig.instance().getLicenseFolderName();

        String userHome = getUserFolder();

        // May return null, which is checked before the loop below.
        File[] files = FileUtils.getFilesInFolder(SystemConfig.instance().getLicenseFolderName(), "*.lic");

        // Holds the base names of license-folder files so that packaged resources with the same
        // name are not processed twice.
        Set<String> visited = new HashSet<String>();

        try {
            // Each initPair call has its own catch, so one unreadable name does not stop the
            // others.
            try {
                initPair(appName, licHome, userHome);
            } catch (Throwable ex) {
                Logger.log(3, null, Resource.ERROR_READING_LICENSE.getValue(), ex);
            }

            if (files != null) {
                for (File file : files) {
                    String name = FilenameUtils.getBaseName(file.getAbsolutePath());

                    visited.add(name);

                    try {
                        initPair(name, licHome, userHome);
                    } catch (Throwable ex) {
                        Logger.log(3, null, Resource.ERROR_READING_LICENSE.getValue(), ex);
                    }
                }
            }

            try {
                List<String> filesInPackage = ClassUtils.getFilesInPackage("com/solnolix/license/*.lic", AppStats.class);
                if (filesInPackage != null) {
                    for (String name : filesInPackage) {
                        name = FilenameUtils.getBaseName(name);

                        if (visited.contains(name))
                            continue;

                        try {
                            initPair(name, licHome, userHome);
                        } catch (Throwable ex) {
                            Logger.log(3, null, Resource.ERROR_READING_LICENSE.getValue(), ex);
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.log(3, null, Resource.ERROR_READING_LICENSE.getValue(), ex);
            }

        } finally {
            // In finally so a failed scan does not make every getFirstUseDate call rescan.
            _initialized = true;
        }
    }

    /**
     * Reads both copies, treating a thrown read as an error rather than an absence, then takes
     * exactly one of five branches.
     */
    private void initPair(String name, String appHome, String userHome) throws Exception {
        SecretKey key = SymmetricEncryptor.getSecretKey(SymmetricEncryptor.encrypt(name));

        String appDate = null;
        String userDate = null;

        boolean appError = false;
        boolean userError = false;

        try {
            appDate = getProperty(key, "app", name, appHome);
        } catch (Exception ex) {
            appError = true;
        }

        try {
            userDate = getProperty(key, "user", name, userHome);
        } catch (Exception ex) {
            userError = true;
        }

        if (!Utils.isNothing(appDate) && !Utils.isNothing(userDate)) {
            // When both copies exist, the user copy's date wins even if the app copy differs.
            _props.put(name, userDate);

            _firstStartEver = false;

            return;
        }

        // The app copy is missing, so it is rewritten from the user copy's date.
        if (Utils.isNothing(appDate) && !Utils.isNothing(userDate)) {
            setProperty(key, "app", name, appHome, userDate);

            _props.put(name, userDate);

            _firstStartEver = true;

            return;
        }

        // The user copy is missing, so it is rewritten from the app copy's date.
        if (!Utils.isNothing(appDate) && Utils.isNothing(userDate)) {
            setProperty(key, "user", name, userHome, appDate);

            _props.put(name, appDate);

            _firstStartEver = true;

            return;
        }

        // Neither copy is usable but at least one read threw, so nothing is written and no map
        // entry is made; a file that fails to decrypt is not replaced with today's date.
        if (userError || appError) {
            _firstStartEver = true;

            return;
        }

        // Both copies are absent and readable, so this is treated as the first use, and today's
        // date is written to both copies.
        String value = Utils.date2Str(
                new Date(),
                Resource.DEF_DATE_FORMAT.getValue());

        setProperty(key, "app", name, appHome, value);

        setProperty(key, "user", name, userHome, value);

        _props.put(name, value);

        _firstStartEver = true;
    }

    public boolean isFirstStartEver() {
        return _firstStartEver;
    }

    /**
     * Returns null unless the decoded object is a TypedKeyValue keyed by OBJECT_KEY, and initPair
     * treats that null as a missing copy.
     */
    private String readObject(SecretKey key, File inputFile) throws Exception {
        Object ret = FileUtils.readObjectFromJson(inputFile.getAbsolutePath(), key);

        return ((ret instanceof TypedKeyValue) &&
                (OBJECT_KEY.equals(((TypedKeyValue) ret).getKey()))) ?
                (String) ((TypedKeyValue) ret).getValue() : null;
    }

    private void setProperty(SecretKey key, String prefix, String name, String path, final String value) throws Exception {
        String fileName = getFileName(key, prefix, name, path);

        String filePath = FilenameUtils.getFullPath(fileName);

        // Creates the parent folder first, since the user folder may not exist yet.
        if (!Utils.isNothing(filePath) && !FileUtils.fileExists(filePath))
            FileUtils.mkDir(filePath);

        writeObject(key, new File(fileName), value);

        FileUtils.hideFileOnWindows(fileName);
    }

    /**
     * Wraps the value under OBJECT_KEY so that readObject will accept it.
     */
    private void writeObject(SecretKey key, File outputFile, String object) throws Exception {
        FileUtils.writeObjectToJson(
                outputFile.getAbsolutePath(),
                new TypedKeyValue<String, String>(OBJECT_KEY, object),
                key);
    }
}
