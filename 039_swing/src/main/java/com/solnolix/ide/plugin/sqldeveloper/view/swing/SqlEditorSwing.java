package com.solnolix.ide.plugin.sqldeveloper.view.swing;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.Driver;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.alias.AliasNode;
import com.solnolix.ide.plugin.sqldeveloper.controller.SqlEditorControllerAdapter;
import com.solnolix.ide.plugin.sqldeveloper.model.GridDefaultsModel;
import com.solnolix.ide.plugin.sqldeveloper.resource.SqlDeveloperResource;
import com.solnolix.ide.plugin.sqldeveloper.view.SqlEditor;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.view.swing.IdeContentPanel;
import com.solnolix.ide.widget.controlpanel.controller.PropertiesCallback;
import com.solnolix.ide.widget.controlpanel.model.provider.PropertiesData;
import com.solnolix.ide.widget.controlpanel.view.swing.PropertiesDialogSwing;
import com.solnolix.ide.widget.nodeselector.controller.NodeSelectorCallback;
import com.solnolix.ide.widget.nodeselector.view.swing.NodeSelectorDialogSwing;
import com.solnolix.ide.widget.resultpanel.ui.swing.SqlResultPanelSwing;
import com.solnolix.mvc.view.View;
import com.solnolix.ui.common.TextEditor;
import com.solnolix.ui.common.TextEditorSearch;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.TButton;
import com.solnolix.ui.swing.common.TTabbedPane;
import com.solnolix.ui.swing.common.TToolBar;
import com.solnolix.util.DataSetRowSorter;
import com.solnolix.util.Utils;

import java.awt.BorderLayout;
import java.awt.Point;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableModel;

/**
 * Swing SQL editor: a tab per database connection, each with an SQL editor above its results
 * (a log plus a grid per result set). The tool bar adds a tab, runs the SQL or the script, commits
 * or rolls back and edits the grid defaults of the selected tab.
 */
public class SqlEditorSwing extends IdeContentPanel implements SqlEditor {
    private static final long serialVersionUID = 1L;

    private final SqlEditorControllerAdapter _controllerAdapter;

    private IdeControllerAdapter _ideControllerAdapter = null;

    private TButton _addButton;
    private TButton _executeSqlButton;
    private TButton _executeScriptButton;
    private TButton _commitButton;
    private TButton _rollbackButton;
    private TButton _defaultsButton;

    /**
     * Closing a tab goes through removeTab, so the node manager drops the node of the same index.
     */
    private final TTabbedPane _tabbedPane = new TTabbedPane() {
        private static final long serialVersionUID = 1L;

        @Override
        public void requesTabClose(final int index) {
            removeTab(index);
        }
    };

    public SqlEditorSwing() {
        super(new BorderLayout());

        _tabbedPane.setVisible(false);
        _tabbedPane.addChangeListener(e -> tabChanged());

        final JPanel main = new JPanel(new BorderLayout());
        main.setBorder(new EmptyBorder(3, 3, 2, 3));
        main.add(_tabbedPane, BorderLayout.CENTER);

        add(createToolBar(), BorderLayout.NORTH);
        add(main, BorderLayout.CENTER);

        _controllerAdapter = new SqlEditorControllerAdapter(this);
    }

    @Override
    public void addTab(final IdeModel model, final NodeSelectorCallback callback) {
        NodeSelectorDialogSwing.showDialog(model, _controllerAdapter.getSelectable(), callback);
    }

    /**
     * Opens a tab for the connection of the node (a node under a connection counts for it), or
     * selects its tab.
     */
    @Override
    public void addTab(final IdeNode ideNode) {
        final AliasNode node = _controllerAdapter.getNodeManager().getNode(ideNode);

        if (node == null || !node.getConnectionParams().isDbConnection()) {
            updateUi();
            return;
        }

        final int index = _controllerAdapter.getNodeManager().getNodeIndex(node);

        if (index >= 0) {
            _tabbedPane.setSelectedIndex(index);
            return;
        }

        try {
            // the node goes first: selecting the new tab makes the node of its index current
            _controllerAdapter.getNodeManager().addNode(node);

            final SqlEditorTabSwing tab = new SqlEditorTabSwing(_controllerAdapter);
            final String name = _controllerAdapter.getTabName(node);

            _tabbedPane.setVisible(true);
            _tabbedPane.addTab(name, null, tab, name, true);
            _tabbedPane.setSelectedIndex(_tabbedPane.getTabCount() - 1);

            tab.doRequestFocus(false);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(3, this,
                    SqlDeveloperResource.ERROR_EXECUTING_SQL_MSG.getValue(), ex);
        } finally {
            updateUi();
        }
    }

