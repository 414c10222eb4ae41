/*
 * Root folder bound to the configured root data folder. The full path is recomputed from
 * SystemConfig on every read, and the folder name is its last segment. Both setters ignore their
 * input, so stored or edited values never replace them. Files go through the "file" IO processor.
 * When not running as a client, filter() hides encoded folder names other than the application's
 * own data folder.
 */
package com.solnolix.ide.node.file;

import com.solnolix.config.SystemConfig;
import com.solnolix.io.IoProcessor;
import com.solnolix.io.IoProcessorFactory;
import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Setter;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.collector.AppInfo;

public class RootDataFolderNode extends RootFolderNode {
  private static final String ICON_PATH = "com/solnolix/ide/images/open.gif";
  private static final String EDITOR_CLASS_NAME = "com.solnolix.ide.node.file.view.RootDataFolderNodeEditor";

  public RootDataFolderNode() {
    super("Home Folder");

    // Name and path always come from configuration, so these attributes are flagged
    // non-persistable; the empty init() has already run inside the super constructor.
    getAttribute(FOLDER_NAME).setPersistable(false);
    getAttribute(FULL_FILE_NAME).setPersistable(false);
  }

  public TypedKeyValue<Boolean, String> filter(final String path) {
    // Clients see everything.
    if (SystemConfig.instance().isClient())
      return DEF_FILTER_RETURN;

    // on the server, hide other encoded data folders and show only the home one
    final String home = FilenameUtils.getBaseName(SystemConfig.instance().getDataFolderName());
    final String name = FilenameUtils.getBaseName(path);
    // The home folder matches on base name: with a data folder ".../abc", a path ending in "abc"
    // stays visible and carries the app's unique id as the value, while other names are hidden
    // only when AppInfo reports them as encoded.
    final boolean isHome = name.equals(home);
    final boolean visible = isHome || !AppInfo.isEncodedName(name);

    return new TypedKeyValue<Boolean, String>(visible, isHome ? SystemConfig.instance().getAppInfo().getUniqueId()
        : null);
  }

  public String getEditorClass() {
    return EDITOR_CLASS_NAME;
  }

  @Getter(name = FOLDER_NAME)
  public String getFolderName() {
    final String folder = getFullFileName();

    // Relies on the Unix separators from getFullFileName; with no '/' at all, lastIndexOf returns
    // -1 and the whole path is returned.
    return folder.substring(folder.lastIndexOf('/') + 1);
  }

  @Getter(name = FULL_FILE_NAME)
  public String getFullFileName() {
    return FilenameUtils.separatorsToUnix(FilenameUtils.normalizeNoEndSeparator(SystemConfig.instance()
        .getRootDataFolderPath()));
  }

  public String getIconPath() {
    return ICON_PATH;
  }

  public String getProcessorType() {
    return "Folder in the Web Server";
  }

  public IoProcessor getResourceProcessor() {
    return IoProcessorFactory.instance().getIoProcessor("file");
  }

  public void init() {
  }

  @Setter(name = FOLDER_NAME)
  public void setFolderName(final String value) {
  }

  @Setter(name = FULL_FILE_NAME)
  public void setFullFileName(final String value) {
  }

  /**
   * False makes the inherited readFullFileName and writeFullFileName skip the path, which is
   * consistent with it coming from configuration.
   */
  public boolean storePath() {
    return false;
  }

  public boolean supportsDirrectDownload() {
    return true;
  }
}
