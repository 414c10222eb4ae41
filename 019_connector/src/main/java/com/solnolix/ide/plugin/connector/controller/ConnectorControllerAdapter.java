/*
 * Drives the connector dialog for one data set table. It builds the control model from the table's
 * driver, refreshes the model and view when a connector is selected, and on persist sends the
 * chosen connector's parameters to the connector service. populate(Controller) sets the model, and
 * addControllerAdapters and the selection handler call methods on it directly, so it has to run
 * first. persist resolves the connector class named in the model, fills its params from the model,
 * and runs the inner adapter through a concurrent feature. The adapter's execute calls the
 * service, and done shows the result text as a message.
 */
package com.solnolix.ide.plugin.connector.controller;

import com.solnolix.etl.connector.ConnectorResult;
import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.connector.DataSetConnectorParams;
import com.solnolix.etl.connector.service.ConnectorRequest;
import com.solnolix.etl.connector.service.ConnectorService;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.plugin.connector.config.ConnectorConfig;
import com.solnolix.ide.plugin.connector.model.ConnectorControlModel;
import com.solnolix.ide.plugin.connector.model.provider.ConnectorData;
import com.solnolix.ide.plugin.connector.model.provider.ConnectorModelProvider;
import com.solnolix.ide.plugin.connector.resource.ConnectorResource;
import com.solnolix.ide.plugin.connector.view.ConnectorDialogView;
import com.solnolix.ide.widget.controlpanel.controller.ControlPanelControllerAdapter;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.mvc.view.View;
import com.solnolix.service.ServiceFactory;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.ui.common.KeyValueComboBoxModel;
import com.solnolix.util.Utils;
import com.solnolix.util.concurrent.ConcurrentAdapter;
import com.solnolix.util.concurrent.ConcurrentFeature;
import com.solnolix.util.factory.ObjectFactory;

/**
 * Connector controller.
 */
public class ConnectorControllerAdapter extends ControlPanelControllerAdapter {
    /**
     * Close connector dialog command.
     */
    public static final String CLOSE_CMD = "closeconnectordialog";

    /**
     * Populates connector model.
     */
    public static final String POPULATE_CMD = "connectorpopulatecmd";

    /**
     * Persists connector params.
     */
    public static final String PERSIST_CMD = "connectorpersistcmd";

    /**
     * The table whose data set or selection gets persisted; it stays fixed for this controller.
     */
    private final DataSetTable _dataSetTable;
    private final ConnectorModelProvider _provider;
    /**
     * Built once from the table's driver; the model provider reads it and persist places its
     * driver in the request.
     */
    private final ConnectorData _data;

    /**
     * A ConcurrentAdapter that is used to execute ConnectorService in
     * asynchronous mode
     */
    private class ConnectorServiceAdapter extends ConcurrentAdapter {
        /**
         * execute writes _result and done reads it; a null result makes done show nothing.
         */
        private final ConnectorRequest _request;
        ConnectorResult _result;

        ConnectorServiceAdapter(final ConnectorRequest request) {
            super();

            _request = request;
            _result = null;
        }

        public void canceled() {
        }

        public void done() {
            // No message appears when there is no result or when Utils.isNothing counts its text
            // as nothing.
            if (_result == null || Utils.isNothing(_result.getResult()))
                return;

            // A non-OK return code shows the text with option type 2 and an OK code with type 1;
            // both pass null for the parent.
            if (_result.getRetCode() != ConnectorResult.OK_CODE)
                DefaultOptionsHandler.instance().handleOptions(null,
                        _result.getResult(),
                        2, null);
            else
                DefaultOptionsHandler.instance().handleOptions(null,
                        _result.getResult(),
                        1, null);
        }

        public void execute() throws Exception {
            ConnectorService connectorService = ServiceFactory
                    .getService(ConnectorService.class);

            // The params' useSelectedDataSet flag chooses between the table's selected data set
            // and its whole data set.
            _result = connectorService.persistDataSet(_request,
                    _request.getDataSetConnectorParams().useSelectedDataSet() ?
                            _dataSetTable.getSelectedDataSet() :
                            _dataSetTable.getDataSet());
        }

