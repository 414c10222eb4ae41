package com.solnolix.ide.node.etl.view;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.view.IdePanel;
import com.solnolix.ui.common.CodeTextEditor;

/**
 * Common interface for ETL scenario editor.
 * 
 */
public interface EtlScenarioNodeEditor extends IdePanel, CodeTextEditor {
	/**
	 * Add script tab.
	 * 
	 * @param node
	 *        node
	 */
	void addTab(IdeNode node);

	/**
	 * Remove script tab.
	 * 
	 * @param node
	 *        node
	 */
	void removeTab(IdeNode node);
	
	/**
	 * Update log view.
	 * 
	 * @param msg
	 *        message to log
	 * @param lineNum
	 *        line number in the scenario editor
	 * @param step
	 *        step in the scenario
	 */
	void updateLog(String msg, int lineNum, int step); 
}
