package com.solnolix.ide.node.file;

/**
 * FileNodeUnknown is a node for files of unknown type.
 */
public class FileNodeUnknown
    extends FileNodeText
{
  /**
   * No param constructor.
   */
  public FileNodeUnknown()
  {
    setName("Unknown File Type");
  }

  /**
   * Files of unknown type are treated as binary
   *
   * @return true
   */
  public boolean isBinary()
  {
    // Being binary, this node keeps the default file icon in getIconPath.
    return true;
  }
}
