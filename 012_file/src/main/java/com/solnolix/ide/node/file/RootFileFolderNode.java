/*
 * Root folder for a directory on the local file system, read through the "file" IO processor. Its
 * path is stored with the node. It is permitted only when the inherited check passes and the
 * configuration runs as a client.
 */
package com.solnolix.ide.node.file;

import com.solnolix.config.SystemConfig;
import com.solnolix.io.IoProcessor;
import com.solnolix.io.IoProcessorFactory;
import com.solnolix.service.ServiceProxyLocal;

public class RootFileFolderNode extends RootFolderNode {
  private static final String ICON_PATH = "com/solnolix/ide/node/file/images/file_system.gif";
  private static final String EDITOR_CLASS_NAME = "com.solnolix.ide.node.file.view.RootFileFolderNodeEditor";

  public RootFileFolderNode() {
    this("Local Folder");
  }

  public RootFileFolderNode(final String name) {
    super(name);
  }

  public String getEditorClass() {
    return EDITOR_CLASS_NAME;
  }

  public String getIconPath() {
    return ICON_PATH;
  }

  public String getProcessorType() {
    return "Local Folder";
  }

  public IoProcessor getResourceProcessor() {
    return IoProcessorFactory.instance().getIoProcessor("file");
  }

  /**
   * Only expandNode is sent through the local service proxy; unlike the FolderNode version, no
   * ancestor lookup is done and every other method gets null.
   */
  public String getServiceProxyClassName(final String method) {
    if ("expandNode".equals(method))
      return ServiceProxyLocal.class.getName();

    return null;
  }

  public void init() {
  }

  public boolean isPermitted() {
    // Both conditions must hold, so this root is never permitted outside a client configuration.
    return super.isPermitted() && SystemConfig.instance().isClient();
  }

  public boolean storePath() {
    return true;
  }

  public boolean supportsDirrectDownload() {
    return false;
  }
}
