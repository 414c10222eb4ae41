/*
 * XML-backed service for the aliases node. populateNode fills the node by parsing the node carried
 * in the params with the params' XML utilities. deleteNode always returns false and expandNode
 * returns the node unchanged, leaving persistence to IdeNodeServiceXmlImpl.
 */
package com.solnolix.ide.node.alias.service;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.service.IdeNodeServiceXmlImpl;
import com.solnolix.ide.node.common.service.NodeServiceXmlParams;

/**
 * Implementation of the aliases node service.
 */
public class AliasesNodeServiceXmlImpl extends IdeNodeServiceXmlImpl implements AliasesNodeService<NodeServiceXmlParams> {

  @Override
  public boolean deleteNode(IdeNode ideNode, NodeServiceXmlParams params) throws Exception {
    return false;
  }

  @Override
  public IdeNode expandNode(IdeNode ideNode) throws Exception {
    return ideNode;
  }

  @Override
  public IdeNode populateNode(IdeNode ideNode, NodeServiceXmlParams params) throws Exception {

    return parseXml(ideNode, params.getNode(), params.getXmlUtils());
  }

  

}
