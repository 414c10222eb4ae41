/*
 * Shows saved SQL history in a table above a read-only SQL editor, with a search field and buttons
 * to copy or close. display() must be called before the dialog is used: it stores the controller
 * adapter, registers the dialog with it, binds the named components into a ControllerBundleSwing
 * and then shows the window. The table's component adapter pushes the model's history and selected
 * index into the table, and user selections flow back into the history model. close() and
 * dispose() both free the bundle; only dispose() then hands focus back to the editor.
 */
package com.solnolix.ide.plugin.sqlhistory.view.swing;

import com.solnolix.ide.plugin.sqlhistory.controller.SqlHistoryControllerAdapter;
import com.solnolix.ide.plugin.sqlhistory.resource.SqlHistoryResource;
import com.solnolix.ide.plugin.sqlhistory.view.SqlHistoryDialog;
import com.solnolix.ide.plugin.sqlhistory.view.SqlHistoryTableModel;
import com.solnolix.ide.widget.datasetviewer.view.swing.DataSetViewerSwing;
import com.solnolix.mvc.controller.ControllerBundle;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.mvc.view.ComponentAdapter;
import com.solnolix.mvc.view.ComponentAdapterProvider;
import com.solnolix.mvc.view.View;
import com.solnolix.mvc.view.swing.SwingComponentAdapter;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.codeeditor.CodeEditorPanel;
import com.solnolix.ui.swing.codeeditor.RSyntaxTextAreaParserType;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.StringSelectField;
import com.solnolix.ui.swing.common.TButton;
import com.solnolix.ui.swing.common.TDialog;
import com.solnolix.ui.swing.common.TSplitPane;
import com.solnolix.ui.swing.common.TTextField;
import com.solnolix.ui.swing.common.TToolBar;
import com.solnolix.ui.swing.table.TTable;
import com.solnolix.util.IndexList;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SqlHistoryDialogSwing extends TDialog implements SqlHistoryDialog
{
  /**
   * Set only in display(); valueChanged and updateControls dereference it, so they depend on
   * display() having run first.
   */
  private SqlHistoryControllerAdapter _sqlHistoryControllerAdapter;
  /**
   * Stays null until display(), which is why close() and dispose() check it before freeing.
   */
  private ControllerBundle _controllerBundle;

  private final TSplitPane _mainPanel;

  private final TTextField _searchTextField;
  private final TButton _searchButton;
  private final JButton _copyBtn;
  private final JButton _closeBtn;

  private final SqlHistoryTable _table;
  private final DataSetViewerSwing _tablePanel;
  private final CodeEditorPanel _editorPanel;

  /**
   * Provides its own component adapter, so the controller bundle binds this table through
   * SqlHistoryTableComponentAdapter rather than a generic one.
   */
  private class SqlHistoryTable extends TTable implements ComponentAdapterProvider
  {
    SqlHistoryTableModel _tableModel;

    SqlHistoryTable()
    {
      super();

      setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

      _tableModel = new SqlHistoryTableModel();

      setModel(_tableModel);

      setName("sqlhistorydata");
    }

    public ComponentAdapter getComponentAdapter(View view)
    {
      return new SqlHistoryTableComponentAdapter(view, this);
    }
  }

  public class SqlHistoryTableComponentAdapter extends SwingComponentAdapter
      implements ListSelectionListener
  {
    public SqlHistoryTableComponentAdapter(View view, SqlHistoryTable component)
    {
      super(view, component);

      // Listens for selection changes so user clicks reach the history model; dettach removes this
      // same listener.
      ListSelectionModel selectionModel = component.getSelectionModel();
      selectionModel.addListSelectionListener(this);
    }

    public void dettach()
    {
      TTable table = (TTable) getComponent();
      ListSelectionModel selectionModel = table.getSelectionModel();
      // The listener is removed before the base detach so no selection event reaches a detached
      // adapter.
      selectionModel.removeListSelectionListener(this);

      super.dettach();
    }

    public void display(Object newValue)
    {
      // The instanceof test also rejects null, so any value that is not an IndexList leaves the
      // table unchanged.
      if (newValue == null || !(newValue instanceof IndexList))
        return;

      IndexList<TypedKeyValue<String, String>> data =
          (IndexList<TypedKeyValue<String, String>>) newValue;

      _table._tableModel.setHistory(
          (IndexList<TypedKeyValue<String, String>>) newValue);

      // After the rows are replaced, the model's own selected index is reapplied so the table and
      // the model agree.
      _table.setSelectedRow(data.getSelectedIndex());

      updateControls();
    }

    @Override
    public void valueChanged(ListSelectionEvent event)
    {
      // Events fired while a selection is still being dragged are skipped, so only the final
      // selection is written to the model.
      if (event.getValueIsAdjusting())
        return;

      // Writes the chosen row back as the model's selected index, then refreshes the copy button
      // for the new selection.
      _sqlHistoryControllerAdapter.getSqlHistoryModel()
          .setSelectedIndex(_table.getSelectedRow());

      updateControls();
    }
  }

  public SqlHistoryDialogSwing()
  {
    super(SqlHistoryResource.SQL_HISTORY_TITLE.getValue(), true);

    setLayout(new BorderLayout());
    setPreferredSize(new Dimension(800, 600));

    _mainPanel = new TSplitPane(JSplitPane.VERTICAL_SPLIT);
    _mainPanel.setContinuousLayout(true);
    // With the 600-pixel preferred height, a 300-pixel divider gives the table roughly the upper
    // half of the window.
    _mainPanel.setDividerLocation(300);
    _mainPanel.setDividerSize(5);
    _mainPanel.setBorder(new EmptyBorder(5, 5, 0, 5));

    _table = new SqlHistoryTable();
    _tablePanel = new DataSetViewerSwing(_table, false);

    // Antialiasing comes from the stored codeeditor.useantialiasing property and is off when the
    // property is absent.
    _editorPanel = new CodeEditorPanel("sqlhistoryselectedsql",
        RSyntaxTextAreaParserType.SQL.getName(), null, null, false, false,
        false, false,
        StorageManager.instance()
            .getBooleanProperty("codeeditor.useantialiasing", false), false,
        false);

    // The editor only previews the selected statement; SQL leaves the dialog through the copy
    // button.
    _editorPanel.getCodeEditor().setEditable(false);

    _mainPanel.setTopComponent(_tablePanel);
    _mainPanel.setBottomComponent(_editorPanel);

    _searchTextField = new TTextField();
    _searchTextField.setName("sqlhistorysearchstr");

    _searchButton = TToolBar.getButton("sqlhistorysearch", null, "button",
        ImageLocatorSwing.getIcon(UiResource.FIND_ICON.getValue()), null,
        SqlHistoryResource.SQL_HISTORY_SEARCH_TOOLTIP.getValue(), null, false);

    // Client property read by the Quaqua look and feel to draw the button in its bevel style.
    _searchButton.putClientProperty("Quaqua.Button.style", "bevel");

    StringSelectField searchToolbar = new StringSelectField(_searchTextField,
        _searchButton);

    JPanel top = new JPanel(new BorderLayout());
    top.add(searchToolbar, BorderLayout.CENTER);
    top.setBorder(new EmptyBorder(5, 5, 0, 5));

    _copyBtn = new JButton(SqlHistoryResource.COPY_TO_EDITOR_LABEL.getValue());
    _copyBtn.setName("sqlhistorycopy");

    _closeBtn = new JButton(UiResource.CANCEL_LABEL.getValue());
    _closeBtn.setName("sqlhistoryclose");

    JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    btnPanel.add(_copyBtn);
    btnPanel.add(_closeBtn);

    add(top, BorderLayout.NORTH);
    add(_mainPanel, BorderLayout.CENTER);
    add(btnPanel, BorderLayout.SOUTH);

    // Pressing Enter in the dialog triggers the search button.
    setDefaultButton(_searchButton);
  }

  /**
   * Calls the base dispose directly, so unlike dispose() below it does not return focus to the SQL
   * editor.
   */
  public void close()
  {
    if (_controllerBundle != null)
      _controllerBundle.free();

    super.dispose();
  }

  public void display(SqlHistoryControllerAdapter controllerAdapter)
      throws Exception
  {
    // The adapter must be stored and told about the dialog before the bundle is built, because the
    // bundle is created from its model.
    _sqlHistoryControllerAdapter = controllerAdapter;
    _sqlHistoryControllerAdapter.setSqlHistoryDialog(this);

    _controllerBundle = new ControllerBundleSwing(_sqlHistoryControllerAdapter,
        _sqlHistoryControllerAdapter.getModel());

    _controllerBundle.addComponent(_searchTextField);
    _controllerBundle.addComponent(_searchButton);
    _controllerBundle.addComponent(_copyBtn);
    _controllerBundle.addComponent(_closeBtn);
    _controllerBundle.addComponent(_editorPanel.getCodeEditor());
    _controllerBundle.addComponent(_table);

    // init runs only after every component has been added, so all of them are bound together; the
    // window becomes visible last.
    _controllerBundle.init();

    _searchTextField.requestFocus();

    setVisible(true);
  }

  public void dispose()
  {
    if (_controllerBundle != null)
      _controllerBundle.free();

    super.dispose();

    // give the focus back to the code editor

    if (_sqlHistoryControllerAdapter != null &&
        _sqlHistoryControllerAdapter.getEditor() != null)
      _sqlHistoryControllerAdapter.getEditor().doRequestFocus(false);
  }

  public void focusSearch()
  {
    _searchTextField.requestFocus();
  }

  public void select(int index)
  {
    // Selecting a row fires the table listener, which also updates the model's selected index.
    _table.setSelectedRow(index);
  }

  private void updateControls()
  {
    // Copying is enabled only when the target editor is editable and Utils.isNothing does not
    // report the selected SQL as nothing.
    _copyBtn.setEnabled(_sqlHistoryControllerAdapter.getEditor().isEditable() &&
        !Utils.isNothing(
            _sqlHistoryControllerAdapter.getSqlHistoryModel().getSelectedSql()));
  }
}
