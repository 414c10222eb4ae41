/*
 * XML-backed content node service: deletion is refused and expansion does nothing, while
 * population reads the node's state from the XML element carried in the params through the
 * inherited parseXml.
 */
package com.solnolix.ide.node.file.service;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.service.IdeNodeServiceXmlImpl;
import com.solnolix.ide.node.common.service.NodeServiceXmlParams;

/**
 * Default implementation of {@link ContentNodeService}.
 */

public class ContentNodeServiceXmlImpl extends IdeNodeServiceXmlImpl implements ContentNodeService<NodeServiceXmlParams> {

  public ContentNodeServiceXmlImpl() {
    super();
  }

  /**
   * Returns false without deleting anything.
   */
  public boolean deleteNode(final IdeNode ideNode, final NodeServiceXmlParams params) throws Exception {
    return false;
  }

  public IdeNode expandNode(final IdeNode ideNode)
      throws Exception {

    return ideNode;
  }

  public IdeNode populateNode(
      final IdeNode ideNode, final NodeServiceXmlParams params)
      throws Exception {
    // params supplies both the element to read and the XML helper, so a null params throws a
    // NullPointerException here.
    return parseXml(ideNode, params.getNode(), params.getXmlUtils());
  }

}
