/*
 * Runs a tabbed data viewer in which each tab shows the rows of one table-like metadata node.
 * MetadataNodeManager maps every open TableMetadataNode to a MetadataNodeTab, which keeps that
 * node's driver, SQL parser, filter text, order-by text and grid defaults, and it tracks which
 * node is current. The view-action methods work on the current tab. refresh builds a query or a
 * connector request from it and runs a ViewServiceAdapter, whose execute fetches the data and
 * whose done or onException pushes the outcome into the viewer. Tabs are added by opening a node
 * selector with this object as its callback, which later calls setNode.
 */
package com.solnolix.ide.plugin.sqldeveloper.controller;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.connector.service.ConnectorRequest;
import com.solnolix.etl.connector.service.ConnectorService;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.driver.GenericJdbcDriver;
import com.solnolix.etl.parser.SqlParser;
import com.solnolix.etl.sql.connection.AliasSessionConnectionProvider;
import com.solnolix.etl.sql.connection.SessionConnectionProvider;
import com.solnolix.etl.sql.service.SqlRequest;
import com.solnolix.etl.sql.service.SqlResult;
import com.solnolix.etl.sql.service.SqlService;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.IdeNodeUtils;
import com.solnolix.ide.node.alias.AliasFolderNode;
import com.solnolix.ide.node.alias.AliasNode;
import com.solnolix.ide.node.alias.AliasesNode;
import com.solnolix.ide.node.alias.MetadataNode;
import com.solnolix.ide.node.alias.TableMetadataNode;
import com.solnolix.ide.node.root.RootNode;
import com.solnolix.ide.plugin.NodeManager;
import com.solnolix.ide.plugin.NodeTab;
import com.solnolix.ide.plugin.sqldeveloper.config.DataViewerConfig;
import com.solnolix.ide.plugin.sqldeveloper.model.GridDefaultsModel;
import com.solnolix.ide.plugin.sqldeveloper.resource.SqlDeveloperResource;
import com.solnolix.ide.plugin.sqldeveloper.view.DataViewer;
import com.solnolix.ide.widget.datasetviewer.config.DataSetViewerConfig;
import com.solnolix.ide.widget.datasetviewer.controller.DataSetViewerControllerAdapter;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.ide.widget.nodeselector.controller.NodeSelectorCallback;
import com.solnolix.ide.widget.nodeselector.util.NodeSelectorUtils;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ConvertForStorage;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.service.ServiceFactory;
import com.solnolix.storage.StorageManager;
import com.solnolix.util.DataSetRowSorter;
import com.solnolix.util.Utils;
import com.solnolix.util.concurrent.ConcurrentAdapter;
import com.solnolix.util.concurrent.ConcurrentFeature;
import com.solnolix.util.factory.ObjectFactory;
import com.solnolix.util.log.Logger;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.table.TableModel;

/**
 * Viewer of any data set.
 */
