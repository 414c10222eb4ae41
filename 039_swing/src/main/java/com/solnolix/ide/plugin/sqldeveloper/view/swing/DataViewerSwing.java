package com.solnolix.ide.plugin.sqldeveloper.view.swing;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.Driver;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.alias.TableMetadataNode;
import com.solnolix.ide.plugin.sqldeveloper.config.DataViewerConfig;
import com.solnolix.ide.plugin.sqldeveloper.controller.DataViewerControllerAdapter;
import com.solnolix.ide.plugin.sqldeveloper.model.GridDefaultsModel;
import com.solnolix.ide.plugin.sqldeveloper.resource.SqlDeveloperResource;
import com.solnolix.ide.plugin.sqldeveloper.view.DataViewer;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.view.swing.IdeContentPanel;
import com.solnolix.ide.widget.datasetviewer.view.swing.DataSetViewerSwing;
import com.solnolix.ide.widget.nodeselector.controller.NodeSelectorCallback;
import com.solnolix.ide.widget.nodeselector.view.swing.NodeSelectorDialogSwing;
import com.solnolix.mvc.view.View;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.TButton;
import com.solnolix.ui.swing.common.TTabbedPane;
import com.solnolix.ui.swing.common.TTextField;
import com.solnolix.ui.swing.common.TToolBar;
import com.solnolix.ui.swing.common.UiStyleSwing;
import com.solnolix.util.DataSetRowSorter;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableModel;

/**
 * Swing data viewer: a grid per table (or other data source) opened, filled with the rows that
 * meet the conditions, in the order given. The conditions and order-by fields belong to the
 * selected tab.
 */
public class DataViewerSwing extends IdeContentPanel implements DataViewer {
    private static final long serialVersionUID = 1L;

    private final DataViewerControllerAdapter _controllerAdapter;

    private IdeControllerAdapter _ideControllerAdapter = null;

    private TButton _addButton;
    private TButton _refreshButton;
    private TButton _defaultsButton;
    private TTextField _conditionsField;
    private TTextField _orderByField;

    /**
     * Closing a tab goes through removeTab, so the node manager drops the node of the same index.
     */
    private final TTabbedPane _tabbedPane = new TTabbedPane() {
        private static final long serialVersionUID = 1L;

        @Override
        public void requesTabClose(final int index) {
            removeTab(index);
        }
    };

    public DataViewerSwing() {
        super(new BorderLayout());

        _tabbedPane.setVisible(false);
        _tabbedPane.addChangeListener(e -> tabChanged());

        final JPanel main = new JPanel(new BorderLayout());
        main.setBorder(new EmptyBorder(3, 3, 2, 3));
        main.add(_tabbedPane, BorderLayout.CENTER);

        add(createToolBar(), BorderLayout.NORTH);
        add(main, BorderLayout.CENTER);

        _controllerAdapter = new DataViewerControllerAdapter(this);
    }

    @Override
    public void addTab(final IdeModel model, final NodeSelectorCallback callback) {
        NodeSelectorDialogSwing.showDialog(model, _controllerAdapter.getSelectable(), callback);
    }

    /**
     * Opens a tab for the table of the node (the nearest table node up the tree) and fetches its
     * rows when previews are on, or selects its tab.
     */
    @Override
    public void addTab(final IdeNode ideNode) {
        final TableMetadataNode node = _controllerAdapter.getNodeManager().getNode(ideNode);

        if (node == null) {
            updateUi();
            return;
        }

        final int index = _controllerAdapter.getNodeManager().getNodeIndex(node);

        if (index >= 0) {
            _tabbedPane.setSelectedIndex(index);
            return;
        }

        try {
            // the node goes first: selecting the new tab makes the node of its index current
            _controllerAdapter.getNodeManager().addNode(node);

            final String name = _controllerAdapter.getTabName(node);

            _tabbedPane.setVisible(true);
            _tabbedPane.addTab(name, null, new DataSetViewerSwing(true), name, true);
            _tabbedPane.setSelectedIndex(_tabbedPane.getTabCount() - 1);

            if (DataViewerConfig.isPreview())
                _controllerAdapter.refresh(null, this, DataViewerControllerAdapter.VIEW_DATA_CMD);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(3, this,
                    SqlDeveloperResource.ERROR_EXECUTING_SQL_MSG.getValue(), ex);
        } finally {
            updateUi();
        }
    }

