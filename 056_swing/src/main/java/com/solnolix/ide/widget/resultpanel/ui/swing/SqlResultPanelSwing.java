/*
 * Shows SQL execution results as tabs: an optional log tab holding SQL-highlighted text and one
 * viewer tab for each named DataSet. updateResult is the entry point and either rebuilds every tab
 * or only adds text to the log tab. The field _logPanel tracks the live log tab, so whichever code
 * removes that tab must also clear the field. The DataSetTable methods act on the selected tab and
 * return null or -1 when the log tab or no tab is selected.
 */
package com.solnolix.ide.widget.resultpanel.ui.swing;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.Driver;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTableModel;
import com.solnolix.ide.widget.datasetviewer.view.swing.DataSetViewerSwing;
import com.solnolix.ide.widget.logviewer.ui.swing.LogViewerSwing;
import com.solnolix.ide.widget.resultpanel.resource.ResultPanelResource;
import com.solnolix.ui.swing.codeeditor.RSyntaxTextAreaParserType;
import com.solnolix.ui.swing.common.TTabbedPane;
import com.solnolix.util.DataSetRowSorter;
import com.solnolix.util.Utils;

import java.awt.Component;
import java.util.Map;

import javax.swing.table.TableModel;

public class SqlResultPanelSwing extends TTabbedPane implements DataSetTable {
  /**
   * The log tab currently shown, or null when there is none; update(log, title) appends to it or
   * creates it.
   */
  private LogViewerSwing _logPanel = null;

  public SqlResultPanelSwing() {
    super();

    // Each panel gets a distinct component name built from a generated UUID name.
    setName("r" + Utils.getUUIDName());

    // Starts with an empty log tab, so the panel is never shown without tabs.
    updateResult("", null, null, true, 0 ,0, -1);
  }

  @Override
  public DataSet getDataSet() {
    // Only a selected viewer tab supplies a model; on the log tab this stays null and so does the
    // result.
    TableModel tableModel = getTableModel();

    if (tableModel != null && tableModel instanceof DataSetTableModel) {
      return ((DataSetTableModel) tableModel).getDataSet();
    }

    return null;
  }

  @Override
  public DataSetRowSorter getDataSetRowSorter() {
    TableModel tableModel = getTableModel();

    if (tableModel != null && tableModel instanceof DataSetTableModel) {
      // Guards the chained getRowSorter call against a model that holds no DataSet yet.
      if (((DataSetTableModel) tableModel).getDataSet() == null)
        return null;

      return ((DataSetTableModel) tableModel).getDataSet().getRowSorter();
    }

    return null;
  }

  @Override
  public Driver getDriver() {
    // This panel has no driver of its own, so callers always get null.
    return null;
  }

  public LogViewerSwing getLogPanel() {
    return _logPanel;
  }

  public int getSelectedColumn() {
    Component comp = getSelectedComponent();

    if (comp != null && comp instanceof DataSetViewerSwing) {
      DataSetViewerSwing viewer = (DataSetViewerSwing) comp;

      return viewer.getSelectedColumn();
    }

    return -1;
  }

  @Override
  public DataSet getSelectedDataSet() {
    Component comp = getSelectedComponent();

    if (comp != null && comp instanceof DataSetViewerSwing) {
      DataSetViewerSwing viewer = (DataSetViewerSwing) comp;

      return viewer.getSelectedDataSet();
    }

    return null;
  }

  public int getSelectedRow() {
    Component comp = getSelectedComponent();

    if (comp != null && comp instanceof DataSetViewerSwing) {
      DataSetViewerSwing viewer = (DataSetViewerSwing) comp;

      return viewer.getSelectedRow();
    }

    return -1;
  }

  @Override
  public TableModel getTableModel() {
    Component comp = getSelectedComponent();

    if (comp != null && comp instanceof DataSetViewerSwing) {
      DataSetViewerSwing viewer = (DataSetViewerSwing) comp;

      return viewer.getTableModel();
    }

    return null;
  }

  @Override
  public String getTableName() {
    return null;
  }

