/*
 * Shows a dialog that lists ETL scenarios in a table above a read-only XML code editor, with a
 * search field, a search button and Select and Cancel buttons. The constructor only builds the
 * layout. display(TextEditor) creates a ScenarioListControllerAdapter, fills its model, registers
 * each widget with a ControllerBundleSwing and calls init before showing the window. The table's
 * component adapter copies IndexList data into the table model and writes row selections back to
 * the controller adapter's scenario list model. close and dispose both free the bundle before
 * disposing the window, but only dispose hands focus back to the editor.
 */
package com.solnolix.ide.node.etl.view.swing;

import com.solnolix.ide.node.etl.controller.ScenarioListControllerAdapter;
import com.solnolix.ide.node.etl.resource.EtlScenarioResource;
import com.solnolix.ide.node.etl.view.ScenarioListDialog;
import com.solnolix.ide.node.etl.view.ScenarioListTableModel;
import com.solnolix.ide.widget.datasetviewer.view.swing.DataSetViewerSwing;
import com.solnolix.mvc.controller.ControllerBundle;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.mvc.view.ComponentAdapter;
import com.solnolix.mvc.view.ComponentAdapterProvider;
import com.solnolix.mvc.view.View;
import com.solnolix.mvc.view.swing.SwingComponentAdapter;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.common.TextEditor;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.codeeditor.CodeEditorPanel;
import com.solnolix.ui.swing.codeeditor.RSyntaxTextAreaParserType;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.StringSelectField;
import com.solnolix.ui.swing.common.SwingUtils;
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
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * ETL scenarios dialog implementation.
 *
 */
