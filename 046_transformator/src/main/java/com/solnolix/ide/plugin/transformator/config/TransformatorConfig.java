/*
 * Holds the property keys and defaults for the transformator keystroke and the progress option;
 * isShowProgress reads the progress flag from StorageManager and gives false when it is unset.
 */
package com.solnolix.ide.plugin.transformator.config;

import com.solnolix.storage.StorageManager;

public class TransformatorConfig {

    public static final String TRANSFORMATOR_KEYSTROKE_PROP = "transformator.keystroke";
    public static final String SHOW_PROGRESS = "transformator.showprogress";

    public static final String DEF_TRANSFORMATOR_KEYSTROKE = "Shift F8";
    public static final boolean DEF_SHOW_PROGRESS = false;

    public static boolean isShowProgress() {
        return StorageManager.instance().getBooleanProperty(
                SHOW_PROGRESS, DEF_SHOW_PROGRESS);
    }
}
