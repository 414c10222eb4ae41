/*
 * Drives the chart dialog: populate(Controller) builds the control model from ChartModelProvider,
 * and each change of the chart attribute refreshes that model and the view. showChart resolves the
 * chosen ChartExecutor by class name, fills and validates its parameters from the model, then runs
 * ChartServiceAdapter through the concurrency utility. That adapter builds the chart from the
 * grid's selected or full data set and, on success, closes the dialog and opens a ChartView with
 * the chart; otherwise it shows a message. The grid, provider and ChartData are fixed at
 * construction and shared by all these steps.
 */
package com.solnolix.ide.plugin.chart.controller;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.plugin.chart.config.ChartConfig;
import com.solnolix.ide.plugin.chart.model.ChartControlModel;
import com.solnolix.ide.plugin.chart.model.ChartExecutor;
import com.solnolix.ide.plugin.chart.model.ChartParams;
import com.solnolix.ide.plugin.chart.model.provider.ChartData;
import com.solnolix.ide.plugin.chart.model.provider.ChartModelProvider;
import com.solnolix.ide.plugin.chart.resource.ChartResource;
import com.solnolix.ide.plugin.chart.view.ChartDialogView;
import com.solnolix.ide.plugin.chart.view.ChartView;
import com.solnolix.ide.widget.controlpanel.controller.ControlPanelControllerAdapter;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.mvc.view.View;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.ui.common.KeyValueComboBoxModel;
import com.solnolix.util.Utils;
import com.solnolix.util.concurrent.ConcurrentAdapter;
import com.solnolix.util.concurrent.ConcurrentFeature;
import com.solnolix.util.factory.ObjectFactory;

import org.jfree.chart.JFreeChart;

/**
 * ChartControllerAdapter is an adapter to handle actions in ChartDialogView.
 */
public class ChartControllerAdapter extends ControlPanelControllerAdapter {
    public static final String POPULATE_CMD = "chartpopulatecmd";
    public static final String CLOSE_CMD = "closechartdialog";
    public static final String SHOW_CHART_CMD = "showchartcmd";

    /**
     * The grid supplies the data set, the selection and the driver used when the chart is built.
     */
    private final DataSetTable _dataSetTable;
    private final ChartModelProvider _provider;
    /**
     * Passed to the provider both when the control model is created and on every update.
     */
    private final ChartData _data;

    /**
     * An internal class to execute chart functionality in a separate thread.
     * The separate thread allows showing the progress bar when
     * creating the chart is slow.
     *
     * @param <P> the type of the chart parameters
     */
    private class ChartServiceAdapter<P extends ChartParams> extends ConcurrentAdapter {
        private ChartExecutor<P> _chartExecutor;
        private P _params;
        private JFreeChart _chart;

        ChartServiceAdapter(final ChartExecutor<P> chartExecutor, final P params) {
            _chartExecutor = chartExecutor;
            _params = params;

            // Stays null until execute succeeds; done treats null as nothing to show.
            _chart = null;

        }

        /**
         * Cancelling does nothing extra, so the dialog stays open.
         */
        @Override
        public void canceled() {

        }

        @Override
        public void done() {
            // Only a built chart closes the dialog; with no chart the dialog stays and a
            // nothing-to-display message appears.
            if (_chart != null) {
                ((ChartDialogView) getControlPanelView()).dispose();
                final ChartView dialog =
                        (ChartView) ObjectFactory.instance().get(ChartView.class.getName());
                dialog.display(_chart);
            } else
                DefaultOptionsHandler.instance().handleOptions(this,
                        ChartResource.NOTHING_TO_DISPLAY.getValue(), 2, null);
        }

        @Override
        public void execute() throws Exception {
            // Uses only the selected records when the parameters ask for it, otherwise the whole
            // data set, together with the grid's driver.
            _chart = _chartExecutor.getChart(_params.useSelectedDataSet() ?
                            _dataSetTable.getSelectedDataSet() : _dataSetTable.getDataSet(),
                            _dataSetTable.getDriver(), _params);
        }

