package com.solnolix.ide.node.file;

import com.solnolix.config.SystemConfig;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.IdeNodeUtils;
import com.solnolix.ide.node.common.RegularNode;
import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Setter;
import com.solnolix.resource.Resource;
import com.solnolix.service.Service;
import com.solnolix.service.ServiceProxyLocal;
import com.solnolix.storage.StorageManager;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * FileNode is a node that contains
 * meta data about the file.
 */
public class FileNode
    extends RegularNode
{
  private static final String ADD_EDITOR_CLASS_NAME =
      "com.solnolix.ide.node.file.view.FileNodeAddEditor";

  public static final String FULL_FILE_NAME =
      "fullfilename";

  public static final String RELATIVE_FILE_NAME =
      "relativefilename";

  public static final String DOWNLOAD_URL =
      "downloadurl";

  public static final String FILE_SIZE =
      "filesize";

  public static final String FILE_DATE =
      "filedate";

  public static final String LOADED_FILE_SIZE =
      "loadedfilesize";

  public static final String EDITOR_TYPE =
      "editortype";

  public static final String FILE_LANG =
      "filelang";

  private final static String ICON =
      "com/solnolix/ide/node/file/images/file";

  private final static String ICON_PATH =
      "com/solnolix/ide/node/file/images/file.gif";

  private final static List<TypedKeyValue<Class<? extends IdeNode>, Integer>>
      NODE_CAN_BE_ADDED_TO =
      new ArrayList<TypedKeyValue<Class<? extends IdeNode>, Integer>>();

  /**
   * A file node may be added under a FolderNode or another FileNode, each with SUBCLASS.
   * Subclasses that return null from canBeAddedTo cannot be added anywhere.
   */
  static
  {
    NODE_CAN_BE_ADDED_TO.add(
        new TypedKeyValue<Class<? extends IdeNode>, Integer>(
            FolderNode.class, SUBCLASS));
    NODE_CAN_BE_ADDED_TO.add(
        new TypedKeyValue<Class<? extends IdeNode>, Integer>(
            FileNode.class, SUBCLASS));
  }

  /**
   * No parameter constructor
   */
  public FileNode()
  {
    // Default name for a plain file node. Each subclass sets its own name in its constructor.
    this("File");
  }

  /**
   * Constructor
   *
   * @param name name
   */
  public FileNode(final String name)
  {
    // Goes through the overridden setName, so a DOWNLOAD_URL change is already fired while the
    // node is being built.
    setName(name);
  }

  /**
   * getDistanceToRoot
   *
   * @return int
   * @see IdeNode
   */
  public int getDistanceToRoot()
  {
    // -1 here, while ContentNode returns 300.
    return -1;
  }

  /**
   * isExpandable
   *
   * @return boolean
   * @see IdeNode
   */
  public boolean isExpandable()
  {
    return false;
  }

  /**
   * getDefaultIconPath
   *
   * @return String
   * @see IdeNode
   */
  public String getDefaultIconPath()
  {
    return ICON_PATH;
  }

  /**
   * getIconPath
   *
   * @return String
   * @see com.solnolix.ide.node.IdeNode
   */
  public String getIconPath()
  {
    // Subclasses that override getEditorType return a fixed type, so the attribute is ignored for
    // them.
    final String type = getEditorType();

    if (Utils.isNothing(type))
      return ICON_PATH;

    // A binary node built on FileNodeText, such as FileNodeUnknown, keeps the default icon instead
    // of one picked by editor type.
    if (isBinary() && this instanceof FileNodeText)
      return ICON_PATH;

    // icon is chosen by the editor type
    return ICON + "-" + type.toLowerCase() + ".gif";
  }

  /**
   * canBeDeleted
   *
   * @return boolean
   * @see IdeNode
   */
  public boolean canBeDeleted()
  {
    return true;
  }

  /**
   * canBePersisted
   *
   * @return boolean
   * @see IdeNode
   */
  public boolean canBePersisted()
  {
    // File nodes are not persisted, unlike ContentNode.
    return false;
  }

  /**
   * isAddAllowed
   *
   * @return boolean
   * @see IdeNode
   */
  public boolean isAddAllowed()
  {
    return true;
  }

  /**
   * getDisplayName
   *
   * @return String
   * @see IdeNode
   */
  public String getDisplayName()
  {
    return getName();
  }

  /**
   * Setter for the name
   *
   * @param name name to set
   */
  @Override
  @Setter(name = "nodename")
  public void setName(final String name)
  {
    super.setName(name);
    // The download URL is built from the name, so listeners get the new link whenever the name
    // changes. The old value is always passed as null.
    propertyChange(new PropertyChangeEvent(this, DOWNLOAD_URL, null,
                                           getDownloadUrl()));

  }

  /**
   * Gets the list of node classes this node can be added to
   *
   * @return list of node classes
   * @see com.solnolix.ide.node.IdeNode
   */
  public List<TypedKeyValue<Class<? extends IdeNode>, Integer>>
  canBeAddedTo()
  {
    return NODE_CAN_BE_ADDED_TO;
  }

  /**
   * Is this node cutable
   *
   * @return is this node cutable
   */
  public boolean isCutAllowed()
  {
    return false;
  }

  /**
   * Is this node copyable
   *
   * @return is this node copyable
   */
  public boolean isCopyAllowed()
  {
    return false;
  }

  /**
   * Checks if adding a node changes the model
   *
   * @return true if adding changes the model
   */
  public boolean isAddChangesModel()
  {
    return false;
  }

  /**
   * Returns editor class to use with this type of the node to edit node
   * data
   *
   * @return editor class
   */
  public String getEditorClass()
  {
    // No edit editor for the base node; subclasses name their own editor class.
    return null;
  }

  /**
   * Returns editor class to use with this type of the node to add node
   *
   * @return editor class
   */
  public String getAddNodeEditorClass()
  {
    return ADD_EDITOR_CLASS_NAME;
  }

  /**
   * expandNode
   *
   * @throws Exception on error
   * @see IdeNode
   */
  public void expandNode()
      throws Exception
  {
  }

  /**
   * Checks whether this node can be a leaf of the given node
   *
   * @param child node to check against
   * @return true if the node is of another class and not a file node
   */
  public boolean isLeafOf(final IdeNode child)
  {
    // Any FileNode child fails the second test, so a file node is never a leaf of another file
    // node of any type.
    return
        !getClass().getName().equals(child.getClass().getName())
            && !(child instanceof FileNode);

  }

  /**
   * Gets full file name
   *
   * @return full file name
   */
  @Getter(name = FileNode.FULL_FILE_NAME)
  public String getFullFileName()
  {
    return (String) getAttributeValue(FULL_FILE_NAME);
  }

  /**
   * Gets relative file name
   *
   * @return relative filename
   */
  @Getter(name = FileNode.RELATIVE_FILE_NAME)
  public String getRelativeFileName()
  {
    // A node with no parent uses its name alone as its relative path.
    if (getParent() == null)
      return getName();

    // The parent is a FileNode or a FolderNode. Backslashes become forward slashes and no trailing
    // separator is kept, e.g. parent "docs" and name "a.txt" give "docs/a.txt".
    return FilenameUtils.separatorsToUnix(
        FilenameUtils.normalizeNoEndSeparator(
            (getParent() instanceof FileNode
                ? ((FileNode) getParent()).getRelativeFileName()
                : ((FolderNode) getParent()).getRelativeFileName()) + '/' +
                getName()));
  }

  /**
   * Gets file type
   *
   * @return file type
   */
  public String getFileType()
  {
    final String fullFileName = getFullFileName();

    // The extension comes from the full file name, not the node name. It is an empty string when
    // no full name is set.
    return fullFileName != null ?
        Utils.makeString(FilenameUtils.getExtension(fullFileName)) : "";
  }

  /**
   * Gets file size
   *
   * @return file size
   */
  @Getter(name = FileNode.FILE_SIZE)
  public Long getFileSize()
  {
    return (Long) getAttributeValue(FILE_SIZE);

  }

  /**
   * Gets loaded file size
   *
   * @return loaded file size
   */
  @Getter(name = FileNode.LOADED_FILE_SIZE)
  public Long getLoadedFileSize()
  {
    return (Long) getAttributeValue(LOADED_FILE_SIZE);

  }

  /**
   * Gets file date
   *
   * @return file date
   */
  @Getter(name = FileNode.FILE_DATE)
  public Long getFileDate()
  {
    return (Long) getAttributeValue(FILE_DATE);
  }

  /**
   * Gets editor type
   *
   * @return editor type
   */
  @Getter(name = FileNode.EDITOR_TYPE)
  public String getEditorType()
  {
    return (String) getAttributeValue(EDITOR_TYPE);
  }

  /**
   * Gets the language the file is written in
   *
   * @return language name
   */
  @Getter(name = FileNode.FILE_LANG)
  public String getFileLang()
  {
    return (String) getAttributeValue(FILE_LANG);
  }

  /**
   * Sets the full file name
   *
   * @param fullFileName full file name
   */
  @Setter(name = FileNode.FULL_FILE_NAME)
  public void setFullFileName(final String fullFileName)
  {
    setAttributeValue(FULL_FILE_NAME, fullFileName);
  }

  /**
   * Setter for the file sise
   *
   * @param fileSize file size to set
   */
  @Setter(name = FileNode.FILE_SIZE)
  public void setFileSize(final Long fileSize)
  {
    setAttributeValue(FILE_SIZE, fileSize);
  }

  /**
   * Setter for the loaded file sise
   *
   * @param loadedFileSize loaded file size to set
   */
  @Setter(name = FileNode.LOADED_FILE_SIZE)
  public void setLoadedFileSize(final Long loadedFileSize)
  {
    setAttributeValue(LOADED_FILE_SIZE, loadedFileSize);
  }

  /**
   * Setter for the file date
   *
   * @param fileDate file date to set
   */
  @Setter(name = FileNode.FILE_DATE)
  public void setFileDate(final Long fileDate)
  {
    setAttributeValue(FILE_DATE, fileDate);
  }

  /**
   * Setter for the editor type
   *
   * @param editorType editor type to set
   */
  @Setter(name = FileNode.EDITOR_TYPE)
  public void setEditorType(final String editorType)
  {
    setAttributeValue(EDITOR_TYPE, editorType);
  }

  /**
   * Setter for the file language
   *
   * @param fileLang file language to set
   */
  @Setter(name = FileNode.FILE_LANG)
  public void setFileLang(final String fileLang)
  {
    setAttributeValue(FILE_LANG, fileLang);
  }

  /**
   * Gets the name of the file type
   *
   * @return title
   */
  public String getTitle()
  {
    return getName();
  }

  /**
   * Gets class of the service associated with this node
   *
   * @return service class
   */
  public Class<? extends Service> getServiceClass(final String serviceType)
  {
    //should be overwritten
    return null;
  }

  /**
   * Gets the class name of the service proxy. A local proxy is used
   * when the node is under a root file folder node.
   *
   * @param serviceType service type
   * @return proxy class name or null
   */
  @Override
  public String getServiceProxyClassName(final String serviceType)
  {
    // A local proxy is used only when a RootFileFolderNode is among the ancestors. Otherwise null
    // is returned.
    if (IdeNodeUtils.getNearestNodeByType(this, RootFileFolderNode.class)
        != null)
      return ServiceProxyLocal.class.getName();
    else
      return null;
  }

  /**
   * Does this file support filter
   *
   * @return true if supports filter
   */
  public boolean supportsFilter()
  {
    return true;
  }

  /**
   * Checks if filter should be applied to the parent of this node
   * instead of applying the filter to the node itself
   *
   * @return true if filter should be applied to the parent
   */
  public boolean supportsFilterForChildren()
  {
    return false;
  }

  /**
   * Is this file binary
   *
   * @return is this file binary
   */
  public boolean isBinary()
  {
    // Binary by default; FileNodeText overrides this with false and FileNodeUnknown sets it back
    // to true.
    return true;
  }

  /**
   * Gets root folder node
   *
   * @return root folder node
   */
  public RootFolderNode getRootFolderNode()
  {
    // The topmost FolderNode found above this node, cast to RootFolderNode.
    return (RootFolderNode) IdeNodeUtils.getTopNodeByType(this,
                                                          FolderNode.class,
                                                          false, false);
  }

  /**
   * Gets the download link for the file, or the name of the file
   * if direct download is not supported
   *
   * @return download url
   */
  @Getter(name = FileNode.DOWNLOAD_URL)
  public String getDownloadUrl()
  {
    // Without direct download only the plain name is shown.
    if (!supportsDirrectDownload())
      return getName();

    // No separator is added between the two parts, e.g. app root "/app/" and relative name
    // "docs/a.txt" give "/app/docs/a.txt".
    final String url = SystemConfig.instance().getAppInfo().getAppRoot() +
        getRelativeFileName();

    // The leading <html> makes Swing components render the value as a link.
    return "<html><a href=\"" + url + "\" target=\"blank\">"
        + getName() + "</a>";
  }

  /**
   * Checks if direct download option can be applied to this file
   *
   * @return true if can be downloaded directly
   */
  public boolean supportsDirrectDownload()
  {
    final RootFolderNode folderNode = getRootFolderNode();

    // All three conditions are required: a root folder node, its own direct-download support, and
    // server mode.
    return folderNode != null && folderNode.supportsDirrectDownload()
        && SystemConfig.instance().isServer();
  }

  /**
   * Gets the license property name /key/
   *
   * @return property name
   */
  public String getLicensePropertyName()
  {
    return "content";
  }

  /**
   * Gets the vendor name
   *
   * @return vendor name
   */
  public String getVendor()
  {
    return "Solnolix";
  }

  /**
   * Gets version
   *
   * @return version
   */
  public String getVersion()
  {
    return "3.2";
  }

  /**
   * Gets the row that represents this node
   *
   * @return row that represents this node
   */
  public String[] getRow()
  {
    // Cells in order: download link or name, type, size, last modified.
    return new String[]{getDownloadUrl(), getFileType(), getSize(),
                        getLastModified()};

  }

  /**
   * Gets size of the file as a meta data
   *
   * @return size of the file
   */
  public String getSize()
  {
    final Long value = getFileSize();
    // "Unknown" when no size is set.
    return value != null ? value.toString() : "Unknown";
  }

  /**
   * Gets date when the file was last modified
   *
   * @return date when the file was last modified
   */
  public String getLastModified()
  {
    final Long modified = getFileDate();

    // Null and 0 both mean no date, which shows as an empty string.
    if (modified == null || modified == 0)
      return "";

    // The value is taken as epoch milliseconds and formatted with the stored
    // "general.date_time_format" property, falling back to the default resource format.
    return Utils.date2Str(new Date(modified),
                          StorageManager.instance().getStringProperty(
                              "general.date_time_format",
                              Resource.DEF_DATE_TIME_FORMAT.getValue()));

  }
}