    @Override
    public TToolBar createToolBar() {
        final TToolBar toolBar = new TToolBar();

        _addButton = toolBar.addButton(SqlEditorControllerAdapter.ADD_TAB_CMD, "", null,
                ImageLocatorSwing.getIcon(UiResource.ADD_ICON.getValue()),
                ImageLocatorSwing.getIcon(UiResource.ADD_DISABLED_ICON.getValue()),
                SqlDeveloperResource.ADD_TAB_TOOLTIP.getValue(), null, 5, true);

        toolBar.addSeparator();

        _executeSqlButton = toolBar.addButton(SqlEditorControllerAdapter.EXECUTE_SQL_CMD, "", null,
                ImageLocatorSwing.getIcon(SqlDeveloperResource.EXECUTE_SQL_ICON.getValue()),
                ImageLocatorSwing.getIcon(SqlDeveloperResource.EXECUTE_SQL_DISABLED_ICON.getValue()),
                SqlDeveloperResource.EXECUTE_SQL_MENU_TITLE.getValue(), null, 5, true);

        _executeScriptButton = toolBar.addButton(SqlEditorControllerAdapter.EXECUTE_SCRIPT_CMD,
                SqlDeveloperResource.EXECUTE_SCRIPT_MENU_TITLE.getValue(), null, null, null,
                SqlDeveloperResource.EXECUTE_SCRIPT_MENU_TITLE.getValue(), null, 5, true);

        toolBar.addSeparator();

        _commitButton = toolBar.addButton(SqlEditorControllerAdapter.COMMIT_CMD, "", null,
                ImageLocatorSwing.getIcon(SqlDeveloperResource.COMMIT_ICON.getValue()),
                ImageLocatorSwing.getIcon(SqlDeveloperResource.COMMIT_DISABLED_ICON.getValue()),
                SqlDeveloperResource.COMMIT_TOOLTIP.getValue(), null, 5, true);

        _rollbackButton = toolBar.addButton(SqlEditorControllerAdapter.ROLLBACK_CMD, "", null,
                ImageLocatorSwing.getIcon(SqlDeveloperResource.ROLLBACK_ICON.getValue()),
                ImageLocatorSwing.getIcon(SqlDeveloperResource.ROLLBACK_DISABLED_ICON.getValue()),
                SqlDeveloperResource.ROLLBACK_TOOLTIP.getValue(), null, 5, true);

        toolBar.addSeparator();

        _defaultsButton = toolBar.addButton(SqlEditorControllerAdapter.DEFAULTS_CMD, "", null,
                ImageLocatorSwing.getIcon(IdeResource.GRID_DEFAULTS_ICON.getValue()),
                ImageLocatorSwing.getIcon(IdeResource.GRID_DEFAULTS_DISABLED_ICON.getValue()),
                SqlDeveloperResource.GRID_DEFAULTS_TOOLTIP.getValue(), null, 0, true);

        toolBar.addSpacer();
        toolBar.addHorizSeparator(0);

        setToolBar(toolBar);

        return toolBar;
    }

