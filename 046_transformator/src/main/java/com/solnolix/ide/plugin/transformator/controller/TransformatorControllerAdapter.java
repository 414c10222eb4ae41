/*
 * Drives the transformator dialog. It builds the control model from a TransformatorModelProvider
 * and refreshes it on the view action. On the transform command it instantiates the chosen
 * Transformator, validates its parameters and runs it in a ConcurrentAdapter, whose result
 * replaces the data set of the table the dialog was opened for before the dialog is disposed.
 * While open, it listens to the IDE controller adapter for "changetab" events to track the current
 * table for DataSetTableProvider callers; free removes the listener and resets that table.
 */
package com.solnolix.ide.plugin.transformator.controller;

import com.solnolix.etl.common.DataSet;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.plugin.transformator.config.TransformatorConfig;
import com.solnolix.ide.plugin.transformator.model.Transformator;
import com.solnolix.ide.plugin.transformator.model.TransformatorControlModel;
import com.solnolix.ide.plugin.transformator.model.TransformatorParams;
import com.solnolix.ide.plugin.transformator.model.provider.TransformatorData;
import com.solnolix.ide.plugin.transformator.model.provider.TransformatorModelProvider;
import com.solnolix.ide.plugin.transformator.resource.TransformatorResource;
import com.solnolix.ide.plugin.transformator.view.TransformatorDialogView;
import com.solnolix.ide.widget.controlpanel.controller.ControlPanelControllerAdapter;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTableProvider;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.mvc.view.View;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.ui.common.KeyValueComboBoxModel;
import com.solnolix.util.Utils;
import com.solnolix.util.concurrent.ConcurrentAdapter;
import com.solnolix.util.concurrent.ConcurrentFeature;
import com.solnolix.util.factory.ObjectFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;

