package com.solnolix.ide.node.alias.service;

import com.solnolix.ide.node.alias.MetadataNode;
import com.solnolix.ide.node.common.service.IdeNodeService;
import com.solnolix.ide.node.common.service.NodeServiceParams;
import com.solnolix.service.Service;

/**
 * Metadata node service.
 */
public interface MetadataNodeService extends IdeNodeService<NodeServiceParams>, Service {
  
  /**
   * Returns metadata node as text.
   *
   * @param node
   *          metadata node
   * @return text
   * @throws Exception
   *           on error
   */
  String asText(MetadataNode node) throws Exception;
}
