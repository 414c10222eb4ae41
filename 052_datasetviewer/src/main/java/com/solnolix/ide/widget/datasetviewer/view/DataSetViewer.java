package com.solnolix.ide.widget.datasetviewer.view;

import com.solnolix.ide.widget.datasetviewer.controller.DataSetViewerControllerAdapter;

/**
 * The <code>DataSetViewer</code> interface.
 */
public interface DataSetViewer {
    /**
     * Creates data set controller adapter.
     *
     * @return the data set controller adapter.
     */
    DataSetViewerControllerAdapter createControllerAdapter();

    /**
     * Initializes data set table with table model.
     *
     * @param model the table model.
     */
    void init(DataSetTableModel model);

    /**
     * Initializes data set table with table model.
     *
     * @param model    the table model.
     * @param colWidth the column width.
     */
    void init(DataSetTableModel model, int colWidth);

    /**
     * Initializes data set table with table model.
     *
     * @param model            the table model.
     * @param horizontalExtent the horizontal extent.
     * @param verticalExtent   the vertical extent.
     * @param colWidth         the column width.
     */
    void init(DataSetTableModel model, int horizontalExtent, int verticalExtent, int colWidth);
}
