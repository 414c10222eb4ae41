/*
 * Holds the property names and defaults for the function shortcut and progress display;
 * isShowProgress reads the progress flag from StorageManager and gives false when it is unset.
 */
package com.solnolix.ide.plugin.function.config;

import com.solnolix.storage.StorageManager;

/**
 * Parameters configuration.
 */
public class FunctionConfig {
  public static final String FUNCTION_KEYSTROKE_PROP = "function.keystroke";
  public static final String SHOW_PROGRESS = "function.showprogress";
  public static final String DEF_FUNCTION_KEYSTROKE = "Alt F12";
  public static final boolean DEF_SHOW_PROGRESS = false;

  public static boolean isShowProgress() {
    return StorageManager.instance().getBooleanProperty(
        SHOW_PROGRESS,
        DEF_SHOW_PROGRESS);
  }


}
