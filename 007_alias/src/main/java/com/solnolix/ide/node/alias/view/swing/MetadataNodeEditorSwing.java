/*
 * Shows a metadata node in a two-tab Swing editor. The first tab holds a name label above a
 * data-set table, and an optional second tab holds a SQL code editor for the node's text form. The
 * constructor builds the details panel and toolbar. The first activate call builds the tab pane
 * and SQL editor, so activate must run before display or any accessor that reads _tabbedPane or
 * _sqlPanel. Most accessors dispatch on the selected tab: index 0 goes to the table, index 1 to
 * the SQL editor, and anything else yields null, -1 or no action. Switching to an empty SQL tab
 * asks the controller adapter to load the text.
 */
package com.solnolix.ide.node.alias.view.swing;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.Driver;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.alias.MetadataNode;
import com.solnolix.ide.node.alias.controller.MetadataControllerAdapter;
import com.solnolix.ide.node.alias.resource.AliasResource;
import com.solnolix.ide.node.alias.view.MetadataNodeEditor;
import com.solnolix.ide.node.common.view.ContainerNodeEditor;
import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.ide.view.swing.IdeContentPanel;
import com.solnolix.ide.widget.datasetviewer.view.swing.DataSetViewerSwing;
import com.solnolix.mvc.view.View;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.common.TextEditor;
import com.solnolix.ui.common.TextEditorSearch;
import com.solnolix.ui.swing.codeeditor.CodeEditorPanel;
import com.solnolix.ui.swing.codeeditor.RSyntaxTextAreaParserType;
import com.solnolix.ui.swing.common.TTabbedPane;
import com.solnolix.ui.swing.common.UiStyleSwing;
import com.solnolix.util.DataSetRowSorter;
import com.solnolix.util.Utils;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableModel;

