/*
 * Declares the nodes tree contract: it is set up and torn down against a View callback, and it
 * searches, filters and selects nodes. Its extended search runs over a supplied IdeModel through a
 * TreeControllerAdapter.
 */
package com.solnolix.ide.widget.nodeselector.view;

import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.widget.nodeselector.controller.TreeControllerAdapter;
import com.solnolix.mvc.view.View;

/**
 * Nodes tree view.
 */
public interface NodesTreeView {
  public void init(View callback);

  public void free(View callback);

  public void requestSearch();

  public void registerControls(View callback);

  public void updateKeyMapping();

  public void selectNode(IdeNode node, boolean fromRoot);

  public void setFilter(boolean filter);

  public void updateContols(IdeNode node);

  public void extendedSearch(IdeModel ideModel,
                             TreeControllerAdapter controllerAdapter);

}
