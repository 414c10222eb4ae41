/*
 * Database-backed alias node service. expandNode returns the node as given, adding no children;
 * every other operation comes from IdeNodeServiceDbImpl.
 */
package com.solnolix.ide.node.alias.service;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.service.IdeNodeServiceDbImpl;
import com.solnolix.ide.node.common.service.NodeServiceDbParams;

/**
 * Implementation of the alias node service.
 */
public class AliasNodeServiceDbImpl extends IdeNodeServiceDbImpl
    implements AliasNodeService<NodeServiceDbParams> {
  
  @Override
  public IdeNode expandNode(IdeNode node) throws Exception {

    return node;
  }

}
