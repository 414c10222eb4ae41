/*
 * Models a folder in the IDE node tree, keeping its name, full path, sort mode and modification
 * date in the node's attribute map behind annotated getter and setter pairs. The relative path is
 * rebuilt by walking parent links through the enclosing FolderNode instances. The table row and
 * last-modified text come from those attributes. sort() reorders the children list in place:
 * folders go before files, and the folder's sort mode picks the key inside each group.
 */
package com.solnolix.ide.node.file;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.IdeNodeUtils;
import com.solnolix.ide.node.common.ContainerNode;
import com.solnolix.ide.node.file.service.FolderNodeService;
import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Setter;
import com.solnolix.resource.Resource;
import com.solnolix.service.Service;
import com.solnolix.service.ServiceProxyLocal;
import com.solnolix.storage.StorageManager;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FolderNode extends ContainerNode {
  /**
   * Default filter answer shared by every call: the Boolean key true marks the path as shown and
   * the String value is null; RootDataFolderNode returns it too when running as a client.
   */
  protected static final TypedKeyValue<Boolean, String> DEF_FILTER_RETURN = new TypedKeyValue<Boolean, String>(true, null);
  private static final String EDITOR_CLASS_NAME = "com.solnolix.ide.node.file.view.FolderNodeEditor";
  private static final String ADD_EDITOR_CLASS_NAME = "com.solnolix.ide.node.file.view.FolderNodeAddEditor";
  private static final String ICON_PATH = "com/solnolix/ide/images/open.gif";
  private static final String[] FIELDS = new String[]{"Name", "Type", "Size (bytes)", "Modified"};
  /**
   * Static list filled once in the static block and handed out directly by canBeAddedTo(), so a
   * change to the returned list affects every FolderNode; each entry pairs a node type with a
   * match-mode constant.
   */
  private static final List<TypedKeyValue<Class<? extends IdeNode>, Integer>> NODE_CAN_BE_ADDED_TO = new ArrayList<TypedKeyValue<Class<? extends IdeNode>, Integer>>();
  /**
   * Values stored under FOLDER_SORT_MODE and tested in sort(); folders use dates only for
   * SORT_BY_DATE and names otherwise, and files with an unknown mode fall back to names.
   */
  public static final int SORT_BY_NAME = 0;
  public static final int SORT_BY_TYPE = 1;
  public static final int SORT_BY_SIZE = 2;
  public static final int SORT_BY_DATE = 3;
  public static final String FULL_FILE_NAME = "fullfilename";
  public static final String FOLDER_NAME = "foldername";
  public static final String RELATIVE_FILE_NAME = "relativefilename";
  public static final String FOLDER_SORT_MODE = "foldersortmode";
  public static final String FILE_DATE = "filedate";

  /**
   * Combined with allowedToExpand() in isExpandable(); starts true and changes only through
   * setExpandable().
   */
  private boolean _expandable;

  static {
    NODE_CAN_BE_ADDED_TO.add(new TypedKeyValue<Class<? extends IdeNode>, Integer>(FolderNode.class, SUBCLASS));
    NODE_CAN_BE_ADDED_TO.add(new TypedKeyValue<Class<? extends IdeNode>, Integer>(FileNode.class, SUBCLASS));
  }

  public FolderNode() {
    this("Folder");
  }

  public FolderNode(String name) {
    super(name);
    // Name order is stored as the first mode, then the sort mode and file date attributes are
    // flagged non-persistable.
    setFolderSortMode(SORT_BY_NAME);
    getAttribute(FOLDER_SORT_MODE).setPersistable(false);
    getAttribute(FILE_DATE).setPersistable(false);
    _expandable = true;
  }

  public List<TypedKeyValue<Class<? extends IdeNode>, Integer>> canBeAddedTo() {
    return NODE_CAN_BE_ADDED_TO;
  }

  public boolean canBeDeleted() {
    return true;
  }

  public boolean canBePersisted() {
    return false;
  }

  public boolean canBeRefreshed() {
    return true;
  }

  public TypedKeyValue<Boolean, String> filter(final String path) {
    return DEF_FILTER_RETURN;
  }

  public String getAddNodeEditorClass() {
    return ADD_EDITOR_CLASS_NAME;
  }

  public String getDisplayName() {
    return getName();
  }

  public int getDistanceToRoot() {
    return -1;
  }

  public String getEditorClass() {
    return EDITOR_CLASS_NAME;
  }

  public String[] getFields() {
    return FIELDS;
  }

  @Getter(name = FILE_DATE)
  public Long getFileDate() {
    return (Long) getAttributeValue(FILE_DATE);
  }

  @Getter(name = FOLDER_NAME)
  public String getFolderName() {
    return (String) getAttributeValue(FOLDER_NAME);
  }

  @Getter(name = FOLDER_SORT_MODE)
  public Integer getFolderSortMode() {
    // A missing attribute reads as SORT_BY_NAME, so sort() always has a mode to compare against.
    final Integer value = (Integer) getAttributeValue(FOLDER_SORT_MODE);

    return value != null ? value : SORT_BY_NAME;
  }

  @Getter(name = FULL_FILE_NAME)
  public String getFullFileName() {
    return (String) getAttributeValue(FULL_FILE_NAME);
  }

  public String getIconPath() {
    return ICON_PATH;
  }

  public String getLastModified() {
    final Long modified = getFileDate();

    // A null or zero date yields an empty string; any other value is formatted with the
    // "general.date_time_format" property, falling back to the resource default format.
    if (modified != null && modified != 0)
      return Utils.date2Str(
          new Date(modified),
          StorageManager.instance().getStringProperty("general.date_time_format",
              Resource.DEF_DATE_TIME_FORMAT.getValue()));

    return "";
  }

  public String getLicensePropertyName() {
    return "content";
  }

  @Getter(name = "nodename")
  public String getName() {
    return (String) getAttributeValue("nodename");
  }

  public String getParentPath() {
    // The parent must be a FolderNode with a full file name: any other parent type fails the cast.
    final FolderNode parent = (FolderNode) getParent();

    return FileUtils.getUnixFolderName(parent.getFullFileName());
  }

  /**
   * Recursively prefixes each ancestor folder's name until the parent is no longer a FolderNode.
   * For c inside b inside a: getPath(c, "") gives "c", then "b/c", then "a/b/c", returned at a
   * because a's parent is not a FolderNode.
   */
  private String getPath(final FolderNode node, final String path) {
    final String curPath = Utils.isNothing(path) ? node.getFolderName() : node.getFolderName() + "/" + path;

    if (!(node.getParent() instanceof FolderNode))
      return curPath;

    return getPath((FolderNode) node.getParent(), curPath);
  }

  @Getter(name = RELATIVE_FILE_NAME)
  public String getRelativeFileName() {
    // A leading "/" is added before normalising, so the path above becomes "/a/b/c" with Unix
    // separators.
    return FilenameUtils.separatorsToUnix(FilenameUtils.normalizeNoEndSeparator("/"
        + getPath(this, "")));
  }

  public RootFolderNode getRootFolderNode() {
    // The node found by the FolderNode-type lookup is cast to RootFolderNode, so that node must be
    // a root folder.
    return (RootFolderNode)IdeNodeUtils.getTopNodeByType(this, FolderNode.class, false, false);
  }

  public String[] getRow() {
    // Columns match FIELDS: name, the literal type "Folder", an empty size, and the formatted
    // date.
    return new String[]{getName(), "Folder", "", getLastModified()};
  }

  public Class<? extends Service> getServiceClass(final String method) {
    return FolderNodeService.class;
  }

  public String getServiceProxyClassName(final String method) {
    // Routes every method to the local service proxy when a RootFileFolderNode is found near this
    // node; otherwise returns null.
    if (IdeNodeUtils.getNearestNodeByType(this, RootFileFolderNode.class) != null)
      return ServiceProxyLocal.class.getName();

    return null;
  }

  public String getTitle() {
    return getName();
  }

  public String getVendor() {
    return "Solnolix";
  }

  public String getVersion() {
    return "3.2";
  }

  public boolean isAddAllowed() {
    return true;
  }

  public boolean isAddChangesModel() {
    return false;
  }

  public boolean isAddToChangesModel() {
    return false;
  }

  public boolean isAllowedToExpand() {
    return true;
  }

  public boolean isChildrenPersistable() {
    return false;
  }

  public boolean isCloseAllowed() {
    return true;
  }

  public boolean isCopyAllowed() {
    return false;
  }

  public boolean isCutAllowed() {
    return false;
  }

  public boolean isExpandable() {
    return _expandable && allowedToExpand();
  }

  /**
   * Compares exact class names, so a subclass counts as different. A FolderNode against a
   * RootFileFolderNode gives true; against another FolderNode or any FileNode, false.
   */
  public boolean isLeafOf(final IdeNode node) {
    return !this.getClass().getName().equals(node.getClass().getName()) && !(node instanceof FileNode);
  }

  public void setExpandable(final boolean value) {
    _expandable = value;
  }

  @Setter(name = FILE_DATE)
  public void setFileDate(final Long value) {
    setAttributeValue(FILE_DATE, value);
  }

  @Setter(name = FOLDER_NAME)
  public void setFolderName(final String value) {
    setAttributeValue(FOLDER_NAME, value);
  }

  @Setter(name = FOLDER_SORT_MODE)
  public void setFolderSortMode(final Integer value) {
    setAttributeValue(FOLDER_SORT_MODE, value);
  }

  @Setter(name = FULL_FILE_NAME)
  public void setFullFileName(final String value) {
    setAttributeValue(FULL_FILE_NAME, value);
  }

  @Setter(name = "nodename")
  public void setName(final String value) {
    setAttributeValue("nodename", value);
  }

  public void sort() {
    // Sorts the children list in place with Collections.sort, which is stable, so ties keep their
    // previous order.
    if (getChildren() != null) {
      // folders go before files; the sort mode decides the order inside each group
      Collections.sort(getChildren(), new Comparator<IdeNode>() {
        public int compare(final IdeNode o1, final IdeNode o2) {
          // Null entries sort before any node.
          if (o1 == null && o2 == null)
            return 0;

          if (o1 == null && o2 != null)
            return -1;

          if (o1 != null && o2 == null)
            return 1;

          if (o1 instanceof FolderNode && o2 instanceof FileNode)
            return -1;

          if (o1 instanceof FileNode && o2 instanceof FolderNode)
            return 1;

          if (o1 instanceof FolderNode && o2 instanceof FolderNode) {
            // In date mode, folders compare by file date; every other mode orders folders by name.
            if (SORT_BY_DATE == getFolderSortMode())
            {
              final Long d1 = ((FolderNode) o1).getFileDate();
              final Long d2 = ((FolderNode) o2).getFileDate();

              if (d1 == null || d2 == null)
                return d1 == null ? (d2 == null ? 0 : -1) : 1;

              return d1.compareTo(d2);
            }

            return o1.getName().compareTo(o2.getName());
          }

          if (o1 instanceof FileNode && o2 instanceof FileNode) {
            // Files follow the chosen mode through name, type, size or date, and any other mode
            // value sorts them by name.
            if (SORT_BY_NAME == getFolderSortMode())
              return o1.getName().compareTo(o2.getName());
            else if (SORT_BY_TYPE == getFolderSortMode())
              return ((FileNode) o1).getFileType().compareTo(((FileNode) o2).getFileType());
            else if (SORT_BY_SIZE == getFolderSortMode())
              return ((FileNode) o1).getFileSize().compareTo(((FileNode) o2).getFileSize());
            else if (SORT_BY_DATE == getFolderSortMode())
              return ((FileNode) o1).getFileDate().compareTo(((FileNode) o2).getFileDate());
            else
              return o1.getName().compareTo(o2.getName());
          }

          // Pairs that are neither two folders, two files nor a mixed folder-and-file pair compare
          // equal and keep their relative order.
          return 0;
        }
      });
    }
  }

  public boolean supportsFilter() {
    return true;
  }

  public boolean supportsFilterForChildren() {
    return true;
  }
}
