/*
 * Shows a metadata node in a table by switching between two reusable models: a generic node model
 * for nodes with no data rows, and a data-set model for nodes that have rows. The inner component
 * adapter picks the model in display. When behavior flag 16 is set, it also reports finished
 * selection changes as actions. Data-set accessors compare the active model by identity and return
 * null, or do nothing, while the node model is in use.
 */
package com.solnolix.ide.node.alias.view.swing;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.driver.GenericJdbcDriver;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.alias.MetadataNode;
import com.solnolix.ide.node.common.view.IdeNodeTableModel;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTableModel;
import com.solnolix.mvc.view.ComponentAdapter;
import com.solnolix.mvc.view.ComponentAdapterProvider;
import com.solnolix.mvc.view.View;
import com.solnolix.mvc.view.swing.SwingComponentAdapter;
import com.solnolix.ui.swing.table.TTable;
import com.solnolix.util.factory.ObjectFactory;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

public class MetadataNodeTableSwing extends TTable implements
        ComponentAdapterProvider, DataSetTable {

    /**
     * Both models are created once and swapped in with setModel rather than rebuilt for each node.
     */
    private IdeNodeTableModel _tableModel = null;
    private DataSetTableModel _dataSetTableModel = null;

    public MetadataNodeTableSwing() {
        super();

        // Multiple-interval cell selection lets the user pick several cell blocks;
        // getSelectedDataSet builds its result from that selection.
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setCellSelectionEnabled(true);

        _tableModel = new IdeNodeTableModel();
        _dataSetTableModel = new DataSetTableModel();
    }

    @Override
    public ComponentAdapter getComponentAdapter(View view) {
        return new MetadataNodeTableSwingComponentAdapter(view, this);
    }

    @Override
    public DataSet getDataSet() {
        // The identity check tells which model is installed; under the node model there is no data
        // set to return.
        if (getModel() == _dataSetTableModel)
            return _dataSetTableModel.getDataSet();

        return null;
    }

    @Override
    public Driver getDriver() {
        // Returns the object the factory gives for the GenericJdbcDriver class name, whatever node
        // is shown.
        return (Driver) ObjectFactory.instance().get(
                GenericJdbcDriver.class.getName(), true);
    }

    @Override
    public DataSet getSelectedDataSet() {
        if (getModel() == _dataSetTableModel) {
            return _dataSetTableModel.getSelectedDataSet(getSelected());
        }

        return null;
    }

    @Override
    public TableModel getTableModel() {
        return getModel();
    }

    @Override
    public String getTableName() {
        // The table name is the component name, which the editor sets to "currentnode".
        return getName();
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    /**
     * A non-static inner class, so display can reach the outer models and call setModel on the
     * table.
     */
    public class MetadataNodeTableSwingComponentAdapter extends
            SwingComponentAdapter implements ListSelectionListener {

        public MetadataNodeTableSwingComponentAdapter(View view,
                                                      MetadataNodeTableSwing component) {

            super(view, component);

            // The listener is added only when flag 16 is set. dettach checks the same flag, so
            // adding and removing stay paired.
            if (isBehaviorSet(16L))
                component.getSelectionModel().addListSelectionListener(this);
        }

        @Override
        public void dettach() {
            if (isBehaviorSet(16L))
                ((JTable) getComponent()).getSelectionModel()
                        .removeListSelectionListener(this);

            super.dettach();
        }

        @Override
        public void display(Object newValue) {
            // Null already fails the instanceof test; any non-MetadataNode value is ignored.
            if (newValue == null || !(newValue instanceof MetadataNode)) {
                return;
            }

            MetadataNode node = (MetadataNode) newValue;
            // nodes without data rows are shown through the generic node model
            if (node.getDataSet() == null
                    || node.getDataSet().getRecordCount() == 0) {
                // For example, a node with 0 records uses the node model, while one with 5 records
                // has its data set loaded into the data-set model before that model is installed.
                _tableModel.setNode((IdeNode) newValue);
                MetadataNodeTableSwing.this.setModel(_tableModel);
            } else {
                _dataSetTableModel.setDataSet(node.getDataSet());
                MetadataNodeTableSwing.this.setModel(_dataSetTableModel);
            }

            invalidate();
        }

        @Override
        public void valueChanged(ListSelectionEvent event) {
            // Skips the intermediate events of a drag, so only one action fires per completed
            // selection.
            if (event.getValueIsAdjusting())
                return;

            actionOccured();
        }
    }

    public void refresh() {
        // Only the generic node model is refreshed; an installed data-set model is left as is.
        if (getModel() == _tableModel)
            _tableModel.refresh();

        invalidate();
    }

    public void setDataSet(DataSet dataSet) {
        // A data set given while the node model is active is dropped rather than stored for later.
        if (getModel() == _dataSetTableModel)
            _dataSetTableModel.setDataSet(dataSet);
    }
}
