/*
 * Contract for a dialog that shows a data set table with an IDE controller, refreshes its controls
 * and can be disposed.
 */
package com.solnolix.ide.plugin.transformator.view;

import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;

public interface TransformatorDialogView {
    void dispose();

    /**
     * Declared to throw any checked exception while displaying.
     */
    void display(DataSetTable table, IdeControllerAdapter controller) throws Exception;

    void updateControls();
}
