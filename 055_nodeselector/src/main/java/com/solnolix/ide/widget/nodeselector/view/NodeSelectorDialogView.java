/*
 * Declares the node selector dialog's contract: it exposes its nodes tree view and selection
 * callback, updates its controls after a lookup, and disposes itself.
 */
package com.solnolix.ide.widget.nodeselector.view;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.widget.nodeselector.controller.NodeSelectorCallback;

/**
 * Node selector view.
 */
public interface NodeSelectorDialogView {
  public NodesTreeView getNodesTreeView();

  public void dispose();

  public void updateControls(IdeNode node, boolean found, String message);

  public NodeSelectorCallback getNodeSelectorCallback();

}
