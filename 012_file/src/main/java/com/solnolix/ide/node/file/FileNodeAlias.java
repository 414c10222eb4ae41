package com.solnolix.ide.node.file;

import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.connector.DataSetConnectorParams;
import com.solnolix.etl.metadata.FileMetadata;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.file.service.FileNodeAliasService;
import com.solnolix.ide.widget.datasetviewer.view.IDataSetDataGrid;
import com.solnolix.service.Service;
import com.solnolix.util.TypedKeyValue;

import java.util.List;

/**
 * FileNodeAlias is a node that contains
 * metadata about the file. This is a based class for all
 * file based meta data nodes.
 */
public abstract class FileNodeAlias
    extends FileNode
    implements IDataSetDataGrid
{
  private static final String EDITOR_CLASS_NAME =
      "com.solnolix.ide.node.file.view.FileNodeAliasEditor";

  /**
   * This nodes cannot be added to any  node
   *
   * @return null
   */
  public List<TypedKeyValue<Class<? extends IdeNode>, Integer>> canBeAddedTo()
  {
    // Overrides FileNode's folder and file list, so alias nodes cannot be added under any node.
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
    return FileNodeAliasService.class;
  }

  /**
   * Each subclass supplies the metadata, the connector and the connector params for its file
   * format.
   */
  public abstract FileMetadata getFileMetadata();

  public abstract DataSetConnector<DataSetConnectorParams, ?>
  getDataSetConnector();

  /**
   * Builds params for the named data set inside this node's file.
   */
  public abstract DataSetConnectorParams getDataSetConnectorParams(
      final String dataSetName);
}
