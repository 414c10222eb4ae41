/*
 * Specializes the node-tab panel for database aliases, with one SqlEditorTabSwing per tab. The
 * controller adapter made in the constructor supplies the node manager, the tab names, the nodes
 * offered by the selector, the driver and the grid defaults. Every tab shares that adapter. The
 * tool bar buttons carry the adapter's command names and are collected in _controls, which the
 * base class binds to and unbinds from a view. Editor and result calls are forwarded to the
 * selected tab, yielding null, false or no action when none is selected. updateControls enables
 * the buttons from the selected tab and from the auto-commit setting of the grid defaults.
 */
package com.solnolix.ide.plugin.sqldeveloper.view.swing;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.Driver;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.alias.AliasNode;
import com.solnolix.ide.plugin.sqldeveloper.controller.SqlEditorControllerAdapter;
import com.solnolix.ide.plugin.sqldeveloper.controller.SqlEditorControllerAdapter.AliasNodeManager;
import com.solnolix.ide.plugin.sqldeveloper.model.GridDefaultsModel;
import com.solnolix.ide.plugin.sqldeveloper.resource.SqlDeveloperResource;
import com.solnolix.ide.plugin.sqldeveloper.view.SqlEditor;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.widget.controlpanel.controller.PropertiesCallback;
import com.solnolix.ide.widget.controlpanel.model.provider.PropertiesData;
import com.solnolix.ide.widget.controlpanel.view.swing.PropertiesDialogSwing;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.ide.widget.nodeselector.controller.NodeSelectorCallback;
import com.solnolix.ide.widget.nodeselector.view.swing.NodeSelectorDialogSwing;
import com.solnolix.ui.common.TextEditor;
import com.solnolix.ui.common.TextEditorSearch;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.TButton;
import com.solnolix.ui.swing.common.TToolBar;
import com.solnolix.util.Utils;

import java.awt.Point;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Swing SQL editor: a tab per database connection, each with an SQL editor above its results
 * (a log plus a grid per result set). The tool bar adds a tab, runs the SQL or the script, commits
 * or rolls back and edits the grid defaults of the selected tab.
 */
public class SqlEditorSwing extends NodeTabsPanelSwing<AliasNode, SqlEditorTabSwing> implements SqlEditor {
    private static final long serialVersionUID = 1L;

    /**
     * Assigned only after the base constructor has already called createToolBar, so createToolBar
     * must not use it.
     */
    private final SqlEditorControllerAdapter _controllerAdapter;

    /**
     * Assigned by createToolBar during the base constructor; these fields have no initializers, so
     * those values survive the rest of construction. updateControls reads them.
     */
    private TButton _executeSqlButton;
    private TButton _executeScriptButton;
    private TButton _commitButton;
    private TButton _rollbackButton;
    private TButton _defaultsButton;

    public SqlEditorSwing() {
        _controllerAdapter = new SqlEditorControllerAdapter(this);
    }

    @Override
    public void addTab(final IdeModel model, final NodeSelectorCallback callback) {
        // Adding a tab goes through the node selector dialog, which lists the adapter's selectable
        // nodes; the callback receives the choice.
        NodeSelectorDialogSwing.showDialog(model, _controllerAdapter.getSelectable(), callback);
    }

    /**
     * Only a database connection gets a tab (a node under a connection counts for it).
     */
    @Override
    protected boolean accepts(final AliasNode node) {
        return node != null && node.getConnectionParams().isDbConnection();
    }

    @Override
    protected SqlEditorTabSwing createTab(final AliasNode node) {
        // The node is not handed to the tab; the base addTab has already added it to the node
        // manager before calling this.
        return new SqlEditorTabSwing(_controllerAdapter);
    }

    @Override
    protected void tabAdded(final SqlEditorTabSwing tab) {
        // A new tab is focused with lastPos false, whereas display passes true.
        tab.doRequestFocus(false);
    }

    /**
     * Ends the session of the tab.
     */
    @Override
    protected void tabClosing(final SqlEditorTabSwing tab) {
        // The base removeTab calls this before removing the node at the same index, so the tab is
        // freed while its node is still in the manager.
        tab.free();
    }

    @Override
    public TToolBar createToolBar() {
        final TToolBar toolBar = new TToolBar();

        // The add button is not kept in a field because updateControls never changes it, but it
        // still goes into _controls.
        final TButton addButton = toolBar.addButton(SqlEditorControllerAdapter.ADD_TAB_CMD, "", null,
                ImageLocatorSwing.getIcon(UiResource.ADD_ICON.getValue()),
                ImageLocatorSwing.getIcon(UiResource.ADD_DISABLED_ICON.getValue()),
                SqlDeveloperResource.ADD_TAB_TOOLTIP.getValue(), null, 5, true);

        toolBar.addSeparator();

        _executeSqlButton = toolBar.addButton(SqlEditorControllerAdapter.EXECUTE_SQL_CMD, "", null,
                ImageLocatorSwing.getIcon(SqlDeveloperResource.EXECUTE_SQL_ICON.getValue()),
                ImageLocatorSwing.getIcon(SqlDeveloperResource.EXECUTE_SQL_DISABLED_ICON.getValue()),
                SqlDeveloperResource.EXECUTE_SQL_MENU_TITLE.getValue(), null, 5, true);

        // This button has no icons and shows the script menu title as both its text and its
        // tooltip.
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

        // Listing all six buttons here lets the base registerControls and unRegisterControls bind
        // and unbind each of them with the controller adapter.
        _controls.addAll(List.of(addButton, _executeSqlButton, _executeScriptButton, _commitButton, _rollbackButton,
                _defaultsButton));

        setToolBar(toolBar);

        return toolBar;
    }

