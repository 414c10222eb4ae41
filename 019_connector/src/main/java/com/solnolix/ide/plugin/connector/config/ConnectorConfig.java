/*
 * Names the stored connector settings and their defaults: the key binding, F9, and whether
 * persisting shows progress. The progress flag is read through the storage manager and falls back
 * to false when nothing is stored.
 */
package com.solnolix.ide.plugin.connector.config;

import com.solnolix.storage.StorageManager;

/**
 * Persistent configuration.
 */
public class ConnectorConfig {
    public static final String CONNECTOR_KEYSTROKE_PROP = "connector.keystroke";
    public static final String SHOW_PROGRESS = "connector.showprogress";

    public static final String DEF_CONNECTOR_KEYSTROKE = "F9";
    public static final boolean DEF_SHOW_PROGRESS = false;

    /**
     * If true then show progress.
     *
     * @return true then show progress
     */
    public static boolean isShowProgress() {
        return StorageManager.instance().getBooleanProperty(SHOW_PROGRESS, DEF_SHOW_PROGRESS);
    }
}