    @Override
    public TToolBar createToolBar() {
        final TToolBar toolBar = new TToolBar();

        _addButton = toolBar.addButton(DataViewerControllerAdapter.ADD_VIEW_CMD, "", null,
                ImageLocatorSwing.getIcon(UiResource.ADD_ICON.getValue()),
                ImageLocatorSwing.getIcon(UiResource.ADD_DISABLED_ICON.getValue()),
                SqlDeveloperResource.ADD_VIEW_TOOLTIP.getValue(), null, 5, true);

        _refreshButton = toolBar.addButton(DataViewerControllerAdapter.VIEW_DATA_CMD, "", null,
                ImageLocatorSwing.getIcon(IdeResource.REFRESH_ICON.getValue()),
                ImageLocatorSwing.getIcon(IdeResource.REFRESH_DISABLED_ICON.getValue()),
                SqlDeveloperResource.VIEW_DATA_TOOLTIP.getValue(), null, 5, true);

        toolBar.addSeparator();

        final JLabel conditionsLabel = new JLabel(SqlDeveloperResource.CONDITIONS_LABEL.getValue());
        conditionsLabel.setFont(UiStyleSwing.LABEL_FONT);
        toolBar.addComp(conditionsLabel, 0, 5);

        _conditionsField = new TTextField();
        _conditionsField.setName(DataViewerControllerAdapter.CONDITIONS);
        _conditionsField.setColumns(20);
        toolBar.addComp(_conditionsField, 1.0, 5);

        final JLabel orderByLabel = new JLabel(SqlDeveloperResource.ORDER_BY_LABEL.getValue());
        orderByLabel.setFont(UiStyleSwing.LABEL_FONT);
        toolBar.addComp(orderByLabel, 0, 5);

        _orderByField = new TTextField();
        _orderByField.setName(DataViewerControllerAdapter.ORDER_BY);
        _orderByField.setColumns(15);
        toolBar.addComp(_orderByField, 1.0, 5);

        toolBar.addSeparator();

        _defaultsButton = toolBar.addButton(DataViewerControllerAdapter.DEFAULTS_CMD, "", null,
                ImageLocatorSwing.getIcon(IdeResource.GRID_DEFAULTS_ICON.getValue()),
                ImageLocatorSwing.getIcon(IdeResource.GRID_DEFAULTS_DISABLED_ICON.getValue()),
                SqlDeveloperResource.GRID_DEFAULTS_TOOLTIP.getValue(), null, 0, true);

        toolBar.addHorizSeparator(0);

        setToolBar(toolBar);

        return toolBar;
    }

    /**
     * Opens a tab for the IDE's current node when it is (under) a table, else shows the tab last
     * used.
     */
    @Override
    public void display() {
        IdeNode node = _controllerAdapter.getNodeManager().getCurrentNode();

        if (_ideControllerAdapter != null
                && _controllerAdapter.getNodeManager().getNode(_ideControllerAdapter.getCurrentNode()) != null)
            node = _ideControllerAdapter.getCurrentNode();

        addTab(node);
    }

    @Override
    public String getCommonPropertyName() {
        return null;
    }

    @Override
    public String getConditions() {
        return _conditionsField.getText();
    }

    @Override
    public PluginControllerAdapter getControllerAdapter() {
        return _controllerAdapter;
    }

    @Override
    public int getNumberOfPanels() {
        return 1;
    }

    @Override
    public String getOrderBy() {
        return _orderByField.getText();
    }

    /**
     * @return the grid of the selected tab, or null
     */
    public DataSetViewerSwing getSelectedTab() {
        return getTab(_tabbedPane.getSelectedIndex());
    }

    /**
     * @return the grid at the index, or null when out of range
     */
    public DataSetViewerSwing getTab(final int index) {
        return index < 0 || index >= _tabbedPane.getTabCount() ? null
                : (DataSetViewerSwing) _tabbedPane.getComponentAt(index);
    }

    @Override
    public void init(final View view, final IdeNode ideNode, final IdeControllerAdapter ideControllerAdapter)
            throws Exception {
        // only the first adapter is kept
        if (_ideControllerAdapter == null)
            _ideControllerAdapter = ideControllerAdapter;
    }

    @Override
    public boolean keepAlive() {
        return false;
    }

    @Override
    public void registerControls(final View view) {
        super.registerControls(view);

        _controllerAdapter.addComponent(view, _addButton);
        _controllerAdapter.addComponent(view, _refreshButton);
        _controllerAdapter.addComponent(view, _defaultsButton);
        _controllerAdapter.addComponent(view, _conditionsField);
        _controllerAdapter.addComponent(view, _orderByField);

        _controllerAdapter.addControllerAdapters(view);
    }