public class MetadataNodeEditorSwing extends IdeContentPanel implements
        MetadataNodeEditor, ContainerNodeEditor {

    /**
     * Built around this editor; init stores the node here, and display and tabChanged read it
     * back.
     */
    private MetadataControllerAdapter _controllerAdapter = null;
    private JLabel _nameLabel;
    private MetadataNodeTableSwing _table;
    private TTabbedPane _tabbedPane;
    private CodeEditorPanel _sqlPanel;

    /**
     * Stays null until the first activate, so it also marks whether _tabbedPane and _sqlPanel
     * exist yet.
     */
    private JPanel _mainPanel;

    /**
     * Built once in the constructor and reused as tab 0 each time the main panel is created.
     */
    private final JPanel _detailPanel;

    public MetadataNodeEditorSwing() {
        super(new BorderLayout());

        _controllerAdapter = new MetadataControllerAdapter(this);
        _mainPanel = null;
        // Must run before getMainPanel, which adds _detailPanel as the first tab. It also assigns
        // _nameLabel and _table, which registerControls needs.
        _detailPanel = getDetailsPanel();

        add(createToolBar(), BorderLayout.NORTH);
    }

    @Override
    public void activate(View view) {
        // Builds the tab pane and SQL panel on the first activation only; later activations keep
        // the same components.
        if (_mainPanel == null) {
            _mainPanel = getMainPanel();
            add(_mainPanel, BorderLayout.CENTER);
        }

        // Clears the SQL text on every activation, so the next switch to the DDL tab sees empty
        // text and reloads it through tabChanged.
        _sqlPanel.setText("");
    }

    @Override
    public void display() {
        // Tab 0 is added with an empty title; the node's metadata type becomes its title here.
        _tabbedPane.setTitleAt(0, _controllerAdapter.getMetadataNode()
                .getMetadataType());

        // Only this method adds or removes the second tab, so the count is 1 or 2, and 2 means the
        // DDL tab is present.
        boolean hasAsText = _tabbedPane.getTabCount() == 2;

        // Keeps the DDL tab in step with the current node. For example, if the previous node
        // supported text (2 tabs) and this one does not, tab 1 is removed and one tab remains.
        // Adding it again when already present would create a duplicate tab.
        if (_controllerAdapter.getMetadataNode().supportsAsText()) {
            if (!hasAsText) {
                _tabbedPane.addTab(AliasResource.DDL_TITLE.getValue(),
                        _sqlPanel);
            }
        } else {
            if (hasAsText) {
                _tabbedPane.removeTabAt(1);
            }
        }

        // If this changes the selection, the change listener runs tabChanged. updateUi is called
        // below in either case.
        _tabbedPane.setSelectedIndex(0);

        updateUi();
    }

    @Override
    public void doRequestFocus(boolean lastpos) {
        if (_tabbedPane.getSelectedIndex() == 1)
            _sqlPanel.doRequestFocus(lastpos);
    }

    @Override
    public String getCommonPropertyName() {
        return null;
    }

    @Override
    public PluginControllerAdapter getControllerAdapter() {
        return _controllerAdapter;
    }

    @Override
    public Point getCursorPosition() {
        return _tabbedPane.getSelectedIndex() == 1 ? _sqlPanel
                .getCursorPosition() : null;
    }

    @Override
    public DataSet getDataSet() {
        return _tabbedPane.getSelectedIndex() == 0 ? _table.getDataSet() : null;
    }

    @Override
    public DataSetRowSorter getDataSetRowSorter() {
        return _tabbedPane.getSelectedIndex() == 0 ? _table
                .getDataSetRowSorter() : null;
    }

    /**
     * Lays out one GridBag column: row 0 is the name label, row 1 a separator, and row 2 the table
     * viewer. Only row 2 has vertical weight 1.0, so it takes all extra height.
     */
    private JPanel getDetailsPanel() {
        JPanel detailsPanel = new ContentPanel(new GridBagLayout());

        _nameLabel = new JLabel();
        _nameLabel.setFont(UiStyleSwing.LABEL_FONT);
        _nameLabel.setName("nodename");

        _table = new MetadataNodeTableSwing();
        _table.setName("currentnode");

        // The table is wrapped in a viewer, and the viewer rather than the bare table goes into
        // the layout.
        DataSetViewerSwing swing = new DataSetViewerSwing(_table, false);

        detailsPanel.add(_nameLabel, new GridBagConstraints(0, 0, 1, 1, 1.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(new JSeparator(SwingConstants.HORIZONTAL),
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0,
                        0));

        detailsPanel.add(swing, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));

        return detailsPanel;
    }

    @Override
    public Driver getDriver() {
        return _tabbedPane.getSelectedIndex() == 0 ? _table.getDriver() : null;
    }

    @Override
    public String getEditorId() {
        return _tabbedPane.getSelectedIndex() == 1 ? _sqlPanel.getEditorId()
                : null;
    }

    /**
     * Also assigns _sqlPanel. The pane starts with only the details tab; display adds the DDL tab
     * when the node supports text.
     */
    private JPanel getMainPanel() {
        _sqlPanel = getSqlPanel();

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(new EmptyBorder(3, 5, 3, 5));

        _tabbedPane = new TTabbedPane();
        _tabbedPane.addTab("", _detailPanel);
        // Every tab switch goes through tabChanged, which refreshes the UI and may load the SQL
        // text.
        _tabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent evt) {
                tabChanged();
            }
        });

        mainPanel.add(_tabbedPane, BorderLayout.CENTER);

        return mainPanel;
    }

    @Override
    public int getNumberOfPanels() {
        return 1;
    }

    @Override
    public int getSelectedColumn() {
        // -1 tells callers there is no table column while the DDL tab is shown.
        if (_tabbedPane.getSelectedIndex() != 0)
            return -1;

        return _table.getSelectedColumn();
    }

    @Override
    public DataSet getSelectedDataSet() {
        return _tabbedPane.getSelectedIndex() == 0 ? _table
                .getSelectedDataSet() : null;
    }

    @Override
    public int getSelectedRow() {
        if (_tabbedPane.getSelectedIndex() != 0)
            return -1;

        int row = _table.getSelectedRow();

        // A missing selection is mapped to row 0. For example, no selected row gives -1 from the
        // table, and 0 is returned.
        return row < 0 ? 0 : row;
    }

    @Override
    public String getSelectedText() {
        return _tabbedPane.getSelectedIndex() == 1 ? _sqlPanel
                .getSelectedText() : null;
    }

    private CodeEditorPanel getSqlPanel() {
        // The editor id is "sql" plus Utils.getUUIDName(). Stored options fall back to line
        // numbers off, antialiasing off, bookmarks on and folding on.
        return new CodeEditorPanel(
                "sql" + Utils.getUUIDName(),
                RSyntaxTextAreaParserType.SQL.getName(), null, _controllerAdapter
                .getKeyMapping(), StorageManager.instance().getBooleanProperty(
                "codeeditor.showlinenumbers", false), false, false, true,
                StorageManager.instance().getBooleanProperty(
                        "codeeditor.useantialiasing", false), StorageManager
                .instance().getBooleanProperty("codeeditor.enablebookmarks",
                        true), StorageManager.instance().getBooleanProperty(
                "codeeditor.enablefolding", true));
    }

    @Override
    public TableModel getTableModel() {
        return _tabbedPane.getSelectedIndex() == 0 ? _table.getTableModel()
                : null;
    }

    @Override
    public String getTableName() {
        return _tabbedPane.getSelectedIndex() == 0 ? _table.getTableName()
                : null;
    }

    @Override
    public String getText() {
        return _tabbedPane.getSelectedIndex() == 1 ? _sqlPanel.getText() : null;
    }

    @Override
    public TextEditor getTextEditor() {
        return _tabbedPane.getSelectedIndex() == 1 ? _sqlPanel.getTextEditor() : null;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return _tabbedPane.getSelectedIndex() == 0 ? _table.getValueAt(rowIndex,
                columnIndex) : null;
    }

    @Override
    public String getWordAtCursor(Set<Character> chars) {
        if (_tabbedPane.getSelectedIndex() == 1) {
            return _sqlPanel.getWordAtCursor(chars);
        }

        return null;
    }

    @Override
    public void init(View view, IdeNode ideNode,
                     IdeControllerAdapter ideControllerAdapter) throws Exception {
        // Any node that is not a MetadataNode fails here with a ClassCastException.
        _controllerAdapter.setMetadataNode((MetadataNode) ideNode);
    }

    @Override
    public boolean isEditable() {
        // Only the DDL tab counts as editable; the table tab is read-only.
        return _tabbedPane.getSelectedIndex() == 1;
    }

    @Override
    public boolean keepAlive() {
        return false;
    }

    @Override
    public void refreshEditor() {
        if (_tabbedPane.getSelectedIndex() == 1)
            _sqlPanel.refreshEditor();
    }

    @Override
    public void registerControls(View view) {
        super.registerControls(view);

        _controllerAdapter.addComponent(view, _nameLabel);
        // Flag 16 lets the table's component adapter attach its selection listener, so selection
        // changes reach the controller as actions.
        _controllerAdapter.addComponent(view, _table, 16L);

        _controllerAdapter.addControllerAdapters(view);
    }

    @Override
    public void replace(TextEditorSearch filter) {
        if (_tabbedPane.getSelectedIndex() == 1)
            _sqlPanel.replace(filter);
    }

    @Override
    public void replaceAll(TextEditorSearch filter) {
        if (_tabbedPane.getSelectedIndex() == 1)
            _sqlPanel.replaceAll(filter);
    }

    @Override
    public void search(TextEditorSearch filter) {
        if (_tabbedPane.getSelectedIndex() == 1)
            _sqlPanel.search(filter);
    }

    @Override
    public void setCursorPosition(Point point, boolean schedule) {
        if (_tabbedPane.getSelectedIndex() == 1)
            _sqlPanel.setCursorPosition(point, schedule);
    }

    @Override
    public void setDataSet(DataSet dataSet) {
        // Ignores the data set while the DDL tab is selected. An index of -1 still passes through
        // to the table.
        if (_tabbedPane.getSelectedIndex() > 0)
            return;

        _table.setDataSet(dataSet);
    }

    @Override
    public void setSelectedCell(int row, int col) {
        if (_tabbedPane.getSelectedIndex() == 0)
            _table.setSelectedCell(row, col);
    }

    @Override
    public void setSelectedRow(int index) {
        if (_tabbedPane.getSelectedIndex() == 0)
            _table.setSelectedRow(index);
    }

    @Override
    public void setText(String value) {
        if (_tabbedPane.getSelectedIndex() == 1)
            _sqlPanel.setText(value);
    }

    @Override
    public boolean supportsConcurrent() {
        return true;
    }

    public void tabChanged() {
        updateUi();

        int index = _tabbedPane.getSelectedIndex();

        // Text is loaded lazily, only when the DDL tab is shown empty. Text already present is
        // kept until the next activate clears it.
        if (index == 1 && Utils.isNothing(_sqlPanel.getText())) {
            _controllerAdapter.updateText();
        }
    }

    @Override
    public void unRegisterControls(View view) {
        super.unRegisterControls(view);

        _controllerAdapter.removeComponent(view, _nameLabel);
        // Removes the same two components that registerControls added.
        _controllerAdapter.removeComponent(view, _table);

        _controllerAdapter.removeControllerAdapters(view);
    }

    @Override
    public void updateControls() {
    }

    @Override
    public void updateTable() {
        // Only affects the table while its generic node model is active; see
        // MetadataNodeTableSwing.refresh.
        _table.refresh();
    }

    @Override
    public IdeNode validate(IdeNode ideNode) {
        // Returns the node unchanged and performs no checks.
        return ideNode;
    }
}
