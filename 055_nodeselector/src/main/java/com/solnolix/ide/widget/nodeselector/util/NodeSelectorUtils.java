package com.solnolix.ide.widget.nodeselector.util;

import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.security.PermissionsProvider;
import com.solnolix.storage.StorageManager;

import java.util.Map;

/**
 * Contains util methods for the node selector.
 */
public class NodeSelectorUtils {

  /**
   * Gets a clone of the ide model which includes only the nodes the client
   * application has interest in.
   */
  public static IdeModel getIdeModel(
      Map<Class<? extends IdeNode>, Boolean> allowedNodes,
      IdeModel ideModel, PermissionsProvider permissionProvider,
      boolean onlyPersistable) {
    // create a clone, process only the nodes which are listed in allowedNodes
    IdeModel newIdeModel = ideModel.clone(allowedNodes, permissionProvider,
        onlyPersistable);

    // The rename is applied to the returned model, not to the ideModel argument passed in.
    newIdeModel.replaceAttrNames("selector");
    return newIdeModel;
  }

  /**
   * Gets a clone of the ide model which includes only the nodes the client
   * application has interest in.
   */
  public static IdeModel getIdeModel(
      Map<Class<? extends IdeNode>, Boolean> allowedNodes,
      PermissionsProvider permissionProvider,
      boolean onlyPersistable) {
    // The model is looked up under the IdeModel class name as its key.
    IdeModel ideModel = (IdeModel) StorageManager.instance().
        getProperty(IdeModel.class.getName());

    // If no model is stored, null is returned instead of an empty model, so callers must check for
    // null.
    if (ideModel == null)
      return null;

    return getIdeModel(allowedNodes, ideModel, permissionProvider,
        onlyPersistable);
  }
}
