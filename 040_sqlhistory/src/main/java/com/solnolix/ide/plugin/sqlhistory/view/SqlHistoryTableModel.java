package com.solnolix.ide.plugin.sqlhistory.view;

import com.solnolix.util.IndexList;
import com.solnolix.util.TypedKeyValue;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for the SQL History Dialog table component.
 *
 */
public class SqlHistoryTableModel extends AbstractTableModel {
    private IndexList<TypedKeyValue<String, String>> _data;

    /**
     * COLS and COL_WIDTHS are indexed together, so they must keep the same length and order.
     */
    private static final String[] COLS = new String[]{"Connection", "SQL"};
    private static final int[] COL_WIDTHS = new int[]{30, 100};

    /**
     * Constructs the instance of the SqlHistoryTableModel.
     */
    public SqlHistoryTableModel() {
        super();

        // The model starts with no data, and null data reports zero rows.
        setHistory(null);
    }

    /**
     * {@inheritDoc}
     */
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    /**
     * {@inheritDoc}
     */
    public int getColumnCount() {
        return COLS.length;
    }

    /**
     * {@inheritDoc}
     */
    public String getColumnName(int col) {
        return COLS[col];
    }

    /**
     * Gets the column width.
     *
     * @param col column index
     * @return the column width for the specified column index
     */
    public int getColumnWidth(int col) {
        return COL_WIDTHS[col];
    }

    /**
     * {@inheritDoc}
     */
    public int getRowCount() {
        return _data != null ? _data.size() : 0;
    }

    /**
     * {@inheritDoc}
     */
    public Object getValueAt(int row, int col) {
        if (_data == null)
            return null;

        TypedKeyValue<String, String> record = _data.get(row);

        // Column 0 shows the record value, the connection name. Every other column shows the key,
        // the SQL.
        if (col == 0)
            return record.getValue();
        else
            return record.getKey();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    /**
     * Sets the history data.
     *
     * @param data data
     */
    public void setHistory(IndexList<TypedKeyValue<String, String>> data) {
        _data = data;

        // The structure event comes first, then the data event. With JTable's default
        // autoCreateColumnsFromModel the columns are rebuilt, so widths from getColumnWidth have
        // to be applied again after each call.
        fireTableStructureChanged();

        fireTableDataChanged();
    }
}