    /**
     * Closes the tab at the index.
     */
    public void removeTab(final int index) {
        if (getTab(index) == null)
            return;

        // the node first: removing the tab selects another one, whose node is read by index
        _controllerAdapter.getNodeManager().removeNode(index);

        _tabbedPane.removeTabAt(index);

        tabChanged();
    }

    /**
     * Edits the grid defaults of the selected tab, then shows its rows with them.
     */
    @Override
    public void setDefaults(final GridDefaultsModel defaults) {
        GridDefaultsDialogSwing.showDialog(defaults, false);

        if (getSelectedTab() != null && getDataSet() != null)
            _controllerAdapter.init(getDataSet(), defaults.getColsPerRow().intValue(),
                    defaults.getRowsPerPage().intValue(), defaults.getMaxColWidth().intValue());

        updateUi();
    }

    /**
     * Makes the node of the selected tab current, its grid the one the adapter fills, and shows
     * its conditions and order-by.
     */
    public void tabChanged() {
        final int index = _tabbedPane.getSelectedIndex();

        _controllerAdapter.getNodeManager().setCurrentNode(
                index >= 0 ? _controllerAdapter.getNodeManager().getNode(index) : null);
        _controllerAdapter.setDataSetViewer(getTab(index));

        _conditionsField.setText(_controllerAdapter.getNodeManager().getCurrentConditions());
        _orderByField.setText(_controllerAdapter.getNodeManager().getCurrentOrderBy());

        updateUi();
    }

    @Override
    public void unRegisterControls(final View view) {
        super.unRegisterControls(view);

        _controllerAdapter.removeComponent(view, _addButton);
        _controllerAdapter.removeComponent(view, _refreshButton);
        _controllerAdapter.removeComponent(view, _defaultsButton);
        _controllerAdapter.removeComponent(view, _conditionsField);
        _controllerAdapter.removeComponent(view, _orderByField);

        _controllerAdapter.removeControllerAdapters(view);
    }

    @Override
    public void updateControls() {
        final boolean hasTab = getSelectedTab() != null;

        _refreshButton.setEnabled(hasTab);
        _defaultsButton.setEnabled(hasTab);
        _conditionsField.setEnabled(hasTab);
        _orderByField.setEnabled(hasTab);

        _tabbedPane.setVisible(_tabbedPane.getTabCount() > 0);
    }

    @Override
    public IdeNode validate(final IdeNode ideNode) {
        return ideNode;
    }

    // ------------------------------------------------------------ grid of the selected tab

    @Override
    public DataSet getDataSet() {
        return getSelectedTab() != null ? getSelectedTab().getDataSet() : null;
    }

    @Override
    public DataSetRowSorter getDataSetRowSorter() {
        return getSelectedTab() != null ? getSelectedTab().getDataSetRowSorter() : null;
    }

    @Override
    public Driver getDriver() {
        return _controllerAdapter.getDriver();
    }

    @Override
    public DataSet getSelectedDataSet() {
        return getSelectedTab() != null ? getSelectedTab().getSelectedDataSet() : null;
    }

    @Override
    public int getSelectedColumn() {
        return getSelectedTab() != null ? getSelectedTab().getSelectedColumn() : -1;
    }

    @Override
    public int getSelectedRow() {
        return getSelectedTab() != null ? getSelectedTab().getSelectedRow() : -1;
    }

    @Override
    public TableModel getTableModel() {
        return getSelectedTab() != null ? getSelectedTab().getTableModel() : null;
    }

    @Override
    public String getTableName() {
        return getSelectedTab() != null ? getSelectedTab().getTableName() : null;
    }

    @Override
    public Object getValueAt(final int row, final int column) {
        return getSelectedTab() != null ? getSelectedTab().getValueAt(row, column) : null;
    }

    @Override
    public void setDataSet(final DataSet dataSet) {
        if (getSelectedTab() != null)
            getSelectedTab().setDataSet(dataSet);
    }

    @Override
    public void setSelectedCell(final int row, final int column) {
        if (getSelectedTab() != null)
            getSelectedTab().setSelectedCell(row, column);
    }

    @Override
    public void setSelectedRow(final int row) {
        if (getSelectedTab() != null)
            getSelectedTab().setSelectedRow(row);
    }
}
