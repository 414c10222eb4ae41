/*
 * Declares a chart dialog that shows a DataSetTable, refreshes its controls and can be disposed.
 */
package com.solnolix.ide.plugin.chart.view;

import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;

public interface ChartDialogView {
	
	void dispose();
	
	void display(DataSetTable dataSetTable) throws Exception;	
	
	void updateControls();
}
