package com.solnolix.ui.common;

import com.solnolix.util.DataSetRowSorter;

import javax.swing.table.TableModel;

/**
 * A grid of values with a selected cell.
 */
public interface Table {

    /**
     * @return the sorter of the rows, or null.
     */
    DataSetRowSorter getDataSetRowSorter();

    /**
     * @return selected column (model index) or -1.
     */
    int getSelectedColumn();

    /**
     * @return selected row (model index) or -1.
     */
    int getSelectedRow();

    /**
     * @return table model.
     */
    TableModel getTableModel();

    /**
     * @param row    row (model index).
     * @param column column (model index).
     * @return value of the cell.
     */
    Object getValueAt(int row, int column);

    /**
     * Selects a cell and scrolls to it.
     *
     * @param row    row (model index).
     * @param column column (model index).
     */
    void setSelectedCell(int row, int column);

    /**
     * Selects a row and scrolls to it.
     *
     * @param row row (model index).
     */
    void setSelectedRow(int row);
}
