/*
 * Read-only Swing table model with one column of scenario names, taken as the keys of a
 * replaceable list of typed key-value pairs; a null list shows as an empty table.
 */
package com.solnolix.ide.plugin.etlexportimport.view;

import com.solnolix.util.IndexList;
import com.solnolix.util.TypedKeyValue;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public class EtlExportImportTableModel extends AbstractTableModel {

  private IndexList<TypedKeyValue<String, String>> _data;

  private static final String[] COLS = {"Scenario"};

  private static final int[] COL_WIDTHS = {100};

  public EtlExportImportTableModel() {
    setScenarioList(null);
  }

  @Override
  public Class<?> getColumnClass(final int columnIndex) {
    return String.class;
  }

  public int getColumnCount() {
    return COLS.length;
  }

  @Override
  public String getColumnName(final int col) {
    return COLS[col];
  }

  public int getColumnWidth(final int col) {
    return COL_WIDTHS[col];
  }

  public int getRowCount() {
    // A null list counts as zero rows.
    return _data != null ? _data.size() : 0;
  }

  public Object getValueAt(
      final int row,
      final int col) {

    if (_data == null) {
      return null;
    }

    TypedKeyValue<String, String> record = _data.get(row);

    // Only the key is shown; the value of each pair is never read here.
    return record.getKey();
  }

  @Override
  public boolean isCellEditable(
      final int row,
      final int col) {
    return false;
  }

  public void setScenarioList(IndexList<TypedKeyValue<String, String>> data) {
    _data = data;
    // The structure event lets listening tables rebuild their columns before the data event
    // refreshes the rows.
    fireTableStructureChanged();
    fireTableDataChanged();
  }
}
