/*
 * Dialog that lists scenarios in a multi-select table above a read-only XML editor, with a search
 * field and button at the top and Select/Cancel buttons at the bottom. display wraps the given
 * adapter in a list controller, populates its model, registers each interactive component with a
 * ControllerBundleSwing and calls init before showing the dialog. The table's component adapter
 * carries data both ways: an IndexList from the model fills the table, and user row selections are
 * written back to the controller's scenario list model. close and dispose both free the bundle, if
 * one exists, before releasing the window.
 */
package com.solnolix.ide.plugin.etlexportimport.view.swing;

import com.solnolix.ide.plugin.etlexportimport.controller.EtlExportImportControllerAdapter;
import com.solnolix.ide.plugin.etlexportimport.controller.EtlExportImportListControllerAdapter;
import com.solnolix.ide.plugin.etlexportimport.resource.EtlExportImportResource;
import com.solnolix.ide.plugin.etlexportimport.view.EtlExportImportListDialog;
import com.solnolix.ide.plugin.etlexportimport.view.EtlExportImportTableModel;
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

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Scenario list dialog.
 */
public class EtlExportImportListDialogSwing extends TDialog
    implements EtlExportImportListDialog {
  /**
   * Set only in display. valueChanged reads it, so the table must not report a selection before
   * display has run.
   */
  private EtlExportImportListControllerAdapter _scenariosListControllerAdapter;

  /**
   * Null until display runs; close and dispose check for null before freeing it.
   */
  private ControllerBundle _controllerBundle;

  private final TSplitPane _mainPanel;
  private final TTextField _searchTextField;
  private final TButton _searchButton;
  private final JButton _selectBtn;
  private final JButton _closeBtn;

  private final ScenarioListTable _table;
  private final DataSetViewerSwing _tablePanel;

  private final CodeEditorPanel _editorPanel;

  private class ScenarioListTable extends TTable implements ComponentAdapterProvider {
    EtlExportImportTableModel _tableModel;

    ScenarioListTable() {
      super();

      // Multiple-interval selection is allowed, yet valueChanged forwards only the single index
      // that getSelectedRow returns.
      setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

      _tableModel = new EtlExportImportTableModel();

      setModel(_tableModel);

      setName("extexportimportlistdata");
    }

    /**
     * Wraps this table in the adapter below, which listens to the table's selection for the given
     * view.
     */
    public ComponentAdapter getComponentAdapter(View view) {
      return new ScenarioListTableComponentAdapter(view, this);
    }
  }

  public class ScenarioListTableComponentAdapter extends SwingComponentAdapter implements ListSelectionListener {
    public ScenarioListTableComponentAdapter(View view, ScenarioListTable component) {
      super(view, component);

      // The listener added here is removed only in dettach.
      component.getSelectionModel().addListSelectionListener(this);
    }

    public void dettach() {
      ((TTable) getComponent()).getSelectionModel().removeListSelectionListener(this);

      super.dettach();
    }

    public void display(Object newValue) {
      // Anything that is not an IndexList, including null, is ignored.
      if (newValue == null || !(newValue instanceof IndexList))
        return;

      final IndexList<TypedKeyValue<String, String>> data = (IndexList<TypedKeyValue<String, String>>) newValue;

      _table._tableModel.setScenarioList((IndexList<TypedKeyValue<String, String>>) newValue);

      // The table model is replaced first and then the list's own selected index is applied, so
      // the highlight follows the model.
      _table.setSelectedRow(data.getSelectedIndex());

      // Select is enabled only while the table has rows; for example, an empty list leaves it
      // disabled.
      updateControls();
    }

    public void valueChanged(ListSelectionEvent event) {
      // Events fired while a selection is still being adjusted are skipped, so only the final
      // selection is forwarded.
      if (event.getValueIsAdjusting()) return;

      // JTable reports -1 when no row is selected, and that -1 is passed to the model unchanged.
      _scenariosListControllerAdapter.getScenarioListModel().
          setSelectedIndex(_table.getSelectedRow());

      updateControls();
    }
  }

  public EtlExportImportListDialogSwing() {
    super(EtlExportImportResource.SCENARIOS_LIST_TITLE.getValue(), true);

    // With an 800x600 dialog and the divider 300 pixels from the top, the table gets the upper
    // part and the XML editor the rest.
    setPreferredSize(new Dimension(800, 600));

    _mainPanel = new TSplitPane(TSplitPane.VERTICAL_SPLIT);
    _mainPanel.setContinuousLayout(true);
    _mainPanel.setDividerLocation(300);
    _mainPanel.setDividerSize(5);
    _mainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

    // Create table
    _table = new ScenarioListTable();
    _tablePanel = new DataSetViewerSwing(_table, false);

    // create editor panel
    _editorPanel = new CodeEditorPanel("extexportimportlistselectedxml", RSyntaxTextAreaParserType.XML.
        getName(),
        null, null, false, false, false,
        false, StorageManager.instance().getBooleanProperty("codeeditor.useantialiasing", false),
        false, false);

    // The XML pane only shows content; the user cannot edit it.
    _editorPanel.getCodeEditor().setEditable(false);

    _mainPanel.setTopComponent(_tablePanel);
    _mainPanel.setBottomComponent(_editorPanel);

    _searchTextField = new TTextField();
    _searchTextField.setName("extexportimportsearchstr");

    // create search button
    _searchButton =
        TToolBar.getButton("etlexportimportscenariossearch", null, "button",
            ImageLocatorSwing.getIcon(UiResource.FIND_ICON.getValue()), null,
            EtlExportImportResource.SCENARIOS_LIST_SEARCH_TOOLTIP.getValue(),
            null, false);

    // Requests a bevel-style button under the Quaqua look and feel; other look and feels ignore
    // this client property.
    _searchButton.putClientProperty("Quaqua.Button.style", "bevel");

    StringSelectField searchToolbar =
        new StringSelectField(_searchTextField, _searchButton);

    _selectBtn = new JButton(EtlExportImportResource.SELECT_SCENARIO_LABEL.getValue());
    _selectBtn.setName("etlexportimportselectscenario");

    _closeBtn = new JButton(UiResource.CANCEL_LABEL.getValue());
    _closeBtn.setName("etlexportimportscenariolistclose");

    final JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    btnPanel.add(_selectBtn);
    btnPanel.add(_closeBtn);

    final JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(new EmptyBorder(5, 5, 0, 5));
    panel.add(searchToolbar, BorderLayout.CENTER);

    add(panel, BorderLayout.NORTH);
    add(_mainPanel, BorderLayout.CENTER);
    add(btnPanel, BorderLayout.SOUTH);

    // The search button, not Select, is set as the dialog's default button.
    setDefaultButton(_searchButton);
  }

  public void close() {
    if (_controllerBundle != null)
      _controllerBundle.free();

    // Calls super.dispose directly, so the overridden dispose does not free the bundle a second
    // time.
    super.dispose();
  }

  public void display(final EtlExportImportControllerAdapter etlExportImportControllerAdapter) throws Exception {
    // Order matters: the controller is told its dialog and fills its model before the bundle is
    // built on that model.
    this._scenariosListControllerAdapter = new EtlExportImportListControllerAdapter(etlExportImportControllerAdapter);
    this._scenariosListControllerAdapter.setScenariosListDialog(this);
    this._scenariosListControllerAdapter.populateModel();

    this._controllerBundle = new ControllerBundleSwing(this._scenariosListControllerAdapter,
        this._scenariosListControllerAdapter.getModel());

    this._controllerBundle.addComponent(this._searchTextField);
    this._controllerBundle.addComponent(this._searchButton);
    this._controllerBundle.addComponent(this._selectBtn);
    this._controllerBundle.addComponent(this._closeBtn);
    // The code editor inside the panel is registered, not the panel itself.
    this._controllerBundle.addComponent(this._editorPanel.getCodeEditor());

    // The table joins the bundle last, and init then runs over the full set of registered
    // components.
    this._controllerBundle.addComponent(this._table);

    this._controllerBundle.init();

    setVisible(true);
    // Focus goes to the search field after setVisible returns.
    _searchTextField.requestFocus();
  }

  public void dispose() {
    if (_controllerBundle != null)
      _controllerBundle.free();

    // Frees the bundle the same way close does, for when the window is disposed by other means.
    super.dispose();
  }

  public void focusSearch() {
    this._searchTextField.requestFocus();
  }

  public void select(final int index) {
    _table.setSelectedRow(index);
  }

  private void updateControls() {
    // Select is enabled only while the table has rows; called after each display and after each
    // finished selection change.
    _selectBtn.setEnabled(_table.getRowCount() > 0);
  }
}
