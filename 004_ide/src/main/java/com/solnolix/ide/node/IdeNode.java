package com.solnolix.ide.node;

import com.solnolix.ext.ExtensionModule;
import com.solnolix.ide.node.common.service.NodeServiceParams;
import com.solnolix.ide.plugin.App;
import com.solnolix.mvc.model.Model;
import com.solnolix.security.PermissionsProvider;
import com.solnolix.service.Service;
import com.solnolix.util.TypedKeyValue;

import java.util.List;
import java.util.Map;

/**
 * Node of the IDE tree. The match constants below are the Integer values paired with node classes
 * in canBeAddedTo.
 */
public interface IdeNode extends Model, ExtensionModule {
  /**
   * Exact match of the node class.
   */
  public static final int EXACT_MATCH = 0;
  /**
   * When populating add new node to this node will make this
   * node a direct descendant of this node (i.e. Table node is direct descendant
   * of the data base node, but not of the schema)
   */
  public static final int SUBCLASS = 1;
  /**
   * When populating add new node to this node will make this
   * node a parent of this node
   */
  public static final int SUPERCLASSCLASS = 2;
  /**
   * Attribute keys for the node name and the persisted id.
   */
  public static final String NODE_NAME = "nodename";
  public static final String PERSISTED_ID = "persistedid";
  /**
   * The editor class is named by a fully qualified string, so moving or renaming that class means
   * this value must change too.
   */
  public static final String DEFAULT_EDITOR_CLASS_NAME = "com.solnolix.ide.node.common.view.ContainerNodeEditor";

  /**
   * Each entry pairs a node class with EXACT_MATCH, SUBCLASS or SUPERCLASSCLASS, telling how this
   * node relates to that class when added.
   */
  List<TypedKeyValue<Class<? extends IdeNode>, Integer>> canBeAddedTo();

  String getAddNodeEditorClass();

  Map<Class<? extends IdeNode>, Boolean> getAllowedClasses();

  List<App> getApps();

  Object getAttributeValue(String name);

  List<IdeNode> getChildren();

  String getDefaultIconPath();

  @Override
  String getDisplayName();

  int getDistanceToRoot();

  String getEditorClass();

  String getError();

  String getErrorIconPath();

  String[] getFields();

  @Override
  String getIconPath();

  String getName();

  IdeNode getParent();

  String getPersistedId();

  int getRank();

  IdeNode getRootNode();

  String[] getRow();

  Class<? extends Service> getServiceClass(String roleType);

  String getServiceProxyClassName(String roleType);

  String getTitle();

  String getUniqueId();

  int getVisibleCount();

  boolean isAddAllowed();

  boolean isAddChangesModel();

  boolean isAddToChangesModel();

  boolean isAllowedToExpand();

  boolean isCloseAllowed();

  boolean isChildrenPersistable();

  boolean isCopyAllowed();

  boolean isCutAllowed();

  boolean isEditable();

  boolean isExpandable();

  boolean isNodeFound(NodeFilter filter);

  /**
   * Needs to be run only on the root node object
   * to setup parent references. In the general case ModelImpl class
   * works much simpler - and does not need extra references - but IdeNode object
   * needs parent references because of TreeModel and filtering capabilities.
   */
  void adjust();

  void free();

  boolean canBeDeleted();

  boolean canBePersisted();

  boolean canBeRefreshed();

  void clearFilter();

  /**
   * Returns a copy limited to the allowed classes and the permission provider. When
   * onlyPersistable is set, only persistable nodes are kept.
   */
  IdeNode clone(Map<Class<? extends IdeNode>, Boolean> allowedClasses, PermissionsProvider permissionProvider,
                boolean onlyPersistable);

  IdeNode copy();

  void deleteChild(IdeNode node);

  /**
   * Should be called as long as all children will be deleted as well.
   */
  boolean deleteNode(NodeServiceParams params) throws Exception;

  void expandNode() throws Exception;

  IdeNode searchNode(NodeFilter filter);

  IdeNode searchNode(NodeFilter filter, Map<IdeNode, Object> visited, boolean deep);

  void setAllowedClasses(Map<Class<? extends IdeNode>, Boolean> value);

  void setApps(List<App> apps);

  void setChildren(List<IdeNode> children);

  boolean supportsFilter();

  boolean supportsFilterForChildren();

  void setFilter(NodeFilter filter, boolean show);

  void setName(String value);

  void setParent(IdeNode node);

  void setPersistedId(String value);

  void setRank(int rank);

  void setUniqueId(String value);

  boolean isViewable();

  boolean isVisible();

  void addChild(IdeNode node);

  void insertChild(IdeNode node, int index);

  IdeNode paste(IdeNode node);

  void persistNode(NodeServiceParams params) throws Exception;

  boolean isLeafOf(IdeNode node);

  void populateNode(NodeServiceParams params) throws Exception;

  boolean isPermitted();
}
