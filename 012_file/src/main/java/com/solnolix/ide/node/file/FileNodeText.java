package com.solnolix.ide.node.file;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.file.service.FileNodeTextService;
import com.solnolix.service.Service;
import com.solnolix.ui.common.IText;
import com.solnolix.util.TypedKeyValue;

import java.util.List;

/**
 * FileNodeText is a node that contains
 * the text file. It's a text file.
 */
public class FileNodeText
    extends FileNode
    implements IText
{
  private static final String EDITOR_CLASS_NAME =
      "com.solnolix.ide.node.file.view.FileNodeTextEditor";

  /**
   * No parameter constructor
   */
  public FileNodeText()
  {
    setName("Text File");
  }

  /**
   * This nodes cannot be added to any  node
   *
   * @return null
   */
  public List<TypedKeyValue<Class<? extends IdeNode>, Integer>> canBeAddedTo()
  {
    // Overrides FileNode's list, so text nodes cannot be added under any node.
    return null;
  }

  /**
   * Returns editor class to use with this type of the node to edit node
   * data
   *
   * @return editor class
   */
  public String getEditorClass()
  {
    return EDITOR_CLASS_NAME;
  }

  /**
   * Gets class of the service associated with this node
   *
   * @return service class
   */
  public Class<? extends Service> getServiceClass(final String serviceType)
  {
    // The same text service serves every serviceType.
    return FileNodeTextService.class;
  }

  /**
   * This is a text file node
   *
   * @return false
   */
  public boolean isBinary()
  {
    // Because this is false, getIconPath picks the icon from the editor type.
    return false;
  }
}
