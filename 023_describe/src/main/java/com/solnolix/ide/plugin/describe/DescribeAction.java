package com.solnolix.ide.plugin.describe;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.describe.config.DescribeConfig;
import com.solnolix.ide.plugin.describe.view.DescribeDialogView;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.factory.ObjectFactory;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * DescribeAction is responsible for creating an instance of the DescribeDialog.
 * <p/>
 * The Describe action works only for the dataset tables.
 * The action displays DescribeDialog with the fields of the data set and
 * the driver of the data set table.
 */

public class DescribeAction extends CommandAction {
    /**
     * The key binding is read from DESCRIBE_KEYSTROKE_PROP, and DEF_DESCRIBE_KEYSTROKE ("Shift
     * F12") is passed as its default.
     */
    @Override
    public TypedKeyValue<String, TypedKeyValue<KeyStroke, Action>> getKeyMapping() {
        return getKeyMapping(DescribeConfig.DESCRIBE_KEYSTROKE_PROP,
                DescribeConfig.DEF_DESCRIBE_KEYSTROKE);
    }

    /**
     * Creates an instance of the DescribeDialog.
     *
     * @param controller        the controller associated with the source passed in
     *                          as a source argument in this method. It is possible that controller is null.
     * @param source            the "sender" of the action
     * @param attributeName     an attribute name; can be null in many cases, especially if there
     *                          is only one source operates with one type of data and there no need to
     *                          distinguish data on the controller level. If attributeName is not
     *                          null it normally should be a part of the source name. For example,
     *                          if the source is a Table, and attributeName is a "User", it means the action
     *                          is associated with the User table, or it can be the column in
     *                          the table.
     * @param controllerAdapter the controller adapter associated with this
     *                          action, or null if there is no adapter.
     */

    public void invokeAction(Controller controller, Object source,
                             String attributeName,
                             PluginControllerAdapter controllerAdapter) {
        // This guard ensures the adapter is a DataSetTable whose data set has at least one field,
        // so the cast below cannot fail.
        if (!isEnabled(controllerAdapter))
            return;

        // Declared outside the try so the error handler can receive it; it is still null if the
        // factory call throws.
        DescribeDialogView dialog = null;
        DataSetTable dataSetTable = (DataSetTable) controllerAdapter;

        try {
            dialog = (DescribeDialogView)
                    ObjectFactory.instance().get(DescribeDialogView.class.
                            getName());

            // Passing null fields makes the table model read the fields from the data set itself;
            // there is no description.
            dialog.display(dataSetTable.getDataSet(), dataSetTable.getDriver(),
                    null, null);
        } catch (Exception ex) {
            // Any failure, including creating the view, is reported through the handler and not
            // rethrown.
            DefaultExceptionHandler.instance().handleException(3,
                    dialog, IdeResource.ERROR_CREATING_DIALOG.getValue(), ex);
        }
    }

    /**
     * Returns true if the action should be enabled. The data passed in as an
     * argument should indicate that the data is not null, and it is possible
     * to perform the operation with it.
     *
     * @param controllerAdapter the controller adapter associated with this
     *                          action.
     * @return true if the action should be enabled.
     */

    public boolean isEnabled(PluginControllerAdapter controllerAdapter) {
        // The action is enabled only for a DataSetTable. A missing data set or one with zero
        // fields disables it.
        if (controllerAdapter != null &&
                controllerAdapter instanceof DataSetTable) {
            DataSetTable dataSetTable = (DataSetTable) controllerAdapter;

            return dataSetTable.getDataSet() != null &&
                    dataSetTable.getDataSet().getFieldCount() > 0;
        }

        return false;
    }

}
