package com.solnolix.ide.widget.datasetviewer.view;

/**
 * The <code>IDataSetDataGrid</code> interface.
 */
public interface IDataSetDataGrid extends IDataSetGrid {
}
