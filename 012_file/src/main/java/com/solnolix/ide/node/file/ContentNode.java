package com.solnolix.ide.node.file;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.ContainerNode;
import com.solnolix.ide.node.file.service.ContentNodeService;
import com.solnolix.service.Service;
import com.solnolix.util.TypedKeyValue;

import java.util.List;

/**
 * ContentNode is a container node for the content.
 */
public class ContentNode
    extends ContainerNode
{
  /**
   * Icon shown for this node; FileNode picks its icons by editor type instead.
   */
  private final static String ICON_PATH =
      "com/solnolix/ide/node/file/images/content.gif";

  /**
   * Column headers returned by getFields. The same array is handed to every caller, so writing
   * into it changes it for all ContentNode instances.
   */
  private static final String[] FIELDS =
      new String[]
          {
              "Name",
              "Type"
          };

  /**
   * Constructor
   */
  public ContentNode()
  {
    // The container is always named "Content".
    super("Content");
  }

  /**
   * getDistanceToRoot
   *
   * @return int
   * @see IdeNode
   */
  public int getDistanceToRoot()
  {
    // Fixed distance for this container. FileNode returns -1 instead.
    return 300;
  }

  /**
   * isExpandable
   *
   * @return boolean
   * @see IdeNode
   */
  public boolean isExpandable()
  {
    // Expandability is left to allowedToExpand in the container base, not fixed here.
    return allowedToExpand();
  }


  /**
   * getTitle
   *
   * @return String
   * @see IdeNode
   */
  public String getTitle()
  {
    return "View Content";
  }

  /**
   * getIconPath
   *
   * @return String
   * @see com.solnolix.ide.node.IdeNode
   */
  public String getIconPath()
  {
    return ICON_PATH;
  }

  /**
   * canBeDeleted
   *
   * @return boolean
   * @see IdeNode
   */
  public boolean canBeDeleted()
  {
    return false;
  }

  /**
   * canBePersisted
   *
   * @return boolean
   * @see com.solnolix.ide.node.IdeNode
   */
  public boolean canBePersisted()
  {
    return true;
  }

  /**
   * isAddAllowed
   *
   * @return boolean
   * @see IdeNode
   */
  public boolean isAddAllowed()
  {
    return true;
  }

  /**
   * getDisplayName
   *
   * @return String
   * @see IdeNode
   */
  public String getDisplayName()
  {
    return getName();
  }

  /**
   * Gets the list of node classes this node can be added to
   *
   * @return list of node classes
   * @see com.solnolix.ide.node.IdeNode
   */
  public List<TypedKeyValue<Class<? extends IdeNode>, Integer>>
  canBeAddedTo()
  {
    // Null means this node cannot be added under any node class.
    return null;
  }

  /**
   * Gets class of the service associated with this node
   *
   * @return service class
   */
  public Class<? extends Service> getServiceClass(final String serviceType)
  {
    // The same service serves every serviceType.
    return ContentNodeService.class;
  }

  public String[] getFields()
  {
    return FIELDS;
  }

  /**
   * Left empty: expanding loads no children here.
   */
  public void expandNode()
      throws Exception
  {
    // nothing
  }

  /**
   * Gets the license property name /key/
   *
   * @return property name
   */
  public String getLicensePropertyName()
  {
    return "content";
  }

  /**
   * Gets the name of the configuration file
   *
   * @return config file name
   */
  public String getConfigFileName()
  {
    return "com/solnolix/ide/node/file/config/config.properties";
  }

  /**
   * Gets the name of the XML configuration file
   *
   * @return config file name
   */
  public String getXmlConfigFileName()
  {
    return "com/solnolix/ide/node/file/config/content_node_config.xml";
  }

  /**
   * Gets the vendor name
   *
   * @return vendor name
   */
  public String getVendor()
  {
    return "Solnolix";
  }

  /**
   * Gets version
   *
   * @return version
   */
  public String getVersion()
  {
    return "3.2";
  }

  /**
   * Return name of the local unit class path ( main class)
   *
   * @return unit class path
   */
  public String getLocalUnitClassPath()
  {
    return "com.solnolix.ide.node.file";
  }
}