public class TransformatorControllerAdapter extends ControlPanelControllerAdapter
        implements PropertyChangeListener, DataSetTableProvider {

    public static final String CLOSE_CMD = "closetransformatordialog";
    public static final String POPULATE_CMD = "transformatorpopulatecmd";
    public static final String TRANSFORM_CMD = "transformatortransformcmd";

    /**
     * This table is the fixed target of every transformation; _currentDataSetTable only follows
     * tab changes and is what getDataSetTable reports.
     */
    private final DataSetTable _dataSetTable;
    private DataSetTable _currentDataSetTable;

    private final TransformatorModelProvider _provider;
    private final TransformatorData _data;

    private IdeControllerAdapter _ideControllerAdapter;

    /**
     * Concurrent adapter for calling transform on Transformator
     */
    private class TransformatorServiceAdapter<P extends TransformatorParams> extends ConcurrentAdapter {

        /**
         * Stays null until execute finishes, and done only pushes it to the table when it is set.
         */
        private DataSet _dataSet = null;
        private Transformator<P> _transformator;
        private P _params;

        TransformatorServiceAdapter(Transformator<P> transformator,
                                    P params) {
            _transformator = transformator;
            _params = params;
        }

        public void canceled() {
        }

        /**
         * The dialog is disposed even when no result was produced, for example when the
         * transformator returned null.
         */
        public void done() {
            if (_dataSet != null)
                _dataSetTable.setDataSet(_dataSet);

            ((TransformatorDialogView) getControlPanelView()).dispose();
        }

        public void execute() throws Exception {

            // Reads from _dataSetTable, not from the current tab's table, and takes only the
            // selected part when the params ask for it.
            DataSet ds = _params.useSelectedDataSet() ? _dataSetTable.getSelectedDataSet() :
                    _dataSetTable.getDataSet();

            // Only the transformation runs in this step; the table itself is updated later in
            // done.
            _dataSet = _transformator.transform(ds, _params);
        }

        public void onException(Throwable e) {
            // Failures are reported through the shared exception handler, with this adapter's
            // class as the source.
            DefaultExceptionHandler.instance().handleException(3,
                    this.getClass(),
                    TransformatorResource.ERROR_TRANSFORMING_DATA_SET.getValue(), e);
        }
    }

    public TransformatorControllerAdapter(final DataSetTable dataSetTable,
                                          final IdeControllerAdapter ideControllerAdapter) {
        super();

        _dataSetTable = dataSetTable;
        // The model data is tied to the driver of the table the dialog was opened for.
        _data = new TransformatorData(_dataSetTable.getDriver());
        _provider = new TransformatorModelProvider();

        _ideControllerAdapter = ideControllerAdapter;
        // Until a "changetab" event arrives, the current table is the one passed in.
        _currentDataSetTable = _dataSetTable;

        // Without an IDE controller adapter no tab tracking happens, and getDataSetTable keeps
        // returning the original table.
        if (_ideControllerAdapter != null) {
            _ideControllerAdapter.addPropertyChangeListener(this);
        }
    }

    /**
     * Adds controller adapters and initializes control panel
     *
     * @param masterView master view
     */
    public void addControllerAdapters(View masterView) {

        // Registering here lets the master view dispatch this adapter's view actions. The next
        // line dereferences getModel(), so a model must already be set, for example by
        // populate(Controller).
        masterView.registerControllerAdapter(this);

        getControlPanelView().init(masterView, getModel().getSelectControlGroup());
    }

    /**
     * Closes the transformator dialog
     *
     * @param controller     controller
     * @param source         source component
     * @param attributeValue attribute value
     * @return true if success
     */
    @ViewAction(name = CLOSE_CMD)
    public boolean close(Controller controller,
                         Object source, String attributeValue) {
        ((TransformatorDialogView) getControlPanelView()).dispose();

        // Always reports success.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void free() {
        // Undoes the listener registration made in the constructor and drops any table picked up
        // from a tab change.
        if (_ideControllerAdapter != null)
            _ideControllerAdapter.removePropertyChangeListener(this);
        _currentDataSetTable = _dataSetTable;
    }

    /**
     * {@inheritDoc}
     */
    public DataSetTable getDataSetTable() {
        return _currentDataSetTable;
    }

    /**
     * Returns a combo box model with the available transformators.
     */
    public KeyValueComboBoxModel getTransformatorsModel() {

        // Builds a fresh combo model from the provider's transformator list on each call.
        return new KeyValueComboBoxModel(_provider.getTransformators());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(View masterView) {
        addControllerAdapters(masterView);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void populate(Controller controller) throws Exception {
        // Replaces the whole model with one the provider builds from _data.
        setModel(_provider.getControlModel(_data));
    }

    /**
     * Populates model
     *
     * @param controller     controller
     * @param source         source component
     * @param attributeValue attribute value
     * @return true if success
     */
    @ViewAction(name = "transformator")
    public boolean populate(Controller controller,
                            Object source, String attributeValue) {
        // Returns early while the provider reports an update in progress, so updateModel is not
        // re-entered; the action still reports success.
        if (_provider.isUpdating())
            return true;

        // Updates the existing model in place, then refreshes the view for the selected control
        // group.
        _provider.updateModel(getModel(), _data);

        updateView(controller, getModel().getSelectControlGroup());

        return true;
    }

    /**
     * Listens for "changetab" property change
     *
     * @param evt - event object
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // Any other property change is ignored.
        if (!"changetab".equals(evt.getPropertyName()))
            return;

        // If the new tab value is not a DataSetTable, including null, the current table falls back
        // to the original one.
        if (evt.getNewValue() instanceof DataSetTable)
            _currentDataSetTable = (DataSetTable) evt.getNewValue();
        else
            _currentDataSetTable = _dataSetTable;
    }

    /**
     * Transforms the data set using the selected transformator
     *
     * @param controller     - controller
     * @param source         source component
     * @param attributeValue attribute value - not used
     * @return true - on success
     */
    @ViewAction(name = TRANSFORM_CMD)
    public boolean transform(final Controller controller,
                             final Object source,
                             final String attributeValue) {

        TransformatorControlModel model = (TransformatorControlModel) getModel();

        // Without a model or a selected transformator class nothing runs, and the action still
        // returns true.
        if (model != null && model.getTransformatorClassName() != null) {
            Transformator<TransformatorParams> transformator = (Transformator) ObjectFactory.instance().get(
                    model.getTransformatorClassName(), true);

            if (transformator != null) {
                TransformatorParams params = transformator.getTransformatorParams();

                // The params are filled from the control model before validation, and a non-empty
                // message from validate marks the input as invalid.
                params.init(model);

                String msg = params.validate();

                // With invalid params the user sees the message as a warning, and no
                // transformation starts.
                if (!Utils.isNothing(msg)) {
                    DefaultOptionsHandler.instance().handleOptions(null,
                            msg, JOptionPane.WARNING_MESSAGE, null);
                    return true;
                }

                TransformatorServiceAdapter<TransformatorParams> transformatorServiceAdapter =
                        new TransformatorServiceAdapter<TransformatorParams>(transformator, params);

                // The progress setting is read from configuration again on every transform.
                ConcurrentFeature concurrentFeature = new ConcurrentFeature(TransformatorConfig.isShowProgress());

                concurrentFeature.setMessage(TransformatorResource.TRANSFORMING_DATA_SET.getValue());

                // Hands the adapter to the concurrent framework, using the progress message set
                // just above.
                transformatorServiceAdapter.executeAndWait(concurrentFeature);
            }
        }

        // Returns true in every branch, including when nothing was transformed.
        return true;
    }
}
