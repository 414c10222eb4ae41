/*
 * Database-backed service for the aliases node. deleteNode always reports false and expandNode
 * returns the node unchanged, while persisting and populating come from IdeNodeServiceDbImpl.
 */
package com.solnolix.ide.node.alias.service;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.service.IdeNodeServiceDbImpl;
import com.solnolix.ide.node.common.service.NodeServiceDbParams;

/**
 * Implementation of the aliases node service.
 */
public class AliasesNodeServiceDbImpl extends IdeNodeServiceDbImpl
    implements AliasesNodeService<NodeServiceDbParams> {

  @Override
  public boolean deleteNode(IdeNode node, NodeServiceDbParams params) throws Exception {
    // Not implemented
    return false;
  }

  @Override
  public IdeNode expandNode(IdeNode node) throws Exception {
    // Not implemented
    return node;
  }

}
