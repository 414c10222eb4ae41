/*
 * Reads and writes text file nodes through the root folder's IoProcessor. open fetches the file as
 * text with a size limit taken from ContentNodeConfig, and save uploads the string form of a value
 * under the same folder and name. Both return early without connecting when the root or its
 * processor is missing, and both disconnect in a finally block.
 */
package com.solnolix.ide.node.file.service;

import com.solnolix.ide.node.file.FileNode;
import com.solnolix.ide.node.file.RootFolderNode;
import com.solnolix.ide.node.file.config.ContentNodeConfig;
import com.solnolix.io.IoProcessor;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.Utils;

import java.io.InputStream;

/**
 * {@link FileNodeTextService} implementation.
 */

public class FileNodeTextServiceImpl extends FileNodeServiceImpl implements FileNodeTextService {

  public FileNodeTextServiceImpl() {
    super();
  }

  /**
   * Returns null when the root, the processor or the file stream is missing; otherwise it returns
   * the text that readTextFromStream produces under the size limit.
   */
  public Object open(final FileNode node, final Object parameters) throws Exception {
    final RootFolderNode root = node.getRootFolderNode();

    if (root == null)
      return null;

    final IoProcessor processor = root.getResourceProcessor();

    if (processor == null)
      return null;

    try {
      processor.connect(root.getUrl(),
          root.getUser(),
          root.getPassword(),
          root.getPassiveMode(), null, null);

      final String fromFolder = FilenameUtils.getFullPath(node.getFullFileName());
      final String fileName =
          FilenameUtils.getName(node.getFullFileName());

      final InputStream input = processor.get(fromFolder, fileName);

      if (input == null)
        return null;
      else {
        // For example, a setting of 64 gives a limit of 65536, while 0 or -1 reaches
        // readTextFromStream unchanged.
        final int maxSize = ContentNodeConfig.getMaxFileSize();

        // max size is in kilobytes; non-positive values are passed as is
        final long size = maxSize <= 0 ? maxSize : maxSize * 1024;

        final Object ret = FileUtils.readTextFromStream(input,
            size);

        // done() is called only after the full read succeeds; if reading throws, only the
        // disconnect in finally runs.
        processor.done();

        return ret;
      }
    } finally {
      processor.disconnect();
    }
  }

  /**
   * Returns without writing anything when the root or its processor is missing.
   */
  public void save(final Object value, final FileNode node) throws Exception {
    final RootFolderNode root = node.getRootFolderNode();

    if (root == null)
      return;

    final IoProcessor processor = root.getResourceProcessor();

    if (processor == null)
      return;

    try {
      processor.connect(root.getUrl(),
          root.getUser(),
          root.getPassword(),
          root.getPassiveMode(), null, null);

      final String toFolder = FilenameUtils.getFullPath(node.getFullFileName());
      final String fileName =
          FilenameUtils.getName(node.getFullFileName());

      // A null value is uploaded as an empty string, so the file is written with no content
      // instead of failing.
      processor.put(toFolder, fileName, Utils.getInputStreamFromString(
          value != null ? value.toString() : ""));
    } finally {
      processor.disconnect();
    }
  }
}