    /**
     * Opens a tab for the IDE's current node when it is (under) a database connection, else shows
     * the tab last used.
     */
    @Override
    public void display() {
        IdeNode node = _controllerAdapter.getNodeManager().getCurrentNode();

        if (_ideControllerAdapter != null
                && _controllerAdapter.getNodeManager().getNode(_ideControllerAdapter.getCurrentNode()) != null)
            node = _ideControllerAdapter.getCurrentNode();

        addTab(node);
        doRequestFocus(true);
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
    public int getNumberOfPanels() {
        return 1;
    }

    /**
     * @return the selected tab, or null
     */
    public SqlEditorTabSwing getSelectedTab() {
        return getTab(_tabbedPane.getSelectedIndex());
    }

    /**
     * @return the tab at the index, or null when out of range
     */
    public SqlEditorTabSwing getTab(final int index) {
        return index < 0 || index >= _tabbedPane.getTabCount() ? null
                : (SqlEditorTabSwing) _tabbedPane.getComponentAt(index);
    }

    @Override
    public void init(final View view, final IdeNode ideNode, final IdeControllerAdapter ideControllerAdapter)
            throws Exception {
        // only the first adapter is kept
        if (_ideControllerAdapter == null)
            _ideControllerAdapter = ideControllerAdapter;
    }

    @Override
    public boolean keepAlive() {
        return false;
    }

    @Override
    public void registerControls(final View view) {
        super.registerControls(view);

        _controllerAdapter.addComponent(view, _addButton);
        _controllerAdapter.addComponent(view, _executeSqlButton);
        _controllerAdapter.addComponent(view, _executeScriptButton);
        _controllerAdapter.addComponent(view, _commitButton);
        _controllerAdapter.addComponent(view, _rollbackButton);
        _controllerAdapter.addComponent(view, _defaultsButton);

        _controllerAdapter.addControllerAdapters(view);
    }

    /**
     * Closes the tab at the index and ends its session.
     */
    public void removeTab(final int index) {
        final SqlEditorTabSwing tab = getTab(index);

        if (tab == null)
            return;

        tab.free();

        // the node first: removing the tab selects another one, whose node is read by index
        _controllerAdapter.getNodeManager().removeNode(index);

        _tabbedPane.removeTabAt(index);

        tabChanged();
    }

    /**
     * Grid defaults of the SQL editor include auto commit and close on commit.
     */
    @Override
    public void setDefaults(final GridDefaultsModel defaults) {
        GridDefaultsDialogSwing.showDialog(defaults, true);

        updateUi();
    }

    @Override
    public void setParams(final PropertiesData params, final PropertiesCallback callback) {
        PropertiesDialogSwing.showDialog(SqlDeveloperResource.SET_SQL_PARAMS_TITLE.getValue(), params, callback);
    }

    /**
     * Makes the node of the selected tab current.
     */
    public void tabChanged() {
        final int index = _tabbedPane.getSelectedIndex();

        _controllerAdapter.getNodeManager().setCurrentNode(
                index >= 0 ? _controllerAdapter.getNodeManager().getNode(index) : null);

        updateUi();
    }

    @Override
    public void unRegisterControls(final View view) {
        super.unRegisterControls(view);

        _controllerAdapter.removeComponent(view, _addButton);
        _controllerAdapter.removeComponent(view, _executeSqlButton);
        _controllerAdapter.removeComponent(view, _executeScriptButton);
        _controllerAdapter.removeComponent(view, _commitButton);
        _controllerAdapter.removeComponent(view, _rollbackButton);
        _controllerAdapter.removeComponent(view, _defaultsButton);

        _controllerAdapter.removeControllerAdapters(view);
    }

    @Override
    public void updateControls() {
        final boolean hasTab = getSelectedTab() != null;
        final GridDefaultsModel defaults = _controllerAdapter.getNodeManager().getGridDefaults();
        final boolean transaction = hasTab && defaults != null && !Boolean.TRUE.equals(defaults.isAutoCommit());

        _executeSqlButton.setEnabled(hasTab);
        _executeScriptButton.setEnabled(hasTab);
        _commitButton.setEnabled(transaction);
        _rollbackButton.setEnabled(transaction);
        _defaultsButton.setEnabled(hasTab);

        _tabbedPane.setVisible(_tabbedPane.getTabCount() > 0);
    }

    /**
     * A result with data sets replaces the results of the tab (a log tab with the SQL and the
     * report, then a grid per data set); any other result is added to the log.
     */
    @Override
    public void updateResult(final String sqlToExecute, final String sqlResult,
                             final Map<String, DataSet> resultSet, final boolean selectResult) {
        final SqlEditorTabSwing tab = getSelectedTab();

        if (tab == null)
            return;

        final String log = (Utils.isNothing(sqlToExecute) ? "" : sqlToExecute.trim() + "\n\n")
                + Utils.makeString(sqlResult);

        final GridDefaultsModel defaults = _controllerAdapter.getNodeManager().getGridDefaults();

        tab.getResultPanel().updateResult(null, log, resultSet, !selectResult,
                defaults != null ? defaults.getRowsPerPage().intValue() : 0,
                defaults != null ? defaults.getColsPerRow().intValue() : 0,
                defaults != null ? defaults.getMaxColWidth().intValue() : 0);

        if (selectResult && tab.getResultPanel().getTabCount() > 1)
            tab.getResultPanel().setSelectedIndex(1);
    }

    @Override
    public IdeNode validate(final IdeNode ideNode) {
        return ideNode;
    }

    // ------------------------------------------------------------ text of the selected tab

    @Override
    public void doRequestFocus(final boolean lastPos) {
        if (getSelectedTab() != null)
            getSelectedTab().doRequestFocus(lastPos);
    }

    @Override
    public Point getCursorPosition() {
        return getSelectedTab() != null ? getSelectedTab().getCursorPosition() : null;
    }

    @Override
    public String getDialect() {
        return getSelectedTab() != null ? getSelectedTab().getDialect() : null;
    }

    @Override
    public String getEditorId() {
        return getSelectedTab() != null ? getSelectedTab().getEditorId() : null;
    }

    @Override
    public String getLang() {
        return getSelectedTab() != null ? getSelectedTab().getLang() : null;
    }

    @Override
    public String getSelectedText() {
        return getSelectedTab() != null ? getSelectedTab().getSelectedText() : null;
    }

    @Override
    public String getText() {
        return getSelectedTab() != null ? getSelectedTab().getText() : null;
    }

    @Override
    public TextEditor getTextEditor() {
        return getSelectedTab() != null ? getSelectedTab().getTextEditor() : null;
    }

    @Override
    public String getTextToExecute() {
        return getSelectedTab() != null ? getSelectedTab().getTextToExecute() : null;
    }

    @Override
    public String getWordAtCursor(final Set<Character> delimiters) {
        return getSelectedTab() != null ? getSelectedTab().getWordAtCursor(delimiters) : null;
    }

    @Override
    public boolean isEditable() {
        return getSelectedTab() != null && getSelectedTab().isEditable();
    }

    @Override
    public void refreshEditor() {
        if (getSelectedTab() != null)
            getSelectedTab().refreshEditor();
    }

    @Override
    public void replace(final TextEditorSearch search) {
        if (getSelectedTab() != null)
            getSelectedTab().replace(search);
    }

    @Override
    public void replaceAll(final TextEditorSearch search) {
        if (getSelectedTab() != null)
            getSelectedTab().replaceAll(search);
    }

    @Override
    public void search(final TextEditorSearch search) {
        if (getSelectedTab() != null)
            getSelectedTab().search(search);
    }

    @Override
    public void setCursorPosition(final Point position, final boolean schedule) {
        if (getSelectedTab() != null)
            getSelectedTab().setCursorPosition(position, schedule);
    }

    @Override
    public void setText(final String text) {
        if (getSelectedTab() != null)
            getSelectedTab().setText(text);
    }

    // ------------------------------------------------------------ results of the selected tab

    private SqlResultPanelSwing getResultPanel() {
        return getSelectedTab() != null ? getSelectedTab().getResultPanel() : null;
    }

    @Override
    public DataSet getDataSet() {
        return getResultPanel() != null ? getResultPanel().getDataSet() : null;
    }

    @Override
    public DataSetRowSorter getDataSetRowSorter() {
        return getResultPanel() != null ? getResultPanel().getDataSetRowSorter() : null;
    }

    @Override
    public Driver getDriver() {
        return _controllerAdapter.getDriver();
    }

    @Override
    public DataSet getSelectedDataSet() {
        return getResultPanel() != null ? getResultPanel().getSelectedDataSet() : null;
    }

    @Override
    public int getSelectedColumn() {
        return getResultPanel() != null ? getResultPanel().getSelectedColumn() : -1;
    }

    @Override
    public int getSelectedRow() {
        return getResultPanel() != null ? getResultPanel().getSelectedRow() : -1;
    }

    @Override
    public TableModel getTableModel() {
        return getResultPanel() != null ? getResultPanel().getTableModel() : null;
    }

    @Override
    public String getTableName() {
        return getDataSet() != null ? getDataSet().getName() : null;
    }

    @Override
    public Object getValueAt(final int row, final int column) {
        return getResultPanel() != null ? getResultPanel().getValueAt(row, column) : null;
    }

    @Override
    public void setDataSet(final DataSet dataSet) {
        if (getResultPanel() != null)
            getResultPanel().setDataSet(dataSet);
    }

    @Override
    public void setSelectedCell(final int row, final int column) {
        if (getResultPanel() != null)
            getResultPanel().setSelectedCell(row, column);
    }

    @Override
    public void setSelectedRow(final int row) {
        if (getResultPanel() != null)
            getResultPanel().setSelectedRow(row);
    }
}