        /**
         * Failures are reported at level 3, with this inner class as the source.
         */
        public void onException(final Throwable e) {
            DefaultExceptionHandler.instance().handleException(
                    3, getClass(),
                    ConnectorResource.ERROR_PERSISTING_DATA_SET.getValue(), e);
        }
    }

    /**
     * The table must be non-null, because its driver is read here at once.
     */
    public ConnectorControllerAdapter(final DataSetTable dataSetTable) {
        super();

        _dataSetTable = dataSetTable;
        _data = new ConnectorData(_dataSetTable.getDriver());
        _provider = new ConnectorModelProvider();
    }

    /**
     * {@inheritDoc}
     */
    public void addControllerAdapters(View view) {
        // Registers this adapter with the view, then initializes the control panel with the
        // model's selected control group.
        view.registerControllerAdapter(this);
        getControlPanelView().init(view, getModel().getSelectControlGroup());
    }

    /**
     * Closes the dialog
     */
    @ViewAction(name = CLOSE_CMD)
    public boolean close(final Controller controller,
                         final Object source,
                         final String attributeName) {
        ((ConnectorDialogView) getControlPanelView()).dispose();

        return true;
    }

    /**
     * A new combo box model is built from the provider's connector list on each call.
     */
    public KeyValueComboBoxModel getConnectorsModel() {
        return new KeyValueComboBoxModel(_provider.getConnectors());
    }

    public void init(final View view) {
        addControllerAdapters(view);
    }

    /**
     * Persists the data.
     */
    @ViewAction(name = PERSIST_CMD)
    public boolean persist(final Controller controller,
                           final Object source,
                           final String attributeName) {
        ConnectorControlModel model = (ConnectorControlModel) getModel();
        // With no model or no connector chosen, nothing is persisted and the action still reports
        // true.
        if (model == null || model.getConnectorClassName() == null)
            return true;

        // The model stores a class name, which the object factory turns into a connector; the cast
        // assumes it takes DataSetConnectorParams.
        DataSetConnector<DataSetConnectorParams, ?> connector =
                (DataSetConnector<DataSetConnectorParams, ?>)
                        ObjectFactory.instance().get(model.getConnectorClassName(), true);

        // A connector that cannot be created, or one that has no params, is skipped without any
        // message.
        if (connector == null)
            return true;

        DataSetConnectorParams params = connector.getDataSetConnectorParams();

        if (params == null)
            return true;

        // The params are filled from the current control model before the request is built.
        params.init(getModel());

        // The request gets the driver, -1, the connector and its params; its three String
        // arguments are null.
        ConnectorRequest request = new ConnectorRequest(_data.getDriver(), -1,
                connector,
                (String) null, params, (String) null, (String) null);

        final ConnectorServiceAdapter serviceAdapter =
                new ConnectorServiceAdapter(request);

        // Whether a progress display is used comes from the show-progress setting, which is false
        // by default.
        final ConcurrentFeature concurrentFeature = new ConcurrentFeature(ConnectorConfig.isShowProgress());
        concurrentFeature.setMessage(ConnectorResource.PERSISTING_DATA_SET.getValue());

        // persist returns true only after executeAndWait returns.
        serviceAdapter.executeAndWait(concurrentFeature);

        return true;
    }

    /**
     * Populates connector.
     */
    public void populate(final Controller controller) throws Exception {
        // Replaces the model with one the provider builds from the connector data.
        setModel(_provider.getControlModel(_data));
    }

    /**
     * Enables or disables connectors for the current data set.
     */
    @ViewAction(name = ConnectorControlModel.CONNECTORS)
    public boolean populate(final Controller controller,
                            final Object source,
                            final String attributeName) {

        // While the provider reports it is updating, selection events are ignored. Otherwise the
        // model is updated from the data and the selected control group is redrawn.
        if (!_provider.isUpdating()) {
            _provider.updateModel(getModel(), _data);
            updateView(controller, getModel().getSelectControlGroup());
        }

        return true;
    }
}