public class ScenarioListDialogSwing extends TDialog
        implements ScenarioListDialog {

    /**
     * Instance of the controller adapter.
     */
    private ScenarioListControllerAdapter _scenariosListControllerAdapter;

    /**
     * Instance of the controller bundle.
     */
    private ControllerBundle _controllerBundle;

    /**
     * Main panel.
     */
    private final TSplitPane _mainPanel;

    /**
     * Search text field.
     */
    private final TTextField _searchTextField;

    /**
     * Search button.
     */
    private final TButton _searchButton;

    /**
     * Select button.
     */
    private final JButton _selectBtn;

    /**
     * Cancel button.
     */
    private final JButton _closeBtn;

    /**
     * Table with scenarios.
     */
    private final ScenarioListTable _table;

    /**
     * Panel with the table.
     */
    private final DataSetViewerSwing _tablePanel;

    /**
     * Code editor for XML.
     */
    private final CodeEditorPanel _editorPanel;

    /**
     * Class that represents the ETL scenario list.
     */
    private class ScenarioListTable extends TTable
            implements ComponentAdapterProvider {
        /**
         * Owned by this table; the component adapter's display method replaces its scenario list
         * directly instead of going through setModel again.
         */
        ScenarioListTableModel _tableModel;

        /**
         * Creates new instance of the object.
         */
        ScenarioListTable() {
            super();
            // Several rows may be highlighted, but the adapter passes only the index from
            // getSelectedRow on to the controller's model.
            setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

            _tableModel = new ScenarioListTableModel();

            setModel(_tableModel);

            setName("scenariolistdata");

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ComponentAdapter getComponentAdapter(View view) {
            // Each call builds a new adapter, and that adapter's constructor registers it as a
            // selection listener, so every adapter obtained here must be detached to stop
            // receiving events.
            return new ScenarioListTableComponentAdapter(view, this);
        }
    }

    /**
     * Class that represents the ETL scenario list adapter.
     */
    public class ScenarioListTableComponentAdapter extends SwingComponentAdapter
            implements ListSelectionListener {

        /**
         * Creates new instance of the object.
         *
         * @param view      instance of the view.
         * @param component the data set table.
         */
        public ScenarioListTableComponentAdapter(View view,
                                                 ScenarioListTable component) {
            super(view, component);
            // The listener is removed again in dettach; without that, a detached adapter would
            // keep writing selections into the controller model.
            component.getSelectionModel().addListSelectionListener(this);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void dettach() {
            ((JTable) getComponent()).getSelectionModel().removeListSelectionListener(this);
            // The selection listener is removed first, and then the superclass does its own
            // detaching.
            super.dettach();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void display(Object data) {
            // Null, or any value that is not an IndexList, leaves the table and the buttons
            // unchanged.
            if (data == null || !(data instanceof IndexList))
                return;

            // Each row is expected to be a TypedKeyValue whose key is itself a pair of Strings and
            // whose value is a String; the unchecked cast does not verify this shape.
            IndexList<TypedKeyValue<TypedKeyValue<String, String>, String>> list = (IndexList<TypedKeyValue<TypedKeyValue<String, String>, String>>) data;

            _table._tableModel.setScenarioList((IndexList<TypedKeyValue<TypedKeyValue<String, String>, String>>) data);

            // After the rows are replaced, the list's stored selected index is applied to the
            // table, so the highlighted row matches the model.
            _table.setSelectedRow(list.getSelectedIndex());

            // The Select button follows the new row count; for example, an empty list gives 0 rows
            // and disables Select.
            updateControls();

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void valueChanged(ListSelectionEvent event) {
            // Intermediate events, such as those fired while a drag is still in progress, are
            // skipped, so only the final selection reaches the model.
            if (event.getValueIsAdjusting())
                return;

            // For example, clicking the third row stores index 2; clearing the selection stores
            // -1, which is what getSelectedRow returns when no row is selected.
            _scenariosListControllerAdapter.getScenarioListModel().setSelectedIndex(_table.getSelectedRow());
            updateControls();
        }
    }

    /**
     * Creates new instance of the object.
     */
    public ScenarioListDialogSwing() {
        super(EtlScenarioResource.SCENARIOS_LIST_TITLE.getValue(), true);

        // With the 800x600 preferred size, the 300-pixel divider below leaves roughly half the
        // split pane to the table.
        setPreferredSize(new Dimension(800, 600));

        setLayout(new BorderLayout());

        _mainPanel = new TSplitPane(TSplitPane.VERTICAL_SPLIT);

        // The table sits above the divider and the XML editor below it; the 2-pixel divider keeps
        // the split visually thin.
        _mainPanel.setDividerLocation(300);
        _mainPanel.setDividerSize(2);
        _mainPanel.setBorder(null);

        _table = new ScenarioListTable();

        _tablePanel = new DataSetViewerSwing(_table, false);

        // The editor uses the XML parser type, and its antialiasing comes from the stored
        // "codeeditor.useantialiasing" property, which defaults to false.
        _editorPanel = new CodeEditorPanel("scenariolistselectedxml",
                RSyntaxTextAreaParserType.XML.getName(),
                null, null, false, false, false, false,
                StorageManager.instance().getBooleanProperty("codeeditor.useantialiasing", false), false, false);

        // The shown text is for viewing only, so users cannot edit the XML in this panel.
        _editorPanel.getCodeEditor().setEditable(false);

        _mainPanel.setTopComponent(_tablePanel);
        _mainPanel.setBottomComponent(_editorPanel);

        _searchTextField = new TTextField();
        _searchTextField.setName("scenariolistsearchstr");

        _searchButton = TToolBar.getButton(
                "scenariossearch",
                null,
                "button",
                ImageLocatorSwing.getIcon(UiResource.FIND_ICON.getValue()), null,
                EtlScenarioResource.SCENARIOS_LIST_SEARCH_TOOLTIP.getValue(), null, false);

        // This client property is read by the Quaqua look and feel to draw a bevel-style button;
        // other look-and-feels ignore it.
        _searchButton.putClientProperty("Quaqua.Button.style", "bevel");

        StringSelectField searchToolbar = new StringSelectField(_searchTextField, _searchButton);

        JPanel top = new JPanel(new BorderLayout());
        top.setBorder(new EmptyBorder(5, 5, 5, 5));
        top.add(searchToolbar, BorderLayout.CENTER);

        JPanel center = new JPanel(new BorderLayout());
        center.setBorder(new EmptyBorder(0, 5, 0, 5));
        center.add(_mainPanel, BorderLayout.CENTER);

        _selectBtn = new JButton(EtlScenarioResource.SELECT_SCENARIO_LABEL.getValue());
        _selectBtn.setName("selectscenario");

        _closeBtn = new JButton(UiResource.CANCEL_LABEL.getValue());
        _closeBtn.setName("scenariolistclose");

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        btnPanel.add(_selectBtn);
        btnPanel.add(_closeBtn);

        add(top, BorderLayout.NORTH);
        add(center, BorderLayout.CENTER);
        add(btnPanel, BorderLayout.SOUTH);

        // Pressing Enter triggers the search button rather than Select.
        setDefaultButton(_searchButton);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        // This calls super.dispose directly and skips this class's dispose override, so focus is
        // not handed back to the editor on this path.
        if (_controllerBundle != null)
            _controllerBundle.free();

        super.dispose();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void display(TextEditor editor) throws Exception {
        // A new controller adapter is created on each call, and it is tied back to this dialog
        // before its model is populated.
        _scenariosListControllerAdapter = new ScenarioListControllerAdapter(editor);

        _scenariosListControllerAdapter.setScenariosListDialog(this);

        // The model is filled before the bundle is created, so the bundle starts from populated
        // data.
        _scenariosListControllerAdapter.populateModel();

        _controllerBundle = new ControllerBundleSwing(_scenariosListControllerAdapter,
                _scenariosListControllerAdapter.getModel());

        // event type flags for the search field
        _controllerBundle.addComponent(_searchTextField, 2L);

        _controllerBundle.addComponent(_searchButton);
        _controllerBundle.addComponent(_selectBtn);
        _controllerBundle.addComponent(_closeBtn);
        _controllerBundle.addComponent(_editorPanel.getCodeEditor());
        _controllerBundle.addComponent(_table);

        // init runs only after every component has been added to the bundle.
        _controllerBundle.init();

        SwingUtils.requestFocus(_searchTextField);

        // The window is shown last, after the controllers are set up and focus has been requested
        // for the search field.
        setVisible(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // The null checks allow dispose to run before display has ever created the bundle or the
        // adapter.
        if (_controllerBundle != null)
            _controllerBundle.free();

        super.dispose();

        // Focus goes back to the editor that opened the dialog, with doRequestFocus called with
        // false.
        if (_scenariosListControllerAdapter != null && _scenariosListControllerAdapter.getEditor() != null)
            _scenariosListControllerAdapter.getEditor().doRequestFocus(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void focusSearch() {
        SwingUtils.requestFocus(_searchTextField);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void select(int idx) {
        // Changing the table selection here can fire valueChanged, which copies the index into the
        // controller's scenario list model.
        _table.setSelectedRow(idx);
    }

    /**
     * Enables/disables buttons.
     */
    private void updateControls() {
        // Select is enabled whenever at least one row exists, even if no row is currently
        // selected.
        _selectBtn.setEnabled(_table.getRowCount() > 0);
    }
}
