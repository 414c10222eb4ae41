/*
 * Opens a dialog showing the selected row of a data set table, and binds that to a keystroke.
 * getKeyMapping reads the key from a stored property and falls back to F4. invokeAction first runs
 * isEnabled, then builds a DataSetData from the table's data set, selected row and table name. It
 * passes that data to a dialog obtained from ObjectFactory. Any exception while creating or
 * showing the dialog goes to the default exception handler instead of propagating to the caller.
 */
package com.solnolix.ide.plugin.crud;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.crud.config.CrudConfig;
import com.solnolix.ide.plugin.crud.model.provider.DataSetData;
import com.solnolix.ide.plugin.crud.view.CrudDialogView;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.factory.ObjectFactory;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class CrudAction extends CommandAction {
    public CrudAction() {
    }

    public TypedKeyValue<String, TypedKeyValue<KeyStroke, Action>> getKeyMapping() {
        return getKeyMapping(CrudConfig.CRUD_KEYSTROKE_PROP,
                CrudConfig.DEF_CRUD_KEYSTROKE);
    }

    public void invokeAction(Controller controller, Object source, String name,
                             PluginControllerAdapter controllerAdapter) {
        // Once isEnabled passes, the adapter is known to be a DataSetTable, so the cast below
        // cannot throw.
        if (!isEnabled(controllerAdapter))
            return;

        // Declared outside the try so the handler can receive it; it is still null if the factory
        // lookup threw.
        CrudDialogView crudDialog = null;

        DataSetTable dataSetTable = (DataSetTable) controllerAdapter;

        try {
            crudDialog = (CrudDialogView) ObjectFactory.instance().get(
                    CrudDialogView.class.getName());

            DataSetData dataSetData = new DataSetData(dataSetTable.getDataSet(),
                    dataSetTable.getSelectedRow(), dataSetTable.getTableName());

            crudDialog.display(dataSetData, dataSetTable);
        } catch (Exception e) {
            DefaultExceptionHandler
                    .instance()
                    .handleException(3,
                            crudDialog, IdeResource.ERROR_CREATING_DIALOG.getValue(), e);
        }
    }

    /**
     * Returns false for a null adapter, one that is not a table, or a table with no data set or
     * zero records, so an empty result leaves the command disabled.
     */
    public boolean isEnabled(
            PluginControllerAdapter controllerAdapter) {
        if (controllerAdapter == null
                || !(controllerAdapter instanceof DataSetTable))
            return false;

        DataSetTable dataSetTable = (DataSetTable) controllerAdapter;

        return dataSetTable.getDataSet() != null &&
                dataSetTable.getDataSet().getRecordCount() > 0;
    }
}
