package com.solnolix.ide.widget.datasetviewer.view;

/**
 * The <code>DataSetTableProvider</code> interface.
 */
public interface DataSetTableProvider {
    /**
     * Gets data set table.
     *
     * @return the data set table.
     */
    DataSetTable getDataSetTable();
}
