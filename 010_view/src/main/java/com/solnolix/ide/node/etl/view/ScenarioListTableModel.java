package com.solnolix.ide.node.etl.view;

import com.solnolix.util.IndexList;
import com.solnolix.util.TypedKeyValue;

import javax.swing.table.AbstractTableModel;

/**
 * Model for the scenario list table.
 * 
 */
public class ScenarioListTableModel extends AbstractTableModel {
	// Data record store
	private IndexList<TypedKeyValue<TypedKeyValue<String, String>, String>> _data;

	// Column list
	private static final String[] COLS = { "Scenario", "File" };

	// Column width list
	private static final int[] COL_WIDTHS = { 30, 100 };

	/**
	 * Construct.
	 */
	public ScenarioListTableModel() {
		// The table shows no rows until a list is set.
		setScenarioList(null);
	}

	/**
	 * @see TableModel#getColumnClass(int)
	 */
	public Class<?> getColumnClass(final int columnIndex) {
		return String.class;
	}

	/**
	 * @see TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return COLS.length;
	}

	/**
	 * @see TableModel#getColumnName(int)
	 */
	public String getColumnName(final int col) {
		return COLS[col];
	}

	/**
	 * Returns the width of the specified column.
	 * 
	 * @param col
	 *        the column specified
	 * @return the column's width
	 */
	public int getColumnWidth(final int col) {
		// Widths pair with COLS by index; an index outside 0..1 throws
		// ArrayIndexOutOfBoundsException.
		return COL_WIDTHS[col];
	}

	/**
	 * @see TableModel#getRowCount()
	 */
	public int getRowCount() {
		return (_data != null) ? _data.size() : 0;
	}

	/**
	 * @see TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(final int row, final int col) {
		if (_data == null)
			return null;

		TypedKeyValue<TypedKeyValue<String, String>, String> record = _data
				.get(row);

		if (col == 0) {
			return record.getKey().getKey();
		}
		// Any column other than 0 shows the file, the value of the inner pair; the outer value of
		// each record is never displayed.
		return record.getKey().getValue();
	}

	/**
	 * @see TableModel#isCellEditable(int, int)
	 */
	public boolean isCellEditable(final int row, final int col) {
		return false;
	}

	/**
	 * Set the new scenario list.
	 * 
	 * @param data
	 *            scenario list
	 */
	public void setScenarioList(
			final IndexList<TypedKeyValue<TypedKeyValue<String, String>, String>> data) {
		_data = data;
		// Null is accepted and yields zero rows. The structure event can make a JTable rebuild its
		// columns, dropping widths set from getColumnWidth.
		fireTableStructureChanged();
		fireTableDataChanged();
	}
}
