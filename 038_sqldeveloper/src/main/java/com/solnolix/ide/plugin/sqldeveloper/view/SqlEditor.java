package com.solnolix.ide.plugin.sqldeveloper.view;

import com.solnolix.etl.common.DataSet;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.sqldeveloper.model.GridDefaultsModel;
import com.solnolix.ide.view.IdePanel;
import com.solnolix.ide.widget.controlpanel.controller.PropertiesCallback;
import com.solnolix.ide.widget.controlpanel.model.provider.PropertiesData;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.ide.widget.nodeselector.controller.NodeSelectorCallback;
import com.solnolix.ui.common.CodeTextEditor;

import java.util.Map;

/**
 * Default interface for sql editor.
 * <p/>
 */
public interface SqlEditor extends IdePanel, DataSetTable, CodeTextEditor {

    /**
     * Adds sql editor tab.
     *
     * @param model
     *            query model
     * @param callback
     *            callback
     */
    void addTab(IdeModel model, NodeSelectorCallback callback);

    /**
     * Adds sql editor tab.
     *
     * @param node
     *            node.
     */
    void addTab(IdeNode node);

    /**
     * Returns text to execute.
     *
     * @return text to execute.
     */
    String getTextToExecute();

    /**
     * Sets default settings.
     *
     * @param defaults
     *            default settings.
     */
    void setDefaults(GridDefaultsModel defaults);

    /**
     * Sets SQL parameters
     *
     * @param params
     *            SQL parameters.
     * @param on_close_callback
     *            on close callback or null.
     */
    void setParams(PropertiesData params,
                   PropertiesCallback on_close_callback);

    /**
     * Updates the result panel after sql execution.
     *
     * @param sqlToExecute
     *            sql that was executed.
     * @param sqlResult
     *            sql result.
     * @param result_set
     *            result set table name - data set.
     * @param select_result
     *            true if the result was after select, false - otherwise.
     */
    void updateResult(String sqlToExecute, String sqlResult,
                      Map<String, DataSet> result_set, boolean select_result);

}
