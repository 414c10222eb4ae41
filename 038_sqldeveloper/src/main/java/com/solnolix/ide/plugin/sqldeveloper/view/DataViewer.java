package com.solnolix.ide.plugin.sqldeveloper.view;

import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.sqldeveloper.model.GridDefaultsModel;
import com.solnolix.ide.view.IdePanel;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.ide.widget.nodeselector.controller.NodeSelectorCallback;

/**
 * Tabbed panel for viewing a node's data. It is also a DataSetTable, so table operations apply to
 * the shown data.
 */
public interface DataViewer extends IdePanel, DataSetTable {

    /**
     * Adds data viewer tab.
     *
     * @param node
     *            node
     * @param callback
     *            callback
     */
    void addTab(IdeModel node, NodeSelectorCallback callback);

    /**
     * Adds data viewer tab.
     *
     * @param node
     *            node.
     */
    void addTab(IdeNode node);

    /**
     * Returns the conditions text set for this viewer.
     */
    String getConditions();

    /**
     * Returns the order-by text set for this viewer.
     */
    String getOrderBy();

    /**
     * Sets default settings.
     *
     * @param defaults
     *            default settings.
     */
    void setDefaults(GridDefaultsModel defaults);
}
