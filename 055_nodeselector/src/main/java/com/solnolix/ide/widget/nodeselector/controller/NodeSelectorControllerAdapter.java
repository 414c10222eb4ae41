/*
 * Adds the node selector dialog's own actions to the tree controller: closing it, updating its
 * controls as the current node changes, and passing the current node to the dialog's callback on
 * OK. Whether a node may be picked depends both on a map of node classes and on the callback's own
 * isSelectable check.
 */
package com.solnolix.ide.widget.nodeselector.controller;

import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.widget.nodeselector.view.NodeSelectorDialogView;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ViewAction;

import java.util.Map;

public class NodeSelectorControllerAdapter extends TreeControllerAdapter {
  public static final String MODEL_SUFFIX = "selector";
  public static final String SELECT_NODE_AND_CLOSE_CMD = "selectnodecmd";
  public static final String CLOSE_CMD = "closenodeselect";
  public static final String SELECT_NODE_CMD = "nodesselector";

  private NodeSelectorDialogView _nodeSelectorDialogView;
  /**
   * Keys are the node classes that may be chosen, and the values are not read here. A null map
   * lets every node be picked.
   */
  private Map<Class<? extends IdeNode>, Object> _selectable;

  public NodeSelectorControllerAdapter(final Map<Class<? extends IdeNode>, Object> selectable,
                                       final NodeSelectorDialogView nodeSelectorDialogView) {
    super(nodeSelectorDialogView.getNodesTreeView());
    _nodeSelectorDialogView = nodeSelectorDialogView;
    _selectable = selectable;
  }

  @ViewAction(name = CLOSE_CMD)
  public boolean close(final Controller controller,
                       final Object source, final String attributeName) {
    _nodeSelectorDialogView.dispose();

    return true;
  }

  @ViewAction(name = SELECT_NODE_CMD)
  public boolean selectNode(final Controller controller,
                         final Object source, final String attributeName) {

    final IdeModel ideModel = (IdeModel) controller.getMasterModel();
    final IdeNode selected = ideModel.getRootNode().getCurrentNode();

    // OK is enabled when there is no class map, when no node is current, or when the node's exact
    // class is a key and the callback accepts it. Because containsKey is given getClass(), a node
    // of subclass B of a listed class A yields false.
    _nodeSelectorDialogView.updateControls(selected,
        _selectable == null || selected == null || (_selectable.containsKey(selected.getClass()) &&
            _nodeSelectorDialogView.getNodeSelectorCallback().isSelectable(selected)),
        _nodeSelectorDialogView.getNodeSelectorCallback().getTitle());

    return true;
  }

  @ViewAction(name = SELECT_NODE_AND_CLOSE_CMD)
  public boolean selectNodeAndClose(final Controller controller,
                                    final Object source, final String attributeName) {

    final IdeModel ideModel = (IdeModel) controller.getMasterModel();

    // Hands over the tree's current node as it is; selectability is not checked again here.
    _nodeSelectorDialogView.getNodeSelectorCallback().setNode(ideModel.getRootNode().getCurrentNode());

    // If the callback does not ask to close, the dialog stays open for further picks.
    if (_nodeSelectorDialogView.getNodeSelectorCallback().isCloseOnOk())
      _nodeSelectorDialogView.dispose();

    return true;
  }
}
