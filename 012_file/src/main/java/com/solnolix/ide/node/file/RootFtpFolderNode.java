/*
 * Root folder for an FTP site whose path is stored with the node. Its IO processor is requested
 * from the factory as "ftp", together with the proxy URL and the proxy port, or -1 when no port is
 * set. Direct download is not supported, and getHiddenAttributes returns null.
 */
package com.solnolix.ide.node.file;

import com.solnolix.io.IoProcessor;
import com.solnolix.io.IoProcessorFactory;

import java.util.Set;

public class RootFtpFolderNode extends RootFolderNode {
  private static final String ICON_PATH = "com/solnolix/ide/node/file/images/ftp.png";

  public RootFtpFolderNode() {
    this("Ftp site");
  }

  public RootFtpFolderNode(final String name) {
    super(name);
  }

  public Set<String> getHiddenAttributes() {
    return null;
  }

  public String getIconPath() {
    return ICON_PATH;
  }

  public String getProcessorType() {
    return "Ftp site";
  }

  public IoProcessor getResourceProcessor() {
    return IoProcessorFactory.instance().getIoProcessor("ftp", getProxyUrl(), getProxyPort() != null ? getProxyPort().intValue() : -1);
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
