package com.solnolix.ide.plugin.connector.view;

import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;

/**
 * ConnectorDialogView is a Connector dialog view interface.
 */
public interface ConnectorDialogView {
    /**
     * Display the dialog.
     *
     * @param dataSetTable a data set table.
     * @throws Exception if an exception occurs.
     */
    public void display(DataSetTable dataSetTable) throws Exception;

    /**
     * Disposes the connector dialog.
     */
    public void dispose();

    /**
     * Updates the UI/controls.
     */
    public void updateControls();
}
