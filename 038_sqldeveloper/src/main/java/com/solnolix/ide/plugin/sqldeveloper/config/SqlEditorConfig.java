package com.solnolix.ide.plugin.sqldeveloper.config;

import com.solnolix.config.SystemConfig;
import com.solnolix.storage.StorageManager;
import com.solnolix.util.Utils;

/**
 * This class contains configuration parameters related to SQL editor app.
 * Those parameters are specified in IDE config XML file(s) and can be edited by
 * admin.
 * 
 *
 */
@SuppressWarnings("squid:MaximumInheritanceDepth")
public class SqlEditorConfig {
  /**
   * Carries a separator at both ends, so plain concatenation such as dir + HISTORY_FOLDER +
   * HISTORY_FILE_NAME gives "dir/history/sql_history.dat".
   */
  public static final String HISTORY_FOLDER = "/history/";

  public static final String HISTORY_FILE_NAME = "sql_history.dat";

  public static final int HISTORY_RETRY = 4;

  public static final int HISTORY_SLEEP_TIME = 500;

  /**
   * Keys under which values are read from StorageManager. Renaming a key means values stored under
   * the old key are no longer read. These keys are separate from the "dataviewer." keys, so the
   * two apps are configured independently.
   */
  public static final String ADD_KEYSTROKE_PROP = "sqleditor.addkeystroke";
  public static final String SERVER_ADD_KEYSTROKE_PROP =
      "sqleditor.serveraddkeystroke";
  public static final String SQL_HISTORY_SIZE_PROP =
      "sqleditor.sqlhistorysize";
  public static final String ROWS_PER_PAGE_PROP = "sqleditor.defaultpagerows";
  public static final String COLS_PER_ROW_PROP = "sqleditor.defaultcols";
  public static final String EXECUTE_KEYSTROKE_PROP =
      "sqleditor.executekeystroke";
  public static final String EXECUTE_SQL_KEYSTROKE_PROP =
      "sqleditor.sqlkeystroke";
  public static final String EXECUTE_SCRIPT_KEYSTROKE_PROP =
      "sqleditor.scriptkeystroke";
  public static final String EXECUTE_EXTERNAL_KEYSTROKE_PROP =
      "sqleditor.externalkeystroke";
  public static final String SHOW_PLAN_KEYSTROKE_PROP =
      "sqleditor.plankeystroke";
  public static final String GRID_DEFAULTS_KEYSTROKE_PROP =
      "sqleditor.griddefkeystroke";
  public static final String SHOW_PROGRESS_PROP = "sqleditor.isshowprogress";
  public static final String AUTO_COMMIT_PROP = "sqleditor.autocommit";
  public static final String CLOSE_ON_COMMIT_PROP = "sqleditor.closeoncommit";
  public static final String SHOW_DB_ICONS_PROP = "sqleditor.showdbicons";

  /**
   * Integer defaults. None of the getters in this class reads them.
   */
  public static final int DEF_SQL_HISTORY_SIZE = 100;
  public static final int DEF_ROWS_PER_PAGE = 10;
  public static final int DEF_COLS_PER_ROW = 5;

  /**
   * Used by SqlEditorAction.getKeyMapping. It has no Mac variant, so every OS gets Alt F9. It
   * differs from Data Viewer's Alt F10 so the two launch commands do not collide.
   */
  public static final String DEF_EXECUTE_KEYSTROKE = "Alt F9";
  /**
   * Mac defaults swap Ctrl for Meta. The function key stays the same.
   */
  public static final String DEF_EXECUTE_SQL_KEYSTROKE = "Ctrl F2";
  public static final String DEF_EXECUTE_SQL_KEYSTROKE_MAC = "Meta F2";
  public static final String DEF_EXECUTE_SCRIPT_KEYSTROKE = "Ctrl F3";
  public static final String DEF_EXECUTE_SCRIPT_KEYSTROKE_MAC = "Meta F3";
  /**
   * The external-execute and show-plan defaults have no Mac variants.
   */
  public static final String DEF_EXECUTE_EXTERNAL_KEYSTROKE = "Alt F2";
  public static final String DEF_SHOW_PLAN_KEYSTROKE = "Alt F3";
  /**
   * Same strings as DataViewerConfig's grid defaults, but read from GRID_DEFAULTS_KEYSTROKE_PROP
   * here, so each app can be rebound separately.
   */
  public static final String DEF_GRID_DEFAULTS_KEYSTROKE = "Ctrl F9";
  public static final String DEF_GRID_DEFAULTS_KEYSTROKE_MAC = "Meta F9";
  public static final boolean DEF_SHOW_PROGRESS = false;
  public static final boolean DEF_AUTO_COMMIT = false;
  /**
   * Only close-on-commit and DB icons default to true. Progress and auto-commit stay off unless
   * their properties are stored.
   */
  public static final boolean DEF_CLOSE_ON_COMMIT = true;
  public static final boolean DEF_SHOW_DB_ICONS = true;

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
   * Returns keystroke from SQL Editor add query event (opens connections tree
   * for selecting connection).
   * 
   * @return keystroke from SQL Editor add query event (opens connections tree
   * for selecting connection).
   */
  public static String getAddKeyStroke() {
    // A client reads ADD_KEYSTROKE_PROP with an OS-specific default. Otherwise
    // SERVER_ADD_KEYSTROKE_PROP with Shift F4 is used, regardless of OS.
    if (SystemConfig.instance().isClient()) {
      return StorageManager.instance().getStringProperty(
          ADD_KEYSTROKE_PROP,
          Utils.isMac() ? SqlEditorConfig.DEF_ADD_KEYSTROKE_MAC
              : SqlEditorConfig.DEF_ADD_KEYSTROKE);
    } else {
      return StorageManager.instance().getStringProperty(
          SERVER_ADD_KEYSTROKE_PROP, DEF_SERVER_ADD_KEYSTROKE);
    }
  }

