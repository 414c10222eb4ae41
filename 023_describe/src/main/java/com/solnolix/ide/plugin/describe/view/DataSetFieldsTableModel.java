package com.solnolix.ide.plugin.describe.view;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.driver.GenericJdbcDriver;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.util.CollectionUtils;
import com.solnolix.util.Utils;

import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * DataSetFieldsTableModel is a table model that shows the fields of a data set
 * or a database object, formatted by the given driver.
 */
public class DataSetFieldsTableModel extends AbstractTableModel {
    /**
     * Column order must match the index constants and COL_WIDTHS. A new column needs an entry in
     * all three.
     */
    private static final String[] COLS = {
            "Name",
            "Type",
            "Nullable",
            "Precision",
            "Scale",
            "JDBC Type",
            "Auto Increment"
    };

    /**
     * Indices are chained from NAME_COL, so Name is 0 and Auto Increment is 6.
     */
    private static final int NAME_COL = 0;
    private static final int TYPE_COL = NAME_COL + 1;
    private static final int NULLABLE_COL = TYPE_COL + 1;
    private static final int SIZE_COL = NULLABLE_COL + 1;
    private static final int DECIMAL_COL = SIZE_COL + 1;
    private static final int JAVA_TYPE_COL = DECIMAL_COL + 1;
    private static final int AUTO_INC_COL = JAVA_TYPE_COL + 1;

    /**
     * Preferred widths, in the same order as COLS.
     */
    private static final int[] COL_WIDTHS = {
            100, 100, 50, 50, 50, 50, 50
    };

    private List<FieldDef> _fields = null;
    private Driver _driver;

    /**
     * Returns the most specific superclass for all the cell values in the
     * column.
     *
     * @param columnIndex the index of the column
     * @return the common ancestor class of the object values in the model.
     */
    public Class<?> getColumnClass(int columnIndex) {
        // Every column is reported as String. getValueAt returns strings, or null when no fields
        // are loaded.
        return String.class;
    }

    /**
     * Gets the max number of columns in this model.
     *
     * @return the number of columns in the model.
     */

    public int getColumnCount() {
        return COLS.length;
    }

    /**
     * Returns the name of the column at <code>columnIndex</code>.  This is used
     * to initialize the table's column header name.  Note: this name does not
     * need to be unique; two columns in a table can have the same name.
     *
     * @param columnIndex the index of the column
     * @return the name of the column
     */

    public String getColumnName(int columnIndex) {
        return COLS[columnIndex];
    }

    /**
     * There is no bounds check: an index outside 0..6 throws ArrayIndexOutOfBoundsException.
     */
    public int getColumnWidth(int col) {
        return COL_WIDTHS[col];
    }

    /**
     * Returns the number of rows in the model. A
     * <code>JTable</code> uses this method to determine how many rows it
     * should display.  This method should be quick, as it
     * is called frequently during rendering.
     *
     * @return the number of rows in the model
     */

    public int getRowCount() {
        return _fields != null ? _fields.size() : 0;
    }

    /**
     * Returns the value for the cell at <code>columnIndex</code> and
     * <code>rowIndex</code>.
     *
     * @param rowIndex    the row whose value is to be queried
     * @param columnIndex the column whose value is to be queried
     * @return the value Object at the specified cell
     */

    public Object getValueAt(int rowIndex, int columnIndex) {
        if (_fields == null)
            return null;

        // rowIndex must be below getRowCount().
        FieldDef fieldDef = _fields.get(rowIndex);

        // A null field entry shows as empty text in every column.
        if (fieldDef == null)
            return "";

        switch (columnIndex) {
            case NAME_COL:
                // An unnamed field gets a placeholder from its row, e.g. row 3 becomes "Field 3"
                // before case adjustment.
                return SqlUtils.name2RightCase(_driver, Utils.isNothing(fieldDef.getName()) ?
                        "Field " + rowIndex : fieldDef.getName());
            case TYPE_COL:
                String type = fieldDef.getNativeDataType();

                // The native type is preferred. Otherwise the driver derives a type name from the
                // field.
                return Utils.isNothing(type) ?
                        _driver.getType(fieldDef, null, null) : type;

            case NULLABLE_COL:
                return fieldDef.isNullable() ?
                        _driver.getDefaultNull() : "not null";

            case SIZE_COL:

                // Precision wins when positive, otherwise the field size is used. For example,
                // precision 0 and size 255 shows "255"; both 0 shows empty.
                int size = fieldDef.getPrecision() > 0
                        ? fieldDef.getPrecision()
                        : fieldDef.getFieldSize();

                return size > 0 ? String.valueOf(size) : "";
            case DECIMAL_COL:
                return fieldDef.getScale() > 0 ?
                        String.valueOf(fieldDef.getScale()) : "";

            case JAVA_TYPE_COL:
                return SqlUtils.getTypeName(fieldDef.getSqlDataType());

            case AUTO_INC_COL:
                // Always "true" or "false".
                return Boolean.valueOf(fieldDef.isAutoIncrement()).toString();

            default:
                return "";
        }
    }

    /**
     * Returns true if the cell at <code>rowIndex</code> and
     * <code>columnIndex</code> is editable.  Otherwise, <code>setValueAt</code>
     * on the cell will not change the value of that cell.
     *
     * @param rowIndex    the row whose value to be queried
     * @param columnIndex the column whose value to be queried
     * @return true if the cell is editable
     */

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    /**
     * Loads the dataset.
     *
     * @param dataSet the dataset
     * @param fields  the fields to display
     * @param driver  the database driver used to format the field names and
     *                types.
     */
    public void setData(DataSet dataSet, Map<String, FieldDef> fields, Driver driver) {
        // Driver priority is the argument, then the data set's driver, then a GenericJdbcDriver
        // below. After this method _driver is never null, which getValueAt relies on.
        _driver = driver != null ? driver : dataSet != null ? dataSet.getDriver() : null;


        // When fields is null, dataSet must be non-null. Map values are listed in the map's
        // iteration order.
        if (fields == null) {
            _fields = dataSet.getFields().getList();
        } else {
            _fields = CollectionUtils.iterator2List(fields.values().iterator());
        }

        if (_driver == null)
            _driver = new GenericJdbcDriver();

        // Fired after both _fields and _driver are set, so a redraw sees consistent data.
        fireTableStructureChanged();
        fireTableDataChanged();
    }
}
