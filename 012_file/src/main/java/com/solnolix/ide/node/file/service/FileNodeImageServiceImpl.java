/*
 * Loads an image file node as raw bytes from the root folder's storage; saving is a no-op.
 */
package com.solnolix.ide.node.file.service;

import com.solnolix.ide.node.file.FileNode;
import com.solnolix.ide.node.file.RootFolderNode;
import com.solnolix.io.IoProcessor;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.Utils;

import java.io.InputStream;

/**
 * {@link FileNodeImageService} implementation.
 */

public class FileNodeImageServiceImpl extends FileNodeServiceImpl implements FileNodeImageService {

  public FileNodeImageServiceImpl() {
    super();
  }

  /**
   * Connects with the root's URL, credentials and passive-mode flag, splits the node's full name
   * into folder and file name, and returns the bytes read from that stream. It returns null when
   * the root, the processor or the stream is missing.
   */
  public Object open(final FileNode node, final Object parameters) throws Exception {
    final RootFolderNode root = node.getRootFolderNode();

    if (root == null)
      return null;

    final IoProcessor processor = root.getResourceProcessor();

    if (processor == null)
      return null;

    InputStream input = null;

    try {
      processor.connect(root.getUrl(),
          root.getUser(),
          root.getPassword(),
          root.getPassiveMode(), null, null);

      final String fromFolder = FilenameUtils.getFullPath(node.getFullFileName());
      final String fileName =
          FilenameUtils.getName(node.getFullFileName());

      input = processor.get(fromFolder, fileName);

      if (input == null)
        return null;
      else {
        final Object ret = Utils.readBytesFromInputStream(input, true);

        // done() follows only a complete read and is skipped if reading throws; the finally block
        // disconnects in either case.
        processor.done();

        return ret;
      }
    } finally {
      processor.disconnect();
    }
  }

  /**
   * Empty body, so image content is never written back through this service.
   */
  public void save(final Object value, final FileNode node) throws Exception {

  }
}