  public Object getValueAt(final int rowIndex, final int columnIndex) {
    Component comp = getSelectedComponent();

    if (comp != null && comp instanceof DataSetViewerSwing) {
      DataSetViewerSwing viewer = (DataSetViewerSwing) comp;

      // Indexes are passed straight to the viewer's JTable, so they are view indexes rather than
      // model indexes.
      return viewer.getTable().getValueAt(rowIndex, columnIndex);
    }

    return null;
  }

  public void requesTabClose(int index) {
    // A closed log tab is forgotten, so the next log text makes a new one.
    if (getComponentAt(index) == _logPanel)
      _logPanel = null;

    removeTabAt(index);

    // Closing the last tab rebuilds an empty log tab, just as the constructor does.
    if (getTabCount() == 0) {
      _logPanel = null;
      updateResult("", null, null, true, 0 ,0, -1);
    }
  }

  public void setDataSet(final DataSet dataSet) {
    TableModel tableModel = getTableModel();

    // Replaces the data of the selected viewer only; when the log tab is selected nothing changes.
    if (tableModel != null && tableModel instanceof DataSetTableModel) {
      ((DataSetTableModel) tableModel).setDataSet(dataSet);

      return;
    }
  }

  @Override
  public void setSelectedCell(final int row, final int col) {
    Component comp = getSelectedComponent();

    if (comp != null && comp instanceof DataSetViewerSwing) {
      DataSetViewerSwing viewer = (DataSetViewerSwing) comp;

      viewer.setSelectedCell(row, col);

      return;
    }

  }

  @Override
  public void setSelectedRow(int index) {
    Component comp = getSelectedComponent();

    if (comp != null && comp instanceof DataSetViewerSwing) {
      DataSetViewerSwing viewer = (DataSetViewerSwing) comp;

      viewer.setSelectedRow(index);

      return;
    }

  }

  private void update(final String log,
                      final Map<String, DataSet> dataSets,
                      String title, final int rowsPerPage, final int colsPerRow, final int maxColWidth) {
    // Clears every tab, so each call shows only the results passed in this time.
    removeAll();

    _logPanel = null;

    // A log tab appears when there is log text or when no datasets arrived. With an empty log and
    // the map {a, b}, only the tabs "a" and "b" are made; with log "x" and no map, there is a
    // single log tab.
    if (!Utils.isNothing(log) || (dataSets == null || dataSets.size() == 0)) {
      _logPanel = new LogViewerSwing("log", RSyntaxTextAreaParserType.SQL.getName());
      _logPanel.setText(log);
      _logPanel.getCodeEditor().gotoLine(1);

      if (Utils.isNothing(title)) {
        title = ResultPanelResource.RESULT_TITLE.getValue();
      }

      addTab(title, _logPanel, true);
    }

    if (dataSets == null || dataSets.size() == 0) {
      return;
    }

    for (String name : dataSets.keySet()) {
      final DataSet dataSet = dataSets.get(name);

      // The map key overwrites the DataSet's own name, so the tab title and the dataset name
      // match.
      dataSet.setName(name);

      final DataSetViewerSwing dataSetViewer = new DataSetViewerSwing(true);

      addTab(name, dataSetViewer, true);

      // The tab is added before the viewer is filled with data.
      dataSetViewer.update(dataSet);
    }
  }

  private void update(final String log, String title) {
    if (_logPanel == null) {
      _logPanel = new LogViewerSwing("log", RSyntaxTextAreaParserType.SQL.getName());
      _logPanel.setText(log);
      _logPanel.getCodeEditor().gotoLine(1);

      if (Utils.isNothing(title)) {
        title = ResultPanelResource.RESULT_TITLE.getValue();
      }

      // Puts the log tab at index 0, in front of any dataset tabs that are kept.
      insertTab(title, null, _logPanel, null, 0, true);
    } else
      _logPanel.setText(_logPanel.getText() + "\n" + log);

    // Shows the log tab, which is always at index 0 after this method runs.
    setSelectedIndex(0);
  }

  public void updateResult(final String title,
                           final String log, final Map<String, DataSet> dataSets,
                           final boolean showLog,
                           final int rowsPerPage, final int colsPerRow,
                           final int maxColWidth) {
    // With showLog set, only the log changes and dataSets are ignored; without it, all tabs are
    // rebuilt from log and dataSets.
    if (!showLog)
      update(log, dataSets, title, rowsPerPage, colsPerRow, maxColWidth);
    else
      update(log, title);
  }
}
