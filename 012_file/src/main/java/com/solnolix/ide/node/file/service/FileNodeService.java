package com.solnolix.ide.node.file.service;

import com.solnolix.ide.node.common.service.IdeNodeService;
import com.solnolix.ide.node.common.service.NodeServiceParams;
import com.solnolix.ide.node.file.FileNode;
import com.solnolix.service.Service;

/**
 * All supported methods for a file object persisted (serialized) in a file.
 */

public interface FileNodeService extends IdeNodeService<NodeServiceParams>, Service {
  /**
   * The meaning of parameters and the type of the result depend on the implementation.
   */
  Object open(FileNode node, Object parameters) throws Exception;
  /**
   * Writes value to the file backing the node.
   */
  void save(Object value, FileNode node) throws Exception;
}