        @Override
        public void onException(final Throwable ex) {
            DefaultExceptionHandler.instance()
                    .handleException(3, this.getClass(),
                            ChartResource.ERROR_PREPARING_DATA.getValue(), ex);
        }
    }

    /**
     * Constructor.
     *
     * @param dataSetTable the grid with the data set
     */
    public ChartControllerAdapter(final DataSetTable dataSetTable) {
        super();

        _dataSetTable = dataSetTable;
        _data = new ChartData();
        _provider = new ChartModelProvider();
    }

    @Override
    public void addControllerAdapters(final View view) {
        // Registers this adapter with the view before initialising the control panel, which needs
        // getModel() to already return a model, such as the one populate(Controller) sets.
        view.registerControllerAdapter(this);
        getControlPanelView().init(view, getModel().getSelectControlGroup());
    }

    /**
     * Closes the chart dialog.
     *
     * @param controller The controller for this action.
     * @param source     the source of the action.
     * @param cmd        the name of the attribute.
     * @return true
     */
    @ViewAction(name = CLOSE_CMD)
    public boolean close(final Controller controller, final Object source, final String cmd) {
        ((ChartDialogView) getControlPanelView()).dispose();

        return true;
    }

    @Override
    public void free() {
        //nothing to do
    }

    /**
     * Returns a list of chart executors ready for IDE to display.
     *
     * @return chart executors ready for IDE to display.
     */
    public KeyValueComboBoxModel getChartModel() {
        // Builds a new combo model on each call from the provider's current executor list.
        return new KeyValueComboBoxModel(_provider.getChartExecutors());
    }

    @Override
    public void init(final View view) {
        addControllerAdapters(view);
    }

    @Override
    public void populate(final Controller controller) throws Exception {
        setModel(_provider.getControlModel(_data));
    }

    @Override
    @ViewAction(name = ChartControlModel.CHART)
    public boolean populate(final Controller controller,
                            final Object source, final String cmd) {
        // Skips the refresh while the provider reports it is updating, so a chart change raised
        // during updateModel does not start a nested update.
        if (!_provider.isUpdating()) {
            _provider.updateModel(getModel(), _data);
            updateView(controller, getModel().getSelectControlGroup());
        }

        return true;
    }

    /**
     * Displays the chart.
     *
     * @param controller The controller for this action.
     * @param source     the source of the action.
     * @param cmd        the name of the attribute.
     * @return true
     */
    @ViewAction(name = SHOW_CHART_CMD)
    public boolean showChart(final Controller controller, final Object source, final String cmd) {
        ChartParams taskParams;
        final ChartControlModel model = (ChartControlModel) getModel();

        // With no model or no chart chosen nothing is built, and the call still returns true.
        if (model != null && model.getChartExecutorClassName() != null) {
            final ChartExecutor<ChartParams> chartExecutor =
                    (ChartExecutor<ChartParams>) ObjectFactory.instance().get( model.getChartExecutorClassName(), true);

            if (chartExecutor != null) {
                // Takes fresh parameters from the executor and fills them from the dialog's
                // control model before validating.
                taskParams = chartExecutor.getChartParams();
                taskParams.init(model);

                final String msg = taskParams.validate();

                // A non-empty message means invalid input: it is shown, the chart is not built and
                // the dialog stays open.
                if (!Utils.isNothing(msg)) {
                    DefaultOptionsHandler.instance().handleOptions(null, msg, 2, null);

                    return true;
                }

                final ChartServiceAdapter<ChartParams> serviceAdapter = new ChartServiceAdapter<ChartParams>(chartExecutor, taskParams);

                // Whether progress is shown comes from the chart.showprogress setting, default
                // false.
                final ConcurrentFeature concurrentFeature = new ConcurrentFeature(ChartConfig.isShowProgress());
                concurrentFeature.setMessage(ChartResource.PREPARING_DATA.getValue());

                // Results come back through the adapter's done or onException overrides.
                serviceAdapter.executeAndWait(concurrentFeature);
            }
        }

        return true;
    }
}