  /**
   * Returns execute from editor as sql with external keystroke.
   * 
   * @return execute from editor as sql with external keystroke.
   */
  public static String getExecuteExternalKeyStroke() {
    // The same default applies on every OS, including Mac.
    return StorageManager.instance().getStringProperty(
        EXECUTE_EXTERNAL_KEYSTROKE_PROP, DEF_EXECUTE_EXTERNAL_KEYSTROKE);
  }

  /**
   * Returns execute from editor as script keystroke.
   * 
   * @return execute from editor as script keystroke.
   */
  public static String getExecuteScriptKeyStroke() {
    // On Mac the default is Meta F3. Elsewhere it is Ctrl F3.
    return StorageManager.instance().getStringProperty(EXECUTE_SCRIPT_KEYSTROKE_PROP,
        Utils.isMac() ? DEF_EXECUTE_SCRIPT_KEYSTROKE_MAC
            : DEF_EXECUTE_SCRIPT_KEYSTROKE);
  }

  /**
   * Returns execute from editor as sql keystroke.
   * 
   * @return execute from editor as sql keystroke.
   */
  public static String getExecuteSqlKeyStroke() {
    // On Mac the default is Meta F2. Elsewhere it is Ctrl F2.
    return StorageManager.instance().getStringProperty(EXECUTE_SQL_KEYSTROKE_PROP,
        Utils.isMac() ? DEF_EXECUTE_SQL_KEYSTROKE_MAC
            : DEF_EXECUTE_SQL_KEYSTROKE);
  }

  /**
   * Returns grid defaults keystroke.
   * 
   * @return grid defaults keystroke.
   */
  public static String getGridDefaultsKeyStroke() {
    // On Mac the default is Meta F9. Elsewhere it is Ctrl F9.
    return StorageManager.instance().getStringProperty(GRID_DEFAULTS_KEYSTROKE_PROP,
        Utils.isMac() ? DEF_GRID_DEFAULTS_KEYSTROKE_MAC
            : DEF_GRID_DEFAULTS_KEYSTROKE);
  }

  /**
   * Returns show plan keystroke.
   * 
   * @return show plan keystroke.
   */
  public static String getShowPlanKeyStroke() {
    // The same default, Alt F3, applies on every OS.
    return StorageManager.instance().getStringProperty(SHOW_PLAN_KEYSTROKE_PROP,
        DEF_SHOW_PLAN_KEYSTROKE);
  }

  /**
   * Returns true if autocommit after execution of any query is supported and
   * false otherwise.
   * 
   * @return true if autocommit after execution of any query is supported and
   * false otherwise.
   */
  public static boolean isAutoCommit() {
    // Defaults to false when AUTO_COMMIT_PROP is not stored.
    return StorageManager.instance().getBooleanProperty(AUTO_COMMIT_PROP,
        DEF_AUTO_COMMIT);
  }

  /**
   * Returns true if query tab should be closed after commit or rollback and
   * false otherwise.
   * 
   * @return true if query tab should be closed after commit or rollback and
   * false otherwise.
   */
  public static boolean isCloseOnCommit() {
    // Defaults to true when CLOSE_ON_COMMIT_PROP is not stored.
    return StorageManager.instance().getBooleanProperty(CLOSE_ON_COMMIT_PROP,
        DEF_CLOSE_ON_COMMIT);
  }

  /**
   * Returns true if db icons should be showed inside query tabs and false
   * otherwise.
   * 
   * @return true if db icons should be showed inside query tabs and false
   * otherwise.
   */
  public static boolean isShowDbIcons() {
    // Defaults to true when SHOW_DB_ICONS_PROP is not stored.
    return StorageManager.instance().getBooleanProperty(SHOW_DB_ICONS_PROP,
        DEF_SHOW_DB_ICONS);
  }

  /**
   * Returns true if progress indicator should be showed during execution of any
   * query and false otherwise.
   * 
   * @return true if progress indicator should be showed during execution of any
   * query and false otherwise.
   */
  public static boolean isShowProgressProgress() {
    // Reads SHOW_PROGRESS_PROP and defaults to false when it is not stored.
    return StorageManager.instance().getBooleanProperty(SHOW_PROGRESS_PROP,
        DEF_SHOW_PROGRESS);
  }
}
