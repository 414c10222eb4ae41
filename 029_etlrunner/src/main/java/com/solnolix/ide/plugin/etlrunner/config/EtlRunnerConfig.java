/*
 * Holds the plugin's property names and defaults, with static getters that read each setting
 * through StorageManager and fall back to the default when nothing is stored. The keystroke
 * getters choose a Meta variant on Mac through Utils.isMac. getAddKeyStroke also switches both the
 * property and its default depending on whether SystemConfig reports a client. getLogLevel turns
 * the stored level text into a number.
 */
package com.solnolix.ide.plugin.etlrunner.config;

import com.solnolix.config.SystemConfig;
import com.solnolix.storage.StorageManager;
import com.solnolix.util.Utils;

/**
 * Contains constants which are used by the plugin.
 *
 */
public class EtlRunnerConfig {
  public final static int RETRY = 4;
  public final static int SLEEP_TIME = 500;

  public static final String ADD_KEYSTROKE_PROP = "etlrunner.addkeystroke";
  public static final String SERVER_ADD_KEYSTROKE_PROP = "etlrunner.serveraddkeystroke";
  public static final String SHOW_PROMPT = "etlrunner.showprompt";
  public static final String SHOW_PROGRESS = "etlrunner.showprogress";
  public static final String LOG_LEVEL = "etlrunner.loglevel";
  public static final String LOG_LINES = "etlrunner.loglines";
  public static final String EXECUTE_APP_KEYSTROKE_PROP = "etlrunner.executeappkeystroke";
  public static final String EXECUTE_KEYSTROKE_PROP = "etlrunner.executekeystroke";
  public static final String REFRESH_KEYSTROKE_PROP = "etlrunner.refreshkeystroke";

  public static final boolean DEF_SHOW_PROMPT = true;
  public static final boolean DEF_SHOW_PROGRESS = false;
  public static final String DEF_LOG_LEVEL = "error";
  public static final int DEF_LOG_LINES = 100;
  public static final String DEF_EXECUTE_APP_KEYSTROKE = "Alt F8";
  public static final String DEF_EXECUTE_KEYSTROKE = "Ctrl F2";
  public static final String DEF_EXECUTE_KEYSTROKE_MAC = "Meta F2";
  public static final String DEF_REFRESH_KEYSTROKE = "Ctrl F9";
  public static final String DEF_REFRESH_KEYSTROKE_MAC = "Meta F9";
  public static final String DEF_ADD_KEYSTROKE = "Ctrl N";
  public static final String DEF_ADD_KEYSTROKE_MAC = "Meta N";
  public static final String DEF_SERVER_ADD_KEYSTROKE = "Shift F4";

  public static final String LOG_LEVEL_INFO = "info";
  public static final String LOG_LEVEL_ERROR = "error";

  public static String getAddKeyStroke() {
    // On a client this reads ADD_KEYSTROKE_PROP with "Ctrl N", or "Meta N" on Mac. Otherwise it
    // reads the server property with "Shift F4", which has no Mac variant.
    if (SystemConfig.instance().isClient())
      return StorageManager.instance().getStringProperty(ADD_KEYSTROKE_PROP,
          Utils.isMac() ? DEF_ADD_KEYSTROKE_MAC : DEF_ADD_KEYSTROKE);

    return StorageManager.instance().getStringProperty(SERVER_ADD_KEYSTROKE_PROP,
        DEF_SERVER_ADD_KEYSTROKE);
  }

  /**
   * Uses the same property and default that EtlRunnerAction passes to getKeyMapping, and has no
   * Mac variant.
   */
  public static String getExecuteAppKeyStroke() {
    return StorageManager.instance().getStringProperty(EXECUTE_APP_KEYSTROKE_PROP,
        DEF_EXECUTE_APP_KEYSTROKE);
  }

  public static String getExecuteKeyStroke() {
    return StorageManager.instance().getStringProperty(EXECUTE_KEYSTROKE_PROP,
        Utils.isMac() ? DEF_EXECUTE_KEYSTROKE_MAC : DEF_EXECUTE_KEYSTROKE);
  }

  /**
   * The App and the Command in EtlRunnerPlugin both report this same license name.
   */
  public static String getLicensePropertyName() {
    return "etlexportimport";
  }

  /**
   * "info" maps to 0, and "error" or any other text maps to 3. The match is case-sensitive, so
   * "INFO" or "debug" gives 3.
   */
  public static int getLogLevel() {
    String level = StorageManager.instance().getStringProperty(LOG_LEVEL,
        DEF_LOG_LEVEL);

    if (LOG_LEVEL_INFO.equals(level))
      return 0;

    if (LOG_LEVEL_ERROR.equals(level))
      return 3;

    return 3;
  }

  /**
   * Read as an int, with 100 lines used when the property is not stored.
   */
  public static int getLogLines() {
    return StorageManager.instance().getIntProperty(LOG_LINES, DEF_LOG_LINES);
  }

  public static String getRefreshKeyStroke() {
    return StorageManager.instance().getStringProperty(REFRESH_KEYSTROKE_PROP,
        Utils.isMac() ? DEF_REFRESH_KEYSTROKE_MAC : DEF_REFRESH_KEYSTROKE);
  }

  public static boolean isShowProgress() {
    return StorageManager.instance().getBooleanProperty(SHOW_PROGRESS,
        DEF_SHOW_PROGRESS);
  }

  public static boolean isShowPrompt() {
    return StorageManager.instance().getBooleanProperty(SHOW_PROMPT,
        DEF_SHOW_PROMPT);
  }

}
