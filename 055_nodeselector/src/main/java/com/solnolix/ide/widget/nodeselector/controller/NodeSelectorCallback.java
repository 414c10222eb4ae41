/*
 * Hooks the selector dialog calls to check selectability, deliver the chosen node, and get its
 * title and close-on-OK choice.
 */
package com.solnolix.ide.widget.nodeselector.controller;

import com.solnolix.ide.node.IdeNode;

public interface NodeSelectorCallback {
  public boolean isSelectable(IdeNode node);

  public void setNode(IdeNode node);

  public boolean isCloseOnOk();

  public String getTitle();
}
