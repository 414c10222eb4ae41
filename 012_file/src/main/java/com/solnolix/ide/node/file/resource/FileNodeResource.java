/*
 * Holds the fixed text of the file node UI: tooltips, dialog titles, field labels, messages, error
 * texts and classpath locations of icons, each constant carrying a built-in default string.
 * Callers read the text through getValue, which asks SystemConfig using the constant itself as the
 * key, while toString exposes only the built-in default.
 */
package com.solnolix.ide.node.file.resource;

import com.solnolix.config.SystemConfig;

public enum FileNodeResource {

  REFRESH_FOLDER_TOOLTIP("Refresh Folder"),
  SAVE_FILE_TOOLTIP("Save File"),
  SORT_BY_TOOLTIP("Sort files in the folder"),
  SAVE_NODE_TOOLTIP("Save Node"),
  PREVIEW_FILE_TOOLTIP("Preview or Refresh File"),
  RENAME_FOLDER_TOOLTIP("Rename Folder"),
  RENAME_FILE_TOOLTIP("Rename File"),
  COPY_FILE_TO_TOOLTIP("Copy To Folder"),
  MOVE_FILE_TO_TOOLTIP("Move To Folder"),
  ADD_FOLDER_TITLE("Add Folder"),
  ADD_FILE_TITLE("Add File to the Folder"),
  SORT_BY_NAME_TITLE("Sort files by Name"),
  SORT_BY_TYPE_TITLE("Sort files by Type"),
  SORT_BY_SIZE_TITLE("Sort files by Size"),
  SORT_BY_DATE_TITLE("Sort files by Date"),
  RENAME_TO_TITLE("Rename To:"),
  SELECT_FILE_TITLE("Select File"),
  NAME_LABEL("Name:"),
  FOLDER_LABEL("Folder:"),
  URL_LABEL("URL:"),
  USER_LABEL("User:"),
  PASSWORD_LABEL("Password:"),
  PASSIVE_MODE_LABEL("Passive Mode:"),
  PROXY_HOST_LABEL("Proxy Host:"),
  PROXY_PORT_LABEL("Proxy Port:"),
  DOWNLOAD_LINK_LABEL("Download Link:"),
  SIZE_LABEL("Size (bytes):"),
  /**
   * The leading and trailing spaces are part of the text and pad the label wherever it is shown.
   */
  SCALE_IMAGE_LABEL("  Scale Image (%):  "),
  PARSER_LABEL("  Parser:  "),
  LOADED_LABEL("Loaded (bytes):"),
  ADD_LABEL("Add"),
  CONDITIONS_LABEL("Conditions:"),
  ORDER_BY_LABEL("Order By:"),
  
  OPENING_FILE_MSG("Opening file..."),
  FOLDER_ALREADY_EXISTS_MSG("Folder already exists."),
  CANNOT_CREATE_FOLDER_MSG("Cannot create folder."),
  CANNOT_ADD_FILE_MSG("Cannot add file to the folder."),
  /**
   * %1 and %2 in these texts are placeholders left for the caller to fill; here %1 sits right
   * before K, so whatever fills it reads as a kilobyte count.
   */
  CANNOT_ADD_FILE_MAX_SIZE_MSG("Cannot add file to the folder.\nMost likely, the allowed %1K filesize is exceeded."),
  CANNOT_OPEN_FILE_MSG("Cannot open file."),
  CANNOT_RENAME_FILE_MSG("Cannot rename %1 to %2."),
  CANNOT_COPY_FILE_MSG("Cannot copy %1 to %2."),
  
  EMPTY_DATA("Please Refresh to View Data"),
  EMPTY_IMAGE("Please Refresh to View Image"),
  EMPTY_TEXT("Please Refresh to View Text"),
  INFORMATION_FIELD("Information"),
  DATA_TAB("Data"),
  
  /**
   * These four constants hold resource paths for icon images, not display text.
   */
  PREVIEW_ICON("com/solnolix/ide/node/file/images/preview.gif"),
  RENAME_ICON("com/solnolix/ide/node/file/images/rename.gif"),
  COPY_TO_ICON("com/solnolix/ide/node/file/images/copyto.gif"),
  MOVE_TO_ICON("com/solnolix/ide/node/file/images/moveto.gif"),
  
  ERROR_REFRESHING_FOLDER("Error refreshing folder."),
  ERROR_ULOADING_FILE("Error uploading file."),
  ERROR_SAVING_FILE("Error saving file."),
  ERROR_OPENING_FILE("Error opening file."),
  ERROR_RENAMING_FILE("Error renaming %1 to %2."),
  ERROR_COPYING_FILE("Error copying %1 to %2."),
  ERROR_MOVING_FILE("Error moving %1 to %2."),
  ERROR_ADDING_FILE("Error adding file."),
  ERROR_ADDING_FOLDER("Error adding folder.");

  /**
   * Built-in default text, set once in the constructor; only toString returns it directly.
   */
  private String _value;

  FileNodeResource(String value) {
    _value = value;
  }

  public String getValue() {
    // May return a configured value that differs from the built-in default.
    return SystemConfig.instance().getObjectProperty(this);
  }

  /**
   * Returns the built-in default even when a configured value exists, so any code that turns a
   * constant into a String this way gets the default rather than the result of getValue.
   */
  public String toString() {
    return _value;
  }

}
