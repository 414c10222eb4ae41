/*
 * Opens the chart dialog for a data set grid when its command fires: invokeAction first asks
 * isEnabled, which accepts only a DataSetTable whose data set holds at least one record, then gets
 * a ChartDialogView from ObjectFactory and displays it with that grid. The keystroke comes from
 * the chart.keystroke setting, falling back to Shift F10.
 */
package com.solnolix.ide.plugin.chart;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.chart.config.ChartConfig;
import com.solnolix.ide.plugin.chart.view.ChartDialogView;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.factory.ObjectFactory;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * ChartAction is an action that responds to the configured keystroke (Shift F10 by default) and opens chart view on the data set.
 */
public class ChartAction extends CommandAction {

    @Override
    public TypedKeyValue<String, TypedKeyValue<KeyStroke, Action>> getKeyMapping() {
        return getKeyMapping(ChartConfig.CHART_KEYSTROKE_PROP, ChartConfig.DEF_CHART_KEYSTROKE);
    }

    @Override
    public void invokeAction(final Controller controller, final Object source, final String attributeName,
                             final PluginControllerAdapter controllerAdapter) {
        // Besides skipping empty data, this check guarantees the adapter is a DataSetTable, which
        // the cast below relies on.
        if (!isEnabled(controllerAdapter))
            return;

        // Declared before the try so the error handler gets the view when display fails, and null
        // when creating the view itself failed.
        ChartDialogView view = null;
        final DataSetTable dataset = (DataSetTable) controllerAdapter;

        try {
            view = (ChartDialogView) ObjectFactory.instance().get(ChartDialogView.class.getName());
            view.display(dataset);
        } catch (final Exception ex) {
            DefaultExceptionHandler.instance().handleException(
                    3,
                    view,
                    IdeResource.ERROR_CREATING_DIALOG.getValue(),
                    ex);
        }
    }

    @Override
    public boolean isEnabled(final PluginControllerAdapter controllerAdapter) {
        if (controllerAdapter== null ||
                !(controllerAdapter instanceof DataSetTable))
            return false;

        final DataSetTable dataset = (DataSetTable) controllerAdapter;

        // A missing data set or a record count of 0 disables the action; one record or more
        // enables it.
        return dataset.getDataSet() != null && dataset.getDataSet().getRecordCount() > 0;
    }
}