    /**
     * Opens a tab for the IDE's current node when it is (under) a database connection, else shows
     * the tab last used, and puts the cursor in its editor.
     */
    @Override
    public void display() {
        // The base display chooses or opens the tab; focus then moves to its editor with lastPos
        // true.
        super.display();
        doRequestFocus(true);
    }

    @Override
    public PluginControllerAdapter getControllerAdapter() {
        return _controllerAdapter;
    }

    @Override
    protected AliasNodeManager getNodeManager() {
        return _controllerAdapter.getNodeManager();
    }

    @Override
    protected String getTabName(final AliasNode node) {
        return _controllerAdapter.getTabName(node);
    }

    @Override
    protected DataSetTable getGrid() {
        // The grid of the selected tab is its result panel; the base grid methods such as
        // getDataSet all go through this.
        return getSelectedTab() != null ? getSelectedTab().getResultPanel() : null;
    }

    /**
     * Grid defaults of the SQL editor include auto commit and close on commit.
     */
    @Override
    public void setDefaults(final GridDefaultsModel defaults) {
        // Passing true adds the auto-commit and close-on-commit boxes; updateUi afterwards
        // refreshes the buttons in case auto commit changed.
        GridDefaultsDialogSwing.showDialog(defaults, true);

        updateUi();
    }

    @Override
    public void setParams(final PropertiesData params, final PropertiesCallback callback) {
        PropertiesDialogSwing.showDialog(SqlDeveloperResource.SET_SQL_PARAMS_TITLE.getValue(), params, callback);
    }

    @Override
    public void updateControls() {
        final boolean hasTab = getSelectedTab() != null;
        final GridDefaultsModel defaults = _controllerAdapter.getNodeManager().getGridDefaults();
        // Commit and rollback need a tab, grid defaults and auto commit not TRUE. A null auto
        // commit counts as off, so with a tab and defaults present both buttons are enabled.
        final boolean transaction = hasTab && defaults != null && !Boolean.TRUE.equals(defaults.isAutoCommit());

        _executeSqlButton.setEnabled(hasTab);
        _executeScriptButton.setEnabled(hasTab);
        _commitButton.setEnabled(transaction);
        _rollbackButton.setEnabled(transaction);
        _defaultsButton.setEnabled(hasTab);

        // Hides the tab pane once the last tab is closed; the base constructor starts it hidden
        // and addTab shows it.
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

        // With no selected tab the result is dropped.
        if (tab == null)
            return;

        // When Utils.isNothing accepts the SQL, the log is only the result text. Otherwise the
        // trimmed SQL and a blank line come first: " select 1 " with result R gives "select 1",
        // two newlines, then R.
        final String log = (Utils.isNothing(sqlToExecute) ? "" : sqlToExecute.trim() + "\n\n")
                + Utils.makeString(sqlResult);

        final GridDefaultsModel defaults = _controllerAdapter.getNodeManager().getGridDefaults();

        // Without grid defaults, 0 is passed for rows per page, columns per row and column width.
        tab.getResultPanel().updateResult(null, log, resultSet, !selectResult,
                defaults != null ? defaults.getRowsPerPage().intValue() : 0,
                defaults != null ? defaults.getColsPerRow().intValue() : 0,
                defaults != null ? defaults.getMaxColWidth().intValue() : 0);

        // After a select, tab 1 (the first grid after the log tab) is shown, but only if at least
        // one grid exists.
        if (selectResult && tab.getResultPanel().getTabCount() > 1)
            tab.getResultPanel().setSelectedIndex(1);
    }

    // ------------------------------------------------------------ text of the selected tab

    @Override
    public void doRequestFocus(final boolean lastPos) {
        // The editor methods below forward to the selected tab and do nothing, or return null or
        // false, when no tab is selected.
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

    @Override
    public Driver getDriver() {
        // The driver comes from the controller adapter, not from the selected tab.
        return _controllerAdapter.getDriver();
    }

    @Override
    public String getTableName() {
        // Overrides the base version, which asks the grid: here the name comes from the grid's
        // data set, or null when there is no grid or data set.
        return getDataSet() != null ? getDataSet().getName() : null;
    }
}
