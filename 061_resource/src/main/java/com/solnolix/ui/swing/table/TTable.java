package com.solnolix.ui.swing.table;

import com.solnolix.util.DataSetRowSorter;
import com.solnolix.util.TypedKeyValue;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Table with helpers to select rows and cells and to read the selection. Cells are editable only
 * where {@link #isEditable()} and the model both allow it.
 */
public class TTable extends JTable {

    /**
     * Creates an empty table.
     */
    public TTable() {
        super();
    }

    /**
     * Returns the selected rows and columns, as model indices.
     *
     * @return selected rows (key) and columns (value)
     */
    public TypedKeyValue<int[], int[]> getSelected() {
        final int[] rows = getSelectedRows();
        final int[] cols = getSelectedColumns();

        for (int i = 0; i < rows.length; i++)
            rows[i] = convertRowIndexToModel(rows[i]);

        for (int i = 0; i < cols.length; i++)
            cols[i] = convertColumnIndexToModel(cols[i]);

        return new TypedKeyValue<int[], int[]>(rows, cols);
    }

    /**
     * @return the row sorter of the table when it is a data set sorter, else null.
     */
    public DataSetRowSorter getDataSetRowSorter() {
        return getRowSorter() instanceof DataSetRowSorter ? (DataSetRowSorter) getRowSorter() : null;
    }

    /**
     * Returns true if cells may be edited at all; subclasses return false for read-only tables.
     *
     * @return true by default
     */
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean isCellEditable(final int row, final int column) {
        return isEditable() && super.isCellEditable(row, column);
    }

    /**
     * Tells the table that all model data may have changed, then lays it out again.
     */
    public void refresh() {
        if (getModel() instanceof AbstractTableModel)
            ((AbstractTableModel) getModel()).fireTableDataChanged();

        revalidate();
        repaint();
    }

    /**
     * Selects the cell and scrolls it into view. Out of range indices clear the selection.
     *
     * @param row    row index
     * @param column column index
     */
    public void setSelectedCell(final int row, final int column) {
        if (row < 0 || row >= getRowCount() || column < 0 || column >= getColumnCount()) {
            clearSelection();
            return;
        }

        changeSelection(row, column, false, false);
    }

    /**
     * Selects the row and scrolls it into view. An out of range index clears the selection.
     *
     * @param row row index
     */
    public void setSelectedRow(final int row) {
        if (row < 0 || row >= getRowCount()) {
            clearSelection();
            return;
        }

        setRowSelectionInterval(row, row);

        // with cell selection on, the whole row is selected
        if (getColumnSelectionAllowed() && getColumnCount() > 0)
            setColumnSelectionInterval(0, getColumnCount() - 1);

        scrollRectToVisible(getCellRect(row, 0, true));
    }
}
