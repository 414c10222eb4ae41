/*
 * Shows one data grid tab per table metadata node and fills it through
 * DataViewerControllerAdapter, which the constructor creates with this panel as its view. The
 * toolbar holds add, refresh and grid-defaults buttons plus conditions and order-by fields, which
 * the adapter reads through getConditions and getOrderBy. When a tab is selected, the adapter is
 * pointed at that tab's grid and the two fields are reloaded from the node manager's current
 * values, so each tab keeps its own. Refresh, defaults and both fields are enabled only while a
 * tab is selected.
 */
package com.solnolix.ide.plugin.sqldeveloper.view.swing;

import com.solnolix.etl.driver.Driver;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.alias.TableMetadataNode;
import com.solnolix.ide.plugin.sqldeveloper.config.DataViewerConfig;
import com.solnolix.ide.plugin.sqldeveloper.controller.DataViewerControllerAdapter;
import com.solnolix.ide.plugin.sqldeveloper.controller.DataViewerControllerAdapter.MetadataNodeManager;
import com.solnolix.ide.plugin.sqldeveloper.model.GridDefaultsModel;
import com.solnolix.ide.plugin.sqldeveloper.resource.SqlDeveloperResource;
import com.solnolix.ide.plugin.sqldeveloper.view.DataViewer;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.ide.widget.datasetviewer.view.swing.DataSetViewerSwing;
import com.solnolix.ide.widget.nodeselector.controller.NodeSelectorCallback;
import com.solnolix.ide.widget.nodeselector.view.swing.NodeSelectorDialogSwing;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.TButton;
import com.solnolix.ui.swing.common.TTextField;
import com.solnolix.ui.swing.common.TToolBar;
import com.solnolix.ui.swing.common.UiStyleSwing;

import java.util.List;

import javax.swing.JLabel;

/**
 * Swing data viewer: a grid per table (or other data source) opened, filled with the rows that
 * meet the conditions, in the order given. The conditions and order-by fields belong to the
 * selected tab.
 */
public class DataViewerSwing extends NodeTabsPanelSwing<TableMetadataNode, DataSetViewerSwing> implements DataViewer {
    private static final long serialVersionUID = 1L;

    private final DataViewerControllerAdapter _controllerAdapter;

    private TButton _refreshButton;
    private TButton _defaultsButton;
    private TTextField _conditionsField;
    private TTextField _orderByField;

    public DataViewerSwing() {
        // The adapter is built with this panel, so the view actions it runs report back here.
        _controllerAdapter = new DataViewerControllerAdapter(this);
    }

    @Override
    public void addTab(final IdeModel model, final NodeSelectorCallback callback) {
        // The dialog offers only the node types the adapter allows, and the chosen node goes to
        // the callback.
        NodeSelectorDialogSwing.showDialog(model, _controllerAdapter.getSelectable(), callback);
    }

    /**
     * A tab for the table of the node (the nearest table node up the tree).
     */
    @Override
    protected DataSetViewerSwing createTab(final TableMetadataNode node) {
        // The node is not used: every tab is the same kind of viewer, and its rows arrive only
        // through the adapter.
        return new DataSetViewerSwing(true);
    }

    /**
     * Fetches the rows of the new tab when previews are on.
     */
    @Override
    protected void tabAdded(final DataSetViewerSwing tab) {
        // With previews off, a new tab stays empty until refresh is pressed.
        if (DataViewerConfig.isPreview())
            _controllerAdapter.refresh(null, this, DataViewerControllerAdapter.VIEW_DATA_CMD);
    }

    @Override
    public TToolBar createToolBar() {
        final TToolBar toolBar = new TToolBar();

        final TButton addButton = toolBar.addButton(DataViewerControllerAdapter.ADD_VIEW_CMD, "", null,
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
        // The fields are named with the adapter's CONDITIONS and ORDER_BY constants.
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

        // Registers the toolbar controls in the inherited _controls list; updateControls below
        // toggles all of them except the add button.
        _controls.addAll(List.of(addButton, _refreshButton, _defaultsButton, _conditionsField, _orderByField));

        setToolBar(toolBar);

        return toolBar;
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
    public String getOrderBy() {
        return _orderByField.getText();
    }

    @Override
    protected MetadataNodeManager getNodeManager() {
        return _controllerAdapter.getNodeManager();
    }

    @Override
    protected String getTabName(final TableMetadataNode node) {
        return _controllerAdapter.getTabName(node);
    }

    @Override
    protected DataSetTable getGrid() {
        // Null when no tab is selected.
        return getSelectedTab();
    }

    /**
     * Edits the grid defaults of the selected tab, then shows its rows with them.
     */
    @Override
    public void setDefaults(final GridDefaultsModel defaults) {
        // After the dialog, the grid is initialised again from the values defaults then holds,
        // passed as columns per row, rows per page and maximum column width.
        GridDefaultsDialogSwing.showDialog(defaults, false);

        // Without a selected tab or a data set there is nothing to redraw.
        if (getSelectedTab() != null && getDataSet() != null)
            _controllerAdapter.init(getDataSet(), defaults.getColsPerRow().intValue(),
                    defaults.getRowsPerPage().intValue(), defaults.getMaxColWidth().intValue());

        updateUi();
    }

    /**
     * Makes the grid of the selected tab the one the adapter fills, and shows its conditions and
     * order-by.
     */
    @Override
    protected void tabSelected(final int index) {
        // Points the adapter at the new tab's grid first, so later refreshes and defaults fill
        // this tab.
        _controllerAdapter.setDataSetViewer(getTab(index));

        // The fields show the stored conditions and order-by of the selected node, replacing
        // whatever was typed for the previous tab.
        _conditionsField.setText(_controllerAdapter.getNodeManager().getCurrentConditions());
        _orderByField.setText(_controllerAdapter.getNodeManager().getCurrentOrderBy());
    }

    @Override
    public void updateControls() {
        final boolean hasTab = getSelectedTab() != null;

        _refreshButton.setEnabled(hasTab);
        _defaultsButton.setEnabled(hasTab);
        _conditionsField.setEnabled(hasTab);
        _orderByField.setEnabled(hasTab);

        // The tab pane is hidden while no tabs are open.
        _tabbedPane.setVisible(_tabbedPane.getTabCount() > 0);
    }

    @Override
    public Driver getDriver() {
        return _controllerAdapter.getDriver();
    }
}
