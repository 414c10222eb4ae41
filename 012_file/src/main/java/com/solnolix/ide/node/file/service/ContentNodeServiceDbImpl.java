/*
 * Database-backed content node service that takes its other behaviour from IdeNodeServiceDbImpl,
 * refuses to delete a content node and treats expansion as a no-op.
 */
package com.solnolix.ide.node.file.service;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.service.IdeNodeServiceDbImpl;
import com.solnolix.ide.node.common.service.NodeServiceDbParams;

/**
 * Default implementation of {@link ContentNodeService}.
 */

public class ContentNodeServiceDbImpl extends IdeNodeServiceDbImpl implements ContentNodeService<NodeServiceDbParams> {

  public ContentNodeServiceDbImpl() {
    super();
  }

  /**
   * Always reports false without touching storage, so content nodes cannot be removed through this
   * service.
   */
  public boolean deleteNode(final IdeNode ideNode, final NodeServiceDbParams params) throws Exception {
    return false;
  }

  /**
   * Loads no children and hands back the same node.
   */
  public IdeNode expandNode(final IdeNode ideNode)
      throws Exception {

    return ideNode;
  }

}
