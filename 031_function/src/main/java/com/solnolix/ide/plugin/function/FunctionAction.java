/*
 * Runs the function command on a data set table. invokeAction first checks isEnabled. It then
 * refuses to open a second dialog when one is already stored in StorageManager under the
 * FunctionDialogView class name. Otherwise it gets a FunctionDialogView from ObjectFactory and
 * displays it for the table.
 */
package com.solnolix.ide.plugin.function;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.function.config.FunctionConfig;
import com.solnolix.ide.plugin.function.resource.FunctionResource;
import com.solnolix.ide.plugin.function.view.FunctionDialogView;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.factory.ObjectFactory;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Action to handle function controllers.
 */
public class FunctionAction extends CommandAction {

  @Override
  public TypedKeyValue<String, TypedKeyValue<KeyStroke, Action>> getKeyMapping() {
    // The shortcut comes from the function.keystroke property and falls back to Alt F12 when that
    // property is not set.
    return getKeyMapping(FunctionConfig.FUNCTION_KEYSTROKE_PROP, FunctionConfig.DEF_FUNCTION_KEYSTROKE);
  }

  @Override
  public void invokeAction(Controller controller, Object source,
                           String attributeName,
                           PluginControllerAdapter contorllerAdapter) {

    if (!isEnabled(contorllerAdapter)) {
      return;
    }

    FunctionDialogView dlg = null;

    // A FunctionDialogView stored under its class name means a dialog is already open, so the user
    // gets a message and no second dialog is created.
    if (StorageManager.instance().getProperty(
        FunctionDialogView.class.getName()) instanceof FunctionDialogView) {
      DefaultOptionsHandler.instance().handleOptions(
          null,
          FunctionResource.FUNCTION_ALREADY_EXISTS.getValue(),
          1, null
      );

      return;
    }

    // This cast holds because isEnabled, checked above, returns true only for a DataSetTable.
    DataSetTable dataSetTable = (DataSetTable) contorllerAdapter;

    try {
      dlg = (FunctionDialogView) (ObjectFactory.instance().get(FunctionDialogView.class.getName()));
      dlg.display(dataSetTable);

    } catch (Exception e) {
      DefaultExceptionHandler.instance().handleException(3,
                                                         dlg,
                                                         IdeResource.ERROR_CREATING_DIALOG.getValue(), e);
    }
  }

  @Override
  public boolean isEnabled(PluginControllerAdapter contorllerAdapter) {
    if (contorllerAdapter != null && contorllerAdapter instanceof DataSetTable) {
      DataSetTable dataSetTable = (DataSetTable) contorllerAdapter;

      // Requires a data set with at least one record, so a table with a null data set or zero
      // records disables the action.
      return dataSetTable.getDataSet() != null && dataSetTable.getDataSet().getRecordCount() > 0;
    }

    return false;
  }

}
