package com.solnolix.ide.node.file;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.file.service.FileNodeImageService;
import com.solnolix.mvc.model.Getter;
import com.solnolix.service.Service;
import com.solnolix.util.TypedKeyValue;

import java.util.List;

/**
 * FileNodeImage is a node for image files.
 */
public class FileNodeImage
    extends FileNode
{
  private static final String EDITOR_CLASS_NAME =
      "com.solnolix.ide.node.file.view.FileNodeImageEditor";

  public FileNodeImage()
  {
    setName("Image File");
  }

  /**
   * This nodes cannot be added to any  node
   *
   * @return null
   */
  public List<TypedKeyValue<Class<? extends IdeNode>, Integer>> canBeAddedTo()
  {
    // Overrides FileNode's list, so image nodes cannot be added under any node.
    return null;
  }

  /**
   * Returns editor class to use with this type of the node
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
    // The same image service serves every serviceType.
    return FileNodeImageService.class;
  }

  @Getter(name = FileNode.EDITOR_TYPE)
  public String getEditorType()
  {
    // Fixed type, so getIconPath always gives file-image.gif whatever the attribute holds.
    return "Image";
  }
}
