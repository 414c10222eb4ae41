/*
 * Root folder for an SFTP site, with its own editor class and its path stored with the node. Its
 * IO processor is requested as "sftp" with the proxy URL and the proxy port, or -1 when the port
 * is missing. Direct download is turned off, as for FTP.
 */
package com.solnolix.ide.node.file;

import com.solnolix.io.IoProcessor;
import com.solnolix.io.IoProcessorFactory;

public class RootSftpFolderNode extends RootFolderNode {
  private static final String ICON_PATH = "com/solnolix/ide/node/file/images/sftp.gif";
  private static final String EDITOR_CLASS_NAME = "com.solnolix.ide.node.file.view.RootSftpFolderNodeEditor";

  public RootSftpFolderNode() {
    this("Sftp site");
  }

  public RootSftpFolderNode(final String name) {
    super(name);
  }

  public String getEditorClass() {
    return EDITOR_CLASS_NAME;
  }

  public String getIconPath() {
    return ICON_PATH;
  }

  public String getProcessorType() {
    return "Sftp site";
  }

  public IoProcessor getResourceProcessor() {
    return IoProcessorFactory.instance().getIoProcessor("sftp", getProxyUrl(), getProxyPort() != null ? getProxyPort().intValue() : -1);
  }

  public void init() {
  }

  public boolean storePath() {
    return true;
  }

  public boolean supportsDirrectDownload() {
    return false;
  }
}