public class DataViewerControllerAdapter extends DataSetViewerControllerAdapter implements NodeSelectorCallback,
        DataSetTable {
  //commands
  public static final String ADD_VIEW_CMD = "addviewcmd";
  /**
   * These command names are shared by the ViewAction and ConvertForStorage annotations below and
   * by the keystroke actions bound in the constructor.
   */
  public static final String VIEW_DATA_CMD = "viewdatacmd";
  public static final String ORDER_BY = "orderbydataviewer";
  public static final String CONDITIONS = "conditionsdataviewer";
  public static final String DEFAULTS_CMD = "defaultsdataviewer";

  /**
   * This is null in client-server mode. Otherwise one alias-based provider is shared by every
   * SqlRequest built in refresh and by the cancel call in ViewServiceAdapter.
   */
  private final SessionConnectionProvider<Alias> _connectionProvider =
          !SystemConfig.instance().isClientServer() ?
                  new AliasSessionConnectionProvider() : null;

  private final MetadataNodeManager _nodeManager = new MetadataNodeManager();

  private final DataViewer _dataViewer;

  /**
   * Keeps the node-to-tab state for the viewer. Every getCurrent accessor returns null when no
   * current node is set, and otherwise reads the tab mapped to that node.
   */
  public class MetadataNodeManager
          extends NodeManager<TableMetadataNode, MetadataNodeTab> {
    @Override
    public MetadataNodeTab createNodeTab(final TableMetadataNode node) {
      return new MetadataNodeTab(node);
    }

    public String getCurrentConditions() {
      return _currentNode == null ?
              null : _mapping.get(_currentNode)._conditions;
    }

    public Driver getCurrentDriver() {
      return _currentNode == null ? null : _mapping.get(_currentNode)._driver;
    }

    public String getCurrentOrderBy() {
      return _currentNode == null ?
              null : _mapping.get(_currentNode)._orderBy;
    }

    public SqlParser getCurrentSqlParser() {
      return _currentNode == null ?
              null : _mapping.get(_currentNode)._sqlParser;
    }

    public GridDefaultsModel getGridDefaults() {
      return getGridDefaults(_currentNode);
    }

    /**
     * A null node gives null without looking anything up in the mapping.
     */
    public GridDefaultsModel getGridDefaults(final TableMetadataNode node) {
      return node == null ? null : _mapping.get(node)._defaultsModel;
    }

    @Override
    public TableMetadataNode getNode(final IdeNode ideNode) {
      // Maps an arbitrary IDE node to the TableMetadataNode used as the key of the tab mapping,
      // through IdeNodeUtils.getNearestNodeByType.
      return (TableMetadataNode) IdeNodeUtils.getNearestNodeByType(
              ideNode, TableMetadataNode.class);
    }

    /**
     * Any value that is not a TableMetadataNode, including null, clears the current node, after
     * which every current-tab accessor returns null.
     */
    public void setCurrentNode(final IdeNode value) {
      if (value instanceof TableMetadataNode)
        _currentNode = (TableMetadataNode) value;
      else
        _currentNode = null;
    }
  }

  /**
   * Holds the state for one tab, created for a node by createNodeTab. Conditions and order-by
   * start as null and are filled in by the storage converters or by refresh.
   */
  private class MetadataNodeTab extends NodeTab {
    Driver _driver = null;
    SqlParser _sqlParser = null;
    String _conditions;
    String _orderBy;
    GridDefaultsModel _defaultsModel;

    private MetadataNodeTab(final TableMetadataNode ideNode) {
      // The driver and parser are instantiated through ObjectFactory from class names stored on
      // the node, and GenericJdbcDriver's class name is also passed when creating the driver.
      _driver =
              (Driver) ObjectFactory.instance().get(ideNode.getEtlDriver(),
                      GenericJdbcDriver.class.getName(), true);
      _sqlParser = (SqlParser) ObjectFactory.instance().get(
              ideNode.getSqlParser(), true);
      _conditions = null;
      _orderBy = null;
      // Grid defaults come from stored integer properties, each paired with the matching
      // DataSetViewerConfig constant: default rows, rows per page, columns per row and maximum
      // column length.
      _defaultsModel = new GridDefaultsModel(
              StorageManager.instance().getIntProperty("datasetviewer.defaultrows", DataSetViewerConfig.DEF_MAX_ROWS),
              StorageManager.instance().getIntProperty("datasetviewer.defaultpagerows", DataSetViewerConfig.DEF_MAX_ROWS_PER_PAGE),
              StorageManager.instance().getIntProperty("datasetviewer.defaultcols", DataSetViewerConfig.DEF_MAX_COLS_PER_ROW),
              StorageManager.instance().getIntProperty("datasetviewer.maxcollength", DataSetViewerConfig.DEF_MAX_COL_LENGTH));
    }

    public void free() {
    }
  }

  /**
   * Background job for one refresh. execute fetches the data into _sqlResult, and then done or
   * onException hands the outcome to the viewer. _sqlService is set only on the database path,
   * which is what canceled relies on.
   */
  private class ViewServiceAdapter extends ConcurrentAdapter {
    SqlRequest _sqlRequest;
    SqlResult _sqlResult;

    SqlService _sqlService;

    TableMetadataNode _node;

    ViewServiceAdapter(final SqlRequest sqlRequest,
                       final TableMetadataNode node) {
      _sqlRequest = sqlRequest;
      _node = node;
      _sqlResult = null;
    }

    public void canceled() {
      // Only a database fetch that has already obtained its SqlService is cancelled; connector
      // fetches are not touched.
      if (_node.getConnectionParams().isDbConnection() && _sqlService != null)
        _sqlService.cancel(_connectionProvider);
    }

    public void done() {
      try {
        // The defaults are read from whichever node is current at the moment done runs.
        final GridDefaultsModel defaults = _nodeManager.getGridDefaults();

        if (_sqlResult == null) {
          //an error here
          return;
        }

        final Iterator<DataSet> iterator =
                _sqlResult.getDataSets().values().iterator();

        if (!iterator.hasNext()) {
          //data set not found - an error
          return;
        }

        // Only the first data set returned by the map's iterator is displayed. Its columns per
        // row, rows per page and maximum column width come from the current grid defaults.
        final DataSet ds = iterator.next();
        init(ds, defaults.getColsPerRow().intValue(), defaults.getRowsPerPage().intValue(),
                defaults.getMaxColWidth().intValue());
      } finally {
        // This runs on every exit, including the early returns above, so the viewer's UI is
        // updated whether or not data arrived.
        _dataViewer.updateUi();
      }
    }

    public void execute() throws Exception {
      if (_node.getConnectionParams().isDbConnection()) {
        _sqlService = ServiceFactory.getService(SqlService.class);

        _sqlResult = _sqlService.executeSql(_sqlRequest);

        // A result that carries an exception is rethrown so that onException handles it, with
        // _sqlResult still set so its result text can be shown.
        if (_sqlResult.getException() != null)
          throw _sqlResult.getException();

        final Map<String, DataSet> dataSets = _sqlResult.getDataSets();

        // Every returned data set is renamed to the node's object name.
        for (DataSet ds : dataSets.values())
          ds.setName(_node.getObjectName());
      } else {
        final ConnectorService connectorService =
                ServiceFactory.getService(ConnectorService.class);

        // The connector path has no SQL. The row limit comes from the current grid defaults, and
        // the object is identified by the node's object name and owner name.
        final ConnectorRequest connectorRequest =
                new ConnectorRequest(
                        _sqlRequest.getDriver(),
                        _nodeManager.getGridDefaults().getMaxRows().intValue(),
                        null,
                        _node.getConnectorClassName(),
                        _node.getDataSetConnectorParams(),
                        _node.getObjectName(),
                        _node.getObjectOwnerName());

        // The filter and the sort use the current tab's text, which refresh copies from the viewer
        // beforehand. Blank text is skipped.
        if (!Utils.isNothing(getNodeManager().getCurrentConditions()))
          connectorRequest.setFilter(getNodeManager().getCurrentConditions());

        final DataSet ds = connectorService.populateDataSet(connectorRequest);

        // Sorting is applied to the data set after the connector has populated it, not passed to
        // the connector.
        if (!Utils.isNothing(getNodeManager().getCurrentOrderBy()))
          ds.sortByString(getNodeManager().getCurrentOrderBy());

        final Map<String, DataSet> dataSets = new HashMap();

        dataSets.put(_node.getObjectName(), ds);

        // The data set is wrapped like a SQL result so that done handles both paths the same way.
        _sqlResult = new SqlResult(null, dataSets);
      }
    }

    public void onException(Throwable e) {
      // Any database work still running is cancelled before the error is reported.
      canceled();

      Logger.log(3, this, SqlDeveloperResource.ERROR_EXECUTING_SQL_MSG.getValue(), e);

      // Prefers the result text of a stored SqlResult, such as one whose exception execute
      // rethrew, and otherwise shows the exception's own text.
      String result = _sqlResult != null ? _sqlResult.getResult() : e.toString();

      init(null, "Error", result, -1);

      _dataViewer.updateUi();
    }
  }

  /**
   * Binds the add, refresh and grid-defaults keystrokes from DataViewerConfig to actions that call
   * the matching view-action methods, with a null controller and the action itself as source.
   */
  public DataViewerControllerAdapter(final DataViewer dataViewer) {
    _dataViewer = dataViewer;

    final Action refreshAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        refresh(null, this, VIEW_DATA_CMD);
      }
    };

    final Action gridDefaultsAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        setDefaults(null, this, DEFAULTS_CMD);
      }
    };

    final Action addAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        addTab(null, this, ADD_VIEW_CMD);
      }
    };

    addKeyStroke(DataViewerConfig.getAddKeyStroke(), addAction);
    addKeyStroke(DataViewerConfig.getRefreshKeyStroke(), refreshAction);
    addKeyStroke(DataViewerConfig.getGridDefaultsKeyStroke(),
            gridDefaultsAction);
  }

  @ViewAction(name = ADD_VIEW_CMD)
  public boolean addTab(final Controller controller, final Object source,
                        final String attributeName) {

    // These are flags per node class, passed to NodeSelectorUtils.getIdeModel. TableMetadataNode
    // is the only class mapped to false.
    Map<Class<? extends IdeNode>, Boolean> allowedNodes = new HashMap<>();

    allowedNodes.put(RootNode.class, true);
    allowedNodes.put(AliasesNode.class, true);
    allowedNodes.put(AliasFolderNode.class, true);
    allowedNodes.put(AliasNode.class, true);
    allowedNodes.put(MetadataNode.class, true);
    allowedNodes.put(TableMetadataNode.class, false);

    final IdeModel newIdeModel =
            NodeSelectorUtils.getIdeModel(allowedNodes, null, true);

    // This object is passed as the NodeSelectorCallback that the class implements.
    _dataViewer.addTab(newIdeModel, this);
    return true;
  }

  /**
   * Stores the edited filter text in the current tab and returns the input unchanged. With no
   * current tab the input is only passed through, and a null input clears the stored filter.
   */
  @ConvertForStorage(name = CONDITIONS)
  public Object conditionsChanged(final Controller controller,
                                  final String attributeName,
                                  final Object input) {
    MetadataNodeTab metadataNodeTab = _nodeManager.getCurrentTab();
    if (metadataNodeTab == null)
      return input;

    metadataNodeTab._conditions = input == null ? null : input.toString();

    return input;
  }

  public DataSet getDataSet() {
    return _dataViewer.getDataSet();
  }

  public DataSetRowSorter getDataSetRowSorter() {
    return _dataViewer.getDataSetRowSorter();
  }

  public Driver getDriver() {
    return _nodeManager.getCurrentDriver();
  }

  public MetadataNodeManager getNodeManager() {
    return _nodeManager;
  }

  /**
   * Only TableMetadataNode is listed as a selectable type, with a null value.
   */
  public Map<Class<? extends IdeNode>, Object> getSelectable() {
    final Map<Class<? extends IdeNode>, Object> selectable = new HashMap();
    selectable.put(TableMetadataNode.class, null);

    return selectable;
  }

  public int getSelectedColumn() {
    return _dataViewer.getSelectedColumn();
  }

  public DataSet getSelectedDataSet() {
    return _dataViewer.getSelectedDataSet();
  }

  public int getSelectedRow() {
    return _dataViewer.getSelectedRow();
  }

  public TableModel getTableModel() {
    return _dataViewer.getTableModel();
  }

  public String getTableName() {
    return _dataViewer.getTableName();
  }

  public String getTabName(TableMetadataNode node) {
    return node.getFullNameName();
  }

  public String getTitle() {
    return SqlDeveloperResource.SELECT_VIEW_TITLE.getValue();
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    return _dataViewer.getValueAt(rowIndex, columnIndex);
  }

  public boolean isCloseOnOk() {
    return true;
  }

  public boolean isSelectable(final IdeNode ideNode) {
    return true;
  }

  /**
   * Follows the same pattern as conditionsChanged, but for the order-by text.
   */
  @ConvertForStorage(name = ORDER_BY)
  public Object orderByChanged(final Controller controller,
                               final String attributeName,
                               final Object input) {
    MetadataNodeTab metadataNodeTab = _nodeManager.getCurrentTab();
    if (metadataNodeTab == null)
      return input;

    metadataNodeTab._orderBy = input == null ? null : input.toString();

    return input;
  }

  @ViewAction(name = VIEW_DATA_CMD)
  public boolean refresh(final Controller controller, final Object source,
                         final String attributeName) {

    final MetadataNodeTab nodeTab = _nodeManager.getCurrentTab();
    // With no current tab there is nothing to fetch, and true is still returned.
    if (nodeTab == null)
      return true;

    // The viewer's current filter and order text are saved into the tab first. Both the SQL built
    // here and the connector path in ViewServiceAdapter, which reads them back through the node
    // manager, then use what is on screen.
    nodeTab._conditions = _dataViewer.getConditions();
    nodeTab._orderBy = _dataViewer.getOrderBy();

    final Driver driver = nodeTab._driver;
    final SqlParser sqlParser = nodeTab._sqlParser;

    final int maxRows = _nodeManager.getGridDefaults().getMaxRows().intValue();

    String cond = Utils.makeString(nodeTab._conditions);
    String orderBy = Utils.makeString(nodeTab._orderBy);

    final TableMetadataNode node =
            _nodeManager.getCurrentNode();

    String sql = null;

    // Only database connections get SQL. For other nodes sql stays null and execute uses the
    // connector instead.
    if (node.getConnectionParams().isDbConnection()) {
      final String topSelect = driver.getTopSelectClause(maxRows);
      final String topWhere = driver.getTopWhereClause(maxRows);
      final String topTrail = driver.getTopTrailClause(maxRows);

      // If the driver puts its row limit in a WHERE clause, the user condition is joined to it
      // with "and"; otherwise the condition opens the WHERE clause.
      if (!Utils.isNothing(cond)) {
        if (Utils.isNothing(topWhere))
          cond = "where " + cond;
        else
          cond = "and " + cond;
      }

      if (!Utils.isNothing(orderBy))
        orderBy = "order by " + orderBy;

      boolean skipSelect = false;

      // A top-select clause that already contains "select", in any letter case, takes the place of
      // the leading select keyword.
      if (!Utils.isNothing(topSelect))
        skipSelect = topSelect.toLowerCase().indexOf("select") >= 0;

      // Example: with no top-select or top-where clause, a trail clause of "limit 100", condition
      // "id > 5" and order "name", the result is "select * from T  where id > 5 order by name
      // limit 100". Here T is the driver's table name for the node's full object name.
      sql = ((!Utils.isNothing(topSelect)) ? topSelect : "") +
              ((!skipSelect) ? "select " : " ") + "* from " +
              driver.getTableName(node.getFullObjectName()) +
              " " + ((!Utils.isNothing(topWhere)) ? topWhere : "") + " " +
              cond + " " + orderBy +
              ((Utils.isNothing(topTrail)) ? "" : " " + topTrail);
    }

    // The request carries the row limit and the shared connection provider. On the connector path
    // only its driver is read back, to build the ConnectorRequest.
    final SqlRequest sqlRequest =
            new SqlRequest(_connectionProvider, node, sqlParser,
                    driver, null, sql, false,
                    false, true, maxRows);

    final ViewServiceAdapter serviceAdapter =
            new ViewServiceAdapter(sqlRequest, node);

    final ConcurrentFeature concurrentFeature =
            new ConcurrentFeature(DataViewerConfig.isShowProgress());

    concurrentFeature.setMessage(
            SqlDeveloperResource.FETCHING_DATA_MSG.getValue());

    // Runs the adapter through a ConcurrentFeature that shows the fetching message, with the
    // progress display switched on or off by DataViewerConfig.isShowProgress.
    serviceAdapter.executeAndWait(concurrentFeature);

    return true;
  }

  public void setDataSet(final DataSet dataSet) {
    _dataViewer.setDataSet(dataSet);
  }

  @ViewAction(name = DEFAULTS_CMD)
  public boolean setDefaults(final Controller controller, final Object source,
                             final String attributeName) {

    // Hands the current tab's own GridDefaultsModel to the viewer; with no current node this is
    // null.
    _dataViewer.setDefaults(_nodeManager.getGridDefaults());

    return true;
  }

  public void setNode(final IdeNode ideNode) {
    // Suffixes the name with the manager's counter and then increments it. For example, with the
    // counter at 4, a node named ORDERS becomes ORDERS-4 and the counter moves to 5, so tabs for
    // the same table get distinct names.
    ideNode.setName(ideNode.getName() + "-" + _nodeManager.getGlobalCounter());
    _nodeManager.setGlobalCounter(_nodeManager.getGlobalCounter() + 1);
    _dataViewer.addTab(ideNode);
  }

  public void setSelectedCell(int row, int col) {
    _dataViewer.setSelectedCell(row, col);
  }

  public void setSelectedRow(final int index) {
    _dataViewer.setSelectedRow(index);
  }
}
