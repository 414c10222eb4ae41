/*
 * Opens the connector dialog for a data set table when the command fires. invokeAction first
 * repeats isEnabled, which accepts only a DataSetTable adapter whose data set exists and has at
 * least one record. It then gets the dialog from the object factory and hands it the table. Any
 * failure goes to the shared exception handler.
 */
package com.solnolix.ide.plugin.connector;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.connector.config.ConnectorConfig;
import com.solnolix.ide.plugin.connector.view.ConnectorDialogView;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.factory.ObjectFactory;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Invokes the Connector.
 */
public class ConnectorAction extends CommandAction {
    /**
     * {@inheritDoc}
     */
    public TypedKeyValue<String, TypedKeyValue<KeyStroke, Action>> getKeyMapping() {
        // Passes the keystroke property name and its default, F9, to the inherited key mapping
        // lookup.
        return getKeyMapping(ConnectorConfig.CONNECTOR_KEYSTROKE_PROP, ConnectorConfig.DEF_CONNECTOR_KEYSTROKE);
    }

    /**
     * {@inheritDoc}
     */
    public void invokeAction(final Controller controller,
                             final Object source,
                             final String attributeName,
                             final PluginControllerAdapter controllerAdapter) {

        // The check guards the cast below, so it only runs for a non-empty DataSetTable.
        if (!isEnabled(controllerAdapter))
            return;

        ConnectorDialogView dlg = null;
        DataSetTable dataSetTable = (DataSetTable) controllerAdapter;

        try {
            // If the factory lookup or the cast throws, dlg is still null when the handler
            // receives it as the owner.
            dlg = (ConnectorDialogView) ObjectFactory.instance().get(ConnectorDialogView.class.getName());
            dlg.display(dataSetTable);
        } catch (Exception e) {
            DefaultExceptionHandler.instance().handleException(
                    3, dlg,
                    IdeResource.ERROR_CREATING_DIALOG.getValue(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEnabled(final PluginControllerAdapter controllerAdapter) {
        if (controllerAdapter == null || !(controllerAdapter instanceof DataSetTable))
            return false;

        DataSetTable dataSetTable = (DataSetTable) controllerAdapter;

        // An empty query result, with zero records, disables the command just like a missing data
        // set does.
        return (dataSetTable.getDataSet() != null && dataSetTable.getDataSet().getRecordCount() > 0);
    }
}
