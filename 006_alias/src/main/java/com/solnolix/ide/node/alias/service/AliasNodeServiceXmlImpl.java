/*
 * XML-backed alias node service. expandNode returns the node as given, adding no children; every
 * other operation comes from IdeNodeServiceXmlImpl.
 */
package com.solnolix.ide.node.alias.service;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.service.IdeNodeServiceXmlImpl;
import com.solnolix.ide.node.common.service.NodeServiceXmlParams;

/**
 * Implementation of the alias node service.
 */
public class AliasNodeServiceXmlImpl extends IdeNodeServiceXmlImpl implements AliasNodeService<NodeServiceXmlParams> {
  
  @Override
  public IdeNode expandNode(IdeNode ideNode) throws Exception {

    return ideNode;
  }

}
