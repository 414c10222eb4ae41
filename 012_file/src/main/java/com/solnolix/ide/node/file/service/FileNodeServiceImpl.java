/*
 * Shared base for file node services. It supplies deletion through the root folder's IoProcessor
 * and leaves expand, persist and populate as pass-throughs that return the same node, while
 * subclasses provide open and save.
 */
package com.solnolix.ide.node.file.service;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.service.NodeServiceParams;
import com.solnolix.ide.node.file.FileNode;
import com.solnolix.ide.node.file.RootFolderNode;
import com.solnolix.io.IoProcessor;
import com.solnolix.util.FilenameUtils;

/**
 * Default implementation of {@link com.solnolix.ide.node.file.service.FileNodeService}.
 */

public abstract class FileNodeServiceImpl implements FileNodeService {

  public FileNodeServiceImpl() {
    super();
  }

  /**
   * Returns false without connecting when the node has no root folder or the root has no
   * processor; otherwise it returns the processor's result. Passing a node that is not a FileNode
   * throws a ClassCastException.
   */
  public boolean deleteNode(final IdeNode ideNode, final NodeServiceParams params) throws Exception {
    final FileNode node = (FileNode) ideNode;
    final RootFolderNode root = node.getRootFolderNode();

    if (root == null)
      return false;

    final IoProcessor processor = root.getResourceProcessor();

    if (processor == null)
      return false;

    try {
      processor.connect(root.getUrl(),
          root.getUser(),
          root.getPassword(),
          root.getPassiveMode(), null, null);

      // The folder comes from the node's full name, normalized and with Unix separators, while the
      // file name comes from getName rather than from the full name.
      return processor.delete(FilenameUtils.separatorsToUnix(FilenameUtils.normalize(FilenameUtils.getFullPath(node.getFullFileName()))),
          node.getName());
    } finally {
      processor.disconnect();
    }
  }

  public IdeNode expandNode(final IdeNode ideNode)
      throws Exception {
    return ideNode;
  }

  public IdeNode persistNode(final IdeNode ideNode, final NodeServiceParams params)
      throws Exception {

    return ideNode;
  }

  public IdeNode populateNode(
      final IdeNode ideNode, final NodeServiceParams params)
      throws Exception {
    return ideNode;
  }
}
