/*
 * Pairs each code editor setting key with a DEF_ constant of the matching type, giving ten keys
 * and ten defaults.
 */
package com.solnolix.ide.widget.codeeditor.config;

public interface CodeEditorConfig {

  /**
   * Every key starts with the codeeditor. prefix followed by a lower-case setting name.
   */
  public static final String SHOW_LINE_NUMBERS_PROP = "codeeditor.showlinenumbers";
  public static final String USE_ANTI_ALIASING_PROP = "codeeditor.useantialiasing";
  public static final String ENABLE_BOOKMARKS_PROP = "codeeditor.enablebookmarks";
  public static final String ENABLE_FOLDING_PROP = "codeeditor.enablefolding";
  public static final String UNDO_SIZE_PROP = "codeeditor.undosize";
  public static final String UNDO_DELAY_PROP = "codeeditor.undodelay";
  public static final String SCAN_INTERVAL_PROP = "codeeditor.scaninterval";
  public static final String CURSOR_INTERVAL_PROP = "codeeditor.cursorinterval";
  public static final String INDENT_UNIT_PROP = "codeeditor.indentunit";
  public static final String TAB_MODE_PROP = "codeeditor.tabmode";

  public static final boolean DEF_SHOW_LINE_NUMBERS = false;
  public static final boolean DEF_USE_ANTI_ALIASING = false;
  public static final boolean DEF_ENABLE_BOOKMARKS = true;
  public static final boolean DEF_ENABLE_FOLDING = true;
  public static final int DEF_UNDO_SIZE = 50;
  /**
   * Undo delay and scan interval are separate constants that share the value 500, so changing one
   * leaves the other alone.
   */
  public static final int DEF_UNDO_DELAY = 500;
  public static final int DEF_SCAN_INTERVAL = 500;
  public static final int DEF_CURSOR_INTERVAL = 800;
  public static final int DEF_INDENT_UNIT = 2;
  /**
   * Tab mode is the only string setting, and its default is spaces.
   */
  public static final String DEF_TAB_MODE = "spaces";
}
