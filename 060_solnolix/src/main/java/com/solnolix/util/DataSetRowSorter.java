package com.solnolix.util;

import com.solnolix.etl.common.DataSet;

import java.util.Comparator;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Sorts the rows of a data set grid by the raw values of a column (numbers by value, dates by
 * time, text by its characters, nulls first), not by the text shown. Made over a data set it
 * reads the values of the data set itself, so it fits any table showing that data set.
 */
public class DataSetRowSorter extends TableRowSorter<TableModel> {
    /**
     * Compares values of a column; see {@link Utils#compareTo(Object, Object)}.
     */
    private static final Comparator<Object> VALUE_COMPARATOR = Utils::compareTo;

    /**
     * Creates a sorter over the rows of the data set.
     */
    public DataSetRowSorter(final DataSet dataSet) {
        this(new DataSetModel(dataSet));
    }

    /**
     * Creates a sorter over the rows of the model.
     */
    public DataSetRowSorter(final TableModel model) {
        super(model);
    }

    /**
     * Every column compares raw values.
     */
    @Override
    public Comparator<?> getComparator(final int column) {
        return VALUE_COMPARATOR;
    }

    /**
     * Raw values are compared, never their text.
     */
    @Override
    protected boolean useToString(final int column) {
        return false;
    }

    /**
     * The values of a data set as a read-only table model.
     */
    private static class DataSetModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        private final DataSet _dataSet;

        DataSetModel(final DataSet dataSet) {
            _dataSet = dataSet;
        }

        @Override
        public int getRowCount() {
            return _dataSet.getRecordCount();
        }

        @Override
        public int getColumnCount() {
            return _dataSet.getFieldCount();
        }

        @Override
        public String getColumnName(final int column) {
            return _dataSet.getFieldDef(column).getName();
        }

        @Override
        public Object getValueAt(final int row, final int column) {
            return _dataSet.getFieldValue(row, column);
        }
    }
}
