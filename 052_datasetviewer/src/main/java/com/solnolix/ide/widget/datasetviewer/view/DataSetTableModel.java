/*
 * Adapts a DataSet to Swing's read-only AbstractTableModel and shows every cell as a display
 * string. setDataSet stores the data set, loads date, time and decimal formatting settings from
 * StorageManager into _props, and notifies listeners. getValueAt then turns each raw field value
 * into display text using the field's SQL type and those settings. With no data set, the model
 * reports zero rows and columns.
 */
package com.solnolix.ide.widget.datasetviewer.view;

import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.ide.widget.datasetviewer.config.DataSetViewerConfig;
import com.solnolix.resource.Resource;
import com.solnolix.storage.StorageManager;
import com.solnolix.util.TypedKeyValue;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class DataSetTableModel extends AbstractTableModel {    //NOPMD
    private DataSet _dataSet = null;
    private Map<String, String> _props = null;

    public Class<?> getColumnClass(int columnIndex) {
        // all cells are rendered as display strings
        return String.class;
    }

    public int getColumnCount() {
        return _dataSet != null ? _dataSet.getFieldCount() : 0;
    }

    public String getColumnName(int columnIndex) {
        return _dataSet != null ? _dataSet.getFieldDef(columnIndex).getName().toString() : null;
    }

    public DataSet getDataSet() {
        return _dataSet;
    }

    public Map<String, String> getProps() {
        return _props;
    }

    public int getRowCount() {
        return _dataSet != null ? _dataSet.getRecordCount() : 0;
    }

    /**
     * Delegates the cut to CommonEtlUtils, passing the two index arrays held in values.
     */
    public DataSet getSelectedDataSet(TypedKeyValue<int[], int[]> values) {
        return CommonEtlUtils.getSelectedDataSet(_dataSet, values);
    }

    /**
     * Goes from the raw value to the data set's display value and then through SqlUtils
     * formatting; a column without a FieldDef shows null.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (_dataSet == null)
            return null;

        final FieldDef fieldDef = _dataSet.getFieldDef(columnIndex);

        if (fieldDef == null)
            return null;

        final Object value = _dataSet.getDisplayFieldValue(_dataSet.getFieldValue(_dataSet.getRecord(rowIndex), columnIndex), columnIndex);

        return SqlUtils.value2DisplayValue(fieldDef.getSqlDataType(), value, _props);
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    public void setDataSet(DataSet value) {
        _dataSet = value;

        // Reuses any map given to setProps, so the four keys below are overwritten on each call
        // while its other entries stay.
        if (_props == null)
            _props = new HashMap<String, String>();

        _props.put("datetime", StorageManager.instance().getStringProperty("general.date_time_format", Resource.DEF_DATE_TIME_FORMAT.getValue()));
        _props.put("date", StorageManager.instance().getStringProperty("general.date_format", Resource.DEF_DATE_FORMAT.getValue()));
        _props.put("time", StorageManager.instance().getStringProperty("general.time_format", Resource.DEF_TIME_FORMAT.getValue()));
        _props.put("decimalasint", new Boolean(StorageManager.instance().getBooleanProperty(DataSetViewerConfig.DECIMAL_AS_INT_PROP, DataSetViewerConfig.DEF_DECIMAL_AS_INT)).toString());

        // A structure change is fired because a new data set can change the column count and
        // names.
        fireTableStructureChanged();
        fireTableDataChanged();
    }

    public void setProps(Map<String, String> props) {
        _props = props;
    }
}
