/*
 * Declares the ETL runner panel contract on top of IdePanel: opening scenario tabs, updating the
 * log, last-SQL and limit displays, asking the user to confirm execution, and giving access to its
 * view and data controller adapter.
 */
package com.solnolix.ide.plugin.etlrunner.view;

import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.etlrunner.controller.EtlRunnerDataControllerAdapter;
import com.solnolix.ide.view.IdePanel;
import com.solnolix.ide.widget.nodeselector.controller.NodeSelectorCallback;
import com.solnolix.mvc.view.View;
import com.solnolix.util.KeyValue;

import java.util.List;

public interface EtlRunner extends IdePanel {
    abstract void addTab(IdeModel ideModel, NodeSelectorCallback mainNodeCallback);
    abstract boolean addTab(IdeNode node);
    abstract void confirmExecute(String question);
    abstract String getErrorMessage(String msg);
    abstract String getOkMessage(String msg);
    abstract String getRequiredMessage(String msg);
    abstract View getView();
    abstract void updateInfoPanel(Integer limitSize);
    /**
     * Takes the SQL text with a line number as a plain int, while updateInfoPanel takes a boxed
     * Integer limit.
     */
    abstract void updateLastSql(String sql, int line);
    abstract void updateLog(String msg, boolean clear);
    abstract void updateView(final String scenarioName, final List<KeyValue> actions);
    abstract EtlRunnerDataControllerAdapter getEtlRunnerDataControllerAdapter();
    
}
