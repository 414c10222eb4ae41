package com.solnolix.ide.plugin.crud.view;

import com.solnolix.ide.plugin.crud.model.provider.DataSetData;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;

/**
 * The Interface CrudDialogView.
 */
public interface CrudDialogView {

    /**
     * Display.
     */
    void display(final DataSetData dataSetData,
                 final DataSetTable dataSetTable)
            throws Exception;

    /**
     * Dispose.
     */
    void dispose();

    /**
     * Update controls.
     */
    void updateControls();
}
