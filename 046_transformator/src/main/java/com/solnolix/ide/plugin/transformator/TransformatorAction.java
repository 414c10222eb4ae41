/*
 * Opens the transformator dialog for a data set table from a key binding or a command.
 * getKeyMapping binds the action to a keystroke read from configuration, with a default.
 * invokeAction first checks isEnabled, and refuses to open a second dialog while one is recorded
 * in StorageManager. It then builds the dialog through ObjectFactory and hands it the table plus
 * the IDE controller adapter found on the controller's master view.
 */
package com.solnolix.ide.plugin.transformator;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.transformator.config.TransformatorConfig;
import com.solnolix.ide.plugin.transformator.resource.TransformatorResource;
import com.solnolix.ide.plugin.transformator.view.TransformatorDialogView;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapter;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.factory.ObjectFactory;

import java.util.List;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class TransformatorAction extends CommandAction {

    /**
     * {@inheritDoc}
     */
    @Override
    public TypedKeyValue<String, TypedKeyValue<KeyStroke, Action>> getKeyMapping() {
        // The keystroke comes from the transformator.keystroke property and falls back to Shift F8
        // when that property is not set.
        return getKeyMapping(TransformatorConfig.TRANSFORMATOR_KEYSTROKE_PROP,
                TransformatorConfig.DEF_TRANSFORMATOR_KEYSTROKE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void invokeAction(Controller controller,
                             Object source, String attributeName,
                             PluginControllerAdapter controllerAdapter) {
        // Returns silently unless the adapter is a DataSetTable whose data set has records; that
        // check is what the DataSetTable cast further down relies on.
        if (!isEnabled(controllerAdapter))
            return;

        // A TransformatorDialogView stored under its own class name counts as an open dialog, so
        // the user gets an information message instead of a second dialog.
        if (StorageManager.instance().getProperty(
                TransformatorDialogView.class.getName()) instanceof TransformatorDialogView) {
            DefaultOptionsHandler.instance().handleOptions(null,
                    TransformatorResource.TRANSFORMATOR_ALREADY_EXISTS.getValue(),
                    JOptionPane.INFORMATION_MESSAGE, null);

            return;
        }

        TransformatorDialogView dialogView = null;

        DataSetTable dataSetTable = (DataSetTable) controllerAdapter;
        // This is null when the master view has no IdeControllerAdapter, and the dialog then
        // receives null.
        IdeControllerAdapter ideControllerAdapter =
                getIdeControllerAdapter(controller);

        try {
            dialogView = (TransformatorDialogView) ObjectFactory.instance().get(
                    TransformatorDialogView.class.getName());

            dialogView.display(dataSetTable, ideControllerAdapter);
        } catch (Exception e) {
            // If ObjectFactory itself failed, dialogView is still null here, so the handler
            // receives null as the source.
            DefaultExceptionHandler.instance().handleException(3, dialogView,
                    IdeResource.ERROR_CREATING_DIALOG.getValue(), e);
        }
    }

    /**
     * Returns true if controllerAdapter is not null, is an instance of DataSetTable
     * and its data set has records
     *
     * @param controllerAdapter PluginControllerAdapter
     * @return true if controllerAdapter is a DataSetTable with a non-empty data set
     */
    @Override
    public boolean isEnabled(PluginControllerAdapter controllerAdapter) {
        if (controllerAdapter == null || !(controllerAdapter instanceof DataSetTable))
            return false;

        DataSetTable dataSetTable = (DataSetTable) controllerAdapter;

        // A missing data set and a data set with zero records both disable the action.
        return dataSetTable.getDataSet() != null && dataSetTable.getDataSet().getRecordCount() > 0;
    }

    /**
     * Returns IDEControllerAdapter from controller
     *
     * @param controller controller
     * @return IDEControllerAdapter from controller
     */
    private IdeControllerAdapter getIdeControllerAdapter(Controller controller) {

        List<ControllerAdapter> controllerAdapters
                = controller.getMasterView().getControllerAdapters();

        // A null list and a list without any IdeControllerAdapter both yield null; when there are
        // several, the first one in list order is returned.
        if (controllerAdapters == null)
            return null;

        for (ControllerAdapter ca : controllerAdapters)
            if (ca instanceof IdeControllerAdapter)
                return (IdeControllerAdapter) ca;

        return null;
    }

}
