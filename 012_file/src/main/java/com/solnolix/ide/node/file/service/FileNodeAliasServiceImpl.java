/*
 * Opens an alias file node as a list of named data sets, one for each table listed in the file's
 * metadata. open connects to the root folder's storage through its IoProcessor and reads the file
 * once to get the table list. It then fetches the file again for each table and fills a new
 * DataSet through the node's DataSetConnector and a single GenericFileDriver. An optional
 * TypedKeyValue parameter supplies a filter, a sort field and the row index of the table they
 * apply to; saving does nothing.
 */
package com.solnolix.ide.node.file.service;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.connector.DataSetConnectorParams;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.driver.GenericFileDriver;
import com.solnolix.ide.node.file.FileNode;
import com.solnolix.ide.node.file.FileNodeAlias;
import com.solnolix.ide.node.file.RootFolderNode;
import com.solnolix.io.IoProcessor;
import com.solnolix.storage.StorageManager;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link FileNodeAliasService} implementation.
 */

public class FileNodeAliasServiceImpl extends FileNodeServiceImpl implements FileNodeAliasService {

  public FileNodeAliasServiceImpl() {
    super();
  }

  /**
   * Returns null, not an empty list, when the metadata, connector, root, processor or file stream
   * is missing, or when the table list has no rows or fewer than two columns; otherwise it returns
   * one entry for each named table that has connector params.
   */
  public Object open(final FileNode node, final Object parameters) throws Exception {
    final FileNodeAlias fileNode = (FileNodeAlias) node;

    if (fileNode.getFileMetadata() == null ||
        fileNode.getDataSetConnector() == null)
      return null;

    final RootFolderNode root = node.getRootFolderNode();

    if (root == null)
      return null;

    final IoProcessor processor = root.getResourceProcessor();

    if (processor == null)
      return null;

    final List<TypedKeyValue<String, DataSet>> result = new ArrayList<TypedKeyValue<String, DataSet>>();

    InputStream input = null;

    String conditions = null;
    String orderBy = null;
    int selected = 0;

    // Expected shape: the key is the filter text and the value pairs the sort field with the
    // selected row index. For example ("age > 5", ("name", 2)) filters and sorts only the table
    // named on row 2 of the table list. Any other parameter type leaves row 0 selected with no
    // filter and no sort.
    if (parameters instanceof TypedKeyValue) {
      final TypedKeyValue<String, TypedKeyValue<String, Integer>> keyValue =
          (TypedKeyValue<String, TypedKeyValue<String, Integer>>) parameters;

      conditions = keyValue.getKey();
      orderBy = keyValue.getValue().
          getKey();
      selected =
          keyValue.getValue().getValue();
    }

    try {
      processor.connect(root.getUrl(),
          root.getUser(),
          root.getPassword(),
          root.getPassiveMode(), null, null);

      final String fromFolder = FilenameUtils.getFullPath(node.getFullFileName());
      final String fileName =
          FilenameUtils.getName(node.getFullFileName());

      DataSet tables = null;

      input = processor.get(fromFolder, fileName);

      if (input == null)
        return null;

      // isOk becomes true only after getTablesByType returns, so a failed read still closes the
      // stream but skips processor.done().
      boolean isOk = false;

      try {
        tables = fileNode.getFileMetadata().getTablesByType(input, node.getFullFileName(),
            null, null);

        isOk = true;

        // table names are read from the second column, so at least two columns have to exist
        if (tables.getRecordCount() == 0 || tables.getFieldCount() < 2)
          return null;                                                 
      } finally {
        if (input != null)
          input.close();

        if (isOk)
          processor.done();
      }

      // The driver is fetched once from ObjectFactory and reused for every table.
      final Driver driver = (Driver) ObjectFactory.instance().get(GenericFileDriver.class.getName(), true);

      for (int row = 0; row < tables.getRecordCount(); row++) {
        // selected counts rows of the table list, including rows skipped here because their name
        // is empty.
        final Object value = tables.getFieldValue(row, 1);

        if (Utils.isNothing(value))
          continue;

        final String tableName = value.toString();
        final DataSetConnectorParams params = fileNode.getDataSetConnectorParams(tableName);

        if (params != null) {
          // The file is fetched again for each table, so every populate call reads the file from
          // its beginning on a stream of its own.
          input = processor.get(fromFolder, fileName);

          params.setInputStream(input);

          final DataSet dataSet = new DataSet();

          dataSet.setName(tableName);

          if (row == selected && !Utils.isNothing(conditions))
            dataSet.setFilter(conditions);

          // Row cap comes from the storage properties and is 10000 when that property is not set.
          params.setMaxRows(StorageManager.instance().getIntProperty("datasetviewer.defaultrows", 10000));

          ((DataSetConnector) fileNode.getDataSetConnector()).populate(params, dataSet, driver);

          processor.done();

          final TypedKeyValue<String, DataSet> keyValue = new TypedKeyValue(tableName, dataSet);

          // Sorting is skipped for an empty set, but the pair is added to the result either way,
          // so tables without rows still appear.
          if (keyValue != null && keyValue.getValue() != null && keyValue.getValue().getRecordCount() > 0) {
            if (row == selected && !Utils.isNothing(orderBy))
              keyValue.getValue().sortByString(orderBy);
          }

          result.add(keyValue);
        }
      }
    } finally {
      // Disconnect runs on every exit after connect is attempted, including the early null
      // returns.
      processor.disconnect();
    }

    return result;
  }

  public void save(final Object value, final FileNode node) throws Exception {

  }
}
