package com.solnolix.ide.plugin.sqldeveloper.config;

import com.solnolix.config.SystemConfig;
import com.solnolix.storage.StorageManager;
import com.solnolix.util.Utils;

/**
 * This class contains configuration parameters related to data viewer app.
 * Those parameters are specified in IDE config XML file(s) and can be edited by
 * admin.
 * 
 *
 */
public class DataViewerConfig {
  /**
   * Keys under which values are read from StorageManager. Renaming a key means values stored under
   * the old key are no longer read.
   */
  public static final String ADD_KEYSTROKE_PROP = "dataviewer.addkeystroke";
  public static final String SERVER_ADD_KEYSTROKE_PROP =
      "dataviewer.serveraddkeystroke";
  public static final String EXECUTE_KEYSTROKE_PROP =
      "dataviewer.executekeystroke";
  public static final String REFRESH_KEYSTROKE_PROP =
      "dataviewer.refreshkeystroke";
  public static final String GRID_DEFAULTS_KEYSTROKE_PROP =
      "dataviewer.griddefkeystroke";
  public static final String SHOW_PROGRESS_PROP = "dataviewer.isshowprogress";
  public static final String PREVIEW_PROP = "dataviewer.preview";

  /**
   * Used by DataViewerAction.getKeyMapping. Unlike the refresh and grid defaults, it has no Mac
   * variant, so every OS gets Alt F10.
   */
  public static final String DEF_EXECUTE_KEYSTROKE = "Alt F10";
  /**
   * Same strings as SqlEditorConfig's execute-SQL defaults, but read from a different property.
   */
  public static final String DEF_REFRESH_KEYSTROKE = "Ctrl F2";
  public static final String DEF_REFRESH_KEYSTROKE_MAC = "Meta F2";

  public static final String DEF_GRID_DEFAULTS_KEYSTROKE = "Ctrl F9";
  public static final String DEF_GRID_DEFAULTS_KEYSTROKE_MAC = "Meta F9";
  /**
   * Each boolean default applies only while its property is absent from storage.
   */
  public static final boolean DEF_SHOW_PROGRESS = false;
  public static final boolean DEF_PREVIEW = true;

  /**
   * Default keystroke. In case if property with ADD_KEYSTROKE_PROP is not
   * defined use this one.
   */
  public static final String DEF_ADD_KEYSTROKE = "Ctrl N";

  /**
   * Default keystroke. In case if property with ADD_KEYSTROKE_PROP is not
   * defined use this one.
   */
  public static final String DEF_ADD_KEYSTROKE_MAC = "Meta N";

  /**
   * Default keystroke which can work on server. In case if property with
   * SERVER_ADD_KEYSTROKE_PROP is not defined use this one.
   */
  public static final String DEF_SERVER_ADD_KEYSTROKE = "Shift F4";

  /**
   * Returns keystroke for the Data Viewer add event.
   * 
   * @return keystroke for the Data Viewer add event.
   */
  public static String getAddKeyStroke() {
    // A client reads ADD_KEYSTROKE_PROP with an OS-specific default. Otherwise a separate property
    // and default are used, so each side can be rebound without affecting the other.
    if (SystemConfig.instance().isClient()) {
      return StorageManager.instance().getStringProperty(
          ADD_KEYSTROKE_PROP,
          Utils.isMac() ? DataViewerConfig.DEF_ADD_KEYSTROKE_MAC
              : DataViewerConfig.DEF_ADD_KEYSTROKE);
    } else {
      return StorageManager.instance().getStringProperty(
          SERVER_ADD_KEYSTROKE_PROP, DEF_SERVER_ADD_KEYSTROKE);
    }
  }

  /**
   * Returns grid defaults keystroke.
   * 
   * @return grid defaults keystroke.
   */
  public static String getGridDefaultsKeyStroke() {
    // On Mac the Meta variant is the default. Elsewhere it is Ctrl F9.
    return StorageManager.instance().getStringProperty(GRID_DEFAULTS_KEYSTROKE_PROP,
        Utils.isMac() ? DEF_GRID_DEFAULTS_KEYSTROKE_MAC
            : DEF_GRID_DEFAULTS_KEYSTROKE);
  }

  /**
   * Returns refresh query keystroke.
   * 
   * @return refresh query keystroke.
   */
  public static String getRefreshKeyStroke() {
    // On Mac the Meta variant is the default. Elsewhere it is Ctrl F2.
    return StorageManager.instance().getStringProperty(REFRESH_KEYSTROKE_PROP,
        Utils.isMac() ? DEF_REFRESH_KEYSTROKE_MAC : DEF_REFRESH_KEYSTROKE);
  }

  /**
   * Returns true if preview is enabled and false otherwise.
   * 
   * @return true if preview is enabled and false otherwise.
   */
  public static boolean isPreview() {
    // Defaults to true when PREVIEW_PROP is not stored.
    return StorageManager.instance().getBooleanProperty(PREVIEW_PROP,
        DEF_PREVIEW);
  }

  /**
   * Returns true if progress indicator should be showed during execution of any
   * query and false otherwise.
   * 
   * @return true if progress indicator should be showed during execution of any
   * query and false otherwise.
   */
  public static boolean isShowProgress() {
    // Defaults to false when SHOW_PROGRESS_PROP is not stored.
    return StorageManager.instance().getBooleanProperty(SHOW_PROGRESS_PROP,
        DEF_SHOW_PROGRESS);
  }
}
