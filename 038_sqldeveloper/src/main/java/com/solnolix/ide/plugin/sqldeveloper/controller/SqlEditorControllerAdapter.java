/*
 * Controls the SQL editor by mapping each open tab to a database connection node. For each tab it
 * keeps a session connection provider, a driver, a SQL parser and grid defaults. A run takes the
 * selected tab and the text to execute, asks for any :name parameters, then runs the statement or
 * script in the background through SqlService while the caller waits, and shows the result in the
 * editor. Each completed run goes into the in-memory history, which is then written back whole to
 * the file read at construction. Commit and rollback act on the selected tab's session, while the
 * editor, grid and metadata interface calls are passed to the editor or answered from the selected
 * tab.
 */
package com.solnolix.ide.plugin.sqldeveloper.controller;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.driver.GenericJdbcDriver;
import com.solnolix.etl.metadata.MetadataProvider;
import com.solnolix.etl.parser.SqlParser;
import com.solnolix.etl.sql.connection.AliasSessionConnectionProvider;
import com.solnolix.etl.sql.connection.SessionConnectionProvider;
import com.solnolix.etl.sql.service.SqlRequest;
import com.solnolix.etl.sql.service.SqlResult;
import com.solnolix.etl.sql.service.SqlService;
import com.solnolix.etl.sql.util.SqlHistory;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.IdeNodeUtils;
import com.solnolix.ide.node.alias.AliasFolderNode;
import com.solnolix.ide.node.alias.AliasNode;
import com.solnolix.ide.node.alias.AliasesNode;
import com.solnolix.ide.node.root.RootNode;
import com.solnolix.ide.plugin.NodeManager;
import com.solnolix.ide.plugin.NodeTab;
import com.solnolix.ide.plugin.sqldeveloper.config.SqlEditorConfig;
import com.solnolix.ide.plugin.sqldeveloper.model.GridDefaultsModel;
import com.solnolix.ide.plugin.sqldeveloper.resource.SqlDeveloperResource;
import com.solnolix.ide.plugin.sqldeveloper.view.SqlEditor;
import com.solnolix.ide.widget.controlpanel.controller.PropertiesCallback;
import com.solnolix.ide.widget.controlpanel.model.provider.PropertiesData;
import com.solnolix.ide.widget.datasetviewer.config.DataSetViewerConfig;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.ide.widget.nodeselector.controller.NodeSelectorCallback;
import com.solnolix.ide.widget.nodeselector.util.NodeSelectorUtils;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.service.ServiceFactory;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.common.CodeTextEditor;
import com.solnolix.ui.common.TextEditor;
import com.solnolix.ui.common.TextEditorSearch;
import com.solnolix.util.DataSetRowSorter;
import com.solnolix.util.FileUtils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.XmlUtils;
import com.solnolix.util.concurrent.ConcurrentAdapter;
import com.solnolix.util.concurrent.ConcurrentFeature;
import com.solnolix.util.factory.ObjectFactory;
import com.solnolix.util.log.Logger;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.table.TableModel;

import org.w3c.dom.Node;

/**
 * Controller adapter of the SQL editor. Every database connection opened gets a tab with its own
 * session (so a transaction stays open until it is committed or rolled back), driver, SQL parser
 * and grid defaults. SQL and scripts run through SqlService; every statement run goes into the SQL
 * history, which is kept in "history/sql_history.dat" of the config folder. Text, grid and
 * metadata calls go to the editor and the selected tab's connection, so the commands of code
 * editors, grids and "describe" work in it.
 */
public class SqlEditorControllerAdapter extends PluginControllerAdapter
        implements NodeSelectorCallback, CodeTextEditor, DataSetTable, MetadataProvider {
    // commands
    public static final String ADD_TAB_CMD = "addsqltabcmd";
    public static final String EXECUTE_SQL_CMD = "executesqlcmd";
    public static final String EXECUTE_SCRIPT_CMD = "executescriptcmd";
    public static final String COMMIT_CMD = "commitsqlcmd";
    public static final String ROLLBACK_CMD = "rollbacksqlcmd";
    public static final String DEFAULTS_CMD = "defaultssqleditor";
    private static final String PARAM_PREFIX = "string_";
    private static final String SQL_PARAMS_ATTR = "sqlparams";

    /**
     * Characters that end the name of a database object under the cursor.
     */
    private static final Set<Character> NAME_DELIMITERS = new HashSet<Character>(Arrays.asList(
            ' ', '\t', '\n', '\r', ',', ';', '(', ')', '=', '<', '>', '+', '-', '*', '/', '\'', '|'));

    /**
     * The view that every text, grid and result call is passed to; it also shows the parameter and
     * defaults dialogs.
     */
    private final SqlEditor _sqlEditor;

    /**
     * Tracks the selected connection node and tab; every run, commit, rollback and metadata call
     * reads its current node and tab.
     */
    private final AliasNodeManager _nodeManager = new AliasNodeManager();

    /**
     * A bounded in-memory history whose size is read from storage when the adapter is built; it is
     * filled from the file first and then by each completed run.
     */
    private final SqlHistory _history;

    /**
     * The connection nodes of the tabs.
     */
    public class AliasNodeManager extends NodeManager<AliasNode, SqlTab> {
        @Override
        public SqlTab createNodeTab(final AliasNode node) {
            // Each node gets a fresh tab, so its session stays separate from every other tab's.
            return new SqlTab(node);
        }

        /**
         * @return the grid defaults of the selected tab, or null
         */
        public GridDefaultsModel getGridDefaults() {
            // Null before any tab is selected, which makes setDefaults do nothing.
            return getCurrentTab() != null ? getCurrentTab()._defaults : null;
        }

        /**
         * Maps any node to its nearest connection node.
         */
        @Override
        public AliasNode getNode(final IdeNode ideNode) {
            // Lets a node below a connection resolve to the connection it belongs to.
            return (AliasNode) IdeNodeUtils.getNearestNodeByType(ideNode, AliasNode.class);
        }
    }

    /**
     * What a tab keeps: its session, driver, SQL parser and grid defaults.
     */
    public static class SqlTab extends NodeTab {
        /**
         * The tab's own session: a transaction that is not auto-committed stays open across runs
         * until commit, rollback or free.
         */
        final SessionConnectionProvider<Alias> _connectionProvider = new AliasSessionConnectionProvider();
        final Driver _driver;
        final SqlParser _sqlParser;
        final GridDefaultsModel _defaults;

        SqlTab(final AliasNode node) {
            // The driver and parser are created once per tab, from the class names stored on the
            // connection node.
            _driver = (Driver) ObjectFactory.instance().get(node.getEtlDriver(), GenericJdbcDriver.class.getName(),
                    true);
            _sqlParser = (SqlParser) ObjectFactory.instance().get(node.getSqlParser(), true);
            // The four numbers are read from storage once, when the tab is built, so later changes
            // to the stored properties reach only tabs opened afterwards.
            _defaults = new GridDefaultsModel(
                    StorageManager.instance().getIntProperty("datasetviewer.defaultrows", DataSetViewerConfig.DEF_MAX_ROWS),
                    StorageManager.instance().getIntProperty(SqlEditorConfig.ROWS_PER_PAGE_PROP,
                            SqlEditorConfig.DEF_ROWS_PER_PAGE),
                    StorageManager.instance().getIntProperty(SqlEditorConfig.COLS_PER_ROW_PROP,
                            SqlEditorConfig.DEF_COLS_PER_ROW),
                    StorageManager.instance().getIntProperty("datasetviewer.maxcollength", DataSetViewerConfig.DEF_MAX_COL_LENGTH));
        }

        /**
         * Ends the tab's session; what was not committed is lost.
         */
        @Override
        public void free() {
            _connectionProvider.close();
        }
    }

    /**
     * Runs SQL in the background for the selected tab and shows the result there.
     */
    private class SqlServiceAdapter extends ConcurrentAdapter {
        private final AliasNode _node;
        private final SqlTab _tab;
        private final String _sql;
        private final boolean _script;
        private final Map<String, Object> _params;
        /**
         * Set only in execute, so a cancel that arrives before execute starts has no service to
         * cancel.
         */
        private SqlService _service;
        private SqlResult _result;

        SqlServiceAdapter(final AliasNode node, final SqlTab tab, final String sql, final boolean script,
                          final Map<String, Object> params) {
            _node = node;
            _tab = tab;
            _sql = sql;
            _script = script;
            _params = params;
        }

        public void canceled() {
            // Cancels through the tab's provider, the same session the statement runs on.
            if (_service != null)
                _service.cancel(_tab._connectionProvider);
        }

        public void done() {
            // The statement is recorded under the node's name, which carries the tab counter
            // suffix, before the result is shown.
            addToHistory(_sql, _node.getName());

            // The last argument is true only when at least one data set came back, e.g. false for
            // a statement that returns only a message.
            _sqlEditor.updateResult(_sql, _result.getResult(), _result.getDataSets(),
                    _result.getDataSets() != null && !_result.getDataSets().isEmpty());
            _sqlEditor.updateUi();
        }

        public void execute() throws Exception {
            _service = ServiceFactory.getService(SqlService.class);

            // A null auto-commit setting counts as off, so the statements then stay in the tab's
            // open transaction.
            final boolean autoCommit = Boolean.TRUE.equals(_tab._defaults.isAutoCommit());
            final SqlRequest request = new SqlRequest(_tab._connectionProvider, _node, _tab._sqlParser,
                    _tab._driver, _params, _sql, false, autoCommit, false, _tab._defaults.getMaxRows().intValue());

            request.setAutoCommit(autoCommit);

            // A script goes to executeScript and a single statement to executeSql; both get the
            // same request.
            _result = _script ? _service.executeScript(request) : _service.executeSql(request);
        }

        public void onException(final Throwable ex) {
            Logger.log(3, this, SqlDeveloperResource.ERROR_EXECUTING_SQL_MSG.getValue(), ex);

            // The exception text takes the place of the result and no data sets are shown; this
            // path does not add the statement to the history.
            _sqlEditor.updateResult(_sql, ex.toString(), null, false);
            _sqlEditor.updateUi();
        }
    }

    /**
     * Binds the keystrokes (add tab, execute SQL, execute script, grid defaults) and reads the
     * SQL history.
     *
     * @param sqlEditor the editor
     */
    public SqlEditorControllerAdapter(final SqlEditor sqlEditor) {
        _sqlEditor = sqlEditor;

        // The history limit comes from storage, with the editor config default as the fallback.
        _history = new SqlHistory(StorageManager.instance().getIntProperty(SqlEditorConfig.SQL_HISTORY_SIZE_PROP,
                SqlEditorConfig.DEF_SQL_HISTORY_SIZE));

        // The history is loaded before any keystroke is bound, so it is complete before the first
        // run adds to it.
        loadHistory();

        // Each keystroke calls the matching view action directly, with a null controller and the
        // action itself as the source.
        addKeyStroke(SqlEditorConfig.getAddKeyStroke(), new AbstractAction() {
            public void actionPerformed(final ActionEvent e) {
                addTab(null, this, ADD_TAB_CMD);
            }
        });

        addKeyStroke(SqlEditorConfig.getExecuteSqlKeyStroke(), new AbstractAction() {
            public void actionPerformed(final ActionEvent e) {
                executeSql(null, this, EXECUTE_SQL_CMD);
            }
        });

        addKeyStroke(SqlEditorConfig.getExecuteScriptKeyStroke(), new AbstractAction() {
            public void actionPerformed(final ActionEvent e) {
                executeScript(null, this, EXECUTE_SCRIPT_CMD);
            }
        });

        addKeyStroke(SqlEditorConfig.getGridDefaultsKeyStroke(), new AbstractAction() {
            public void actionPerformed(final ActionEvent e) {
                setDefaults(null, this, DEFAULTS_CMD);
            }
        });
    }

    /**
     * Shows the connections to pick the one of a new tab.
     */
    @ViewAction(name = ADD_TAB_CMD)
    public boolean addTab(final Controller controller, final Object source, final String attributeName) {
        // The node types the selector model is built from; the flags are passed on to
        // NodeSelectorUtils as they are.
        final Map<Class<? extends IdeNode>, Boolean> allowedNodes = new HashMap<Class<? extends IdeNode>, Boolean>();

        allowedNodes.put(RootNode.class, true);
        allowedNodes.put(AliasesNode.class, true);
        allowedNodes.put(AliasFolderNode.class, true);
        allowedNodes.put(AliasNode.class, false);

        final IdeModel ideModel = NodeSelectorUtils.getIdeModel(allowedNodes, null, true);

        // A null model adds no tab, yet the action still reports true.
        if (ideModel != null)
            _sqlEditor.addTab(ideModel, this);

        return true;
    }

    @ViewAction(name = COMMIT_CMD)
    public boolean commit(final Controller controller, final Object source, final String attributeName) {
        endTransaction(true);

        return true;
    }

    @ViewAction(name = EXECUTE_SCRIPT_CMD)
    public boolean executeScript(final Controller controller, final Object source, final String attributeName) {
        execute(true);

        return true;
    }

    @ViewAction(name = EXECUTE_SQL_CMD)
    public boolean executeSql(final Controller controller, final Object source, final String attributeName) {
        execute(false);

        return true;
    }

    /**
     * @return the statements run in this editor, newest first
     */
    public SqlHistory getHistory() {
        return _history;
    }

    public AliasNodeManager getNodeManager() {
        return _nodeManager;
    }

    /**
     * Only database connections can be picked.
     */
    public Map<Class<? extends IdeNode>, Object> getSelectable() {
        final Map<Class<? extends IdeNode>, Object> selectable = new HashMap<Class<? extends IdeNode>, Object>();

        // Only the type matters as a key; its value is null.
        selectable.put(AliasNode.class, null);

        return selectable;
    }

    /**
     * @return the title of the node's tab
     */
    public String getTabName(final AliasNode node) {
        return node.getName();
    }

    @Override
    public String getTitle() {
        return SqlDeveloperResource.ADD_TAB_TITLE.getValue();
    }

    @Override
    public boolean isCloseOnOk() {
        return true;
    }

    @Override
    public boolean isSelectable(final IdeNode ideNode) {
        // Connection nodes whose params are not a database connection cannot be picked.
        return ideNode instanceof AliasNode && ((AliasNode) ideNode).getConnectionParams().isDbConnection();
    }

    @ViewAction(name = ROLLBACK_CMD)
    public boolean rollback(final Controller controller, final Object source, final String attributeName) {
        endTransaction(false);

        return true;
    }

    /**
     * Edits the grid defaults of the selected tab (rows, columns, auto commit...).
     */
    @ViewAction(name = DEFAULTS_CMD)
    public boolean setDefaults(final Controller controller, final Object source, final String attributeName) {
        if (_nodeManager.getGridDefaults() != null)
            _sqlEditor.setDefaults(_nodeManager.getGridDefaults());

        return true;
    }

    /**
     * Opens a tab for the connection picked in the selector. A counter shared by the tabs is added
     * to its name, so one connection can be open in several tabs (each with its own session), e.g.
     * "orders-0" and "orders-1". The node passed in is renamed.
     */
    @Override
    public void setNode(final IdeNode ideNode) {
        // Example: with the counter at 0, picking "orders" opens "orders-0" and the counter
        // becomes 1. Picking "sales" next opens "sales-1", because one counter serves all
        // connections.
        ideNode.setName(ideNode.getName() + "-" + _nodeManager.getGlobalCounter());
        _nodeManager.setGlobalCounter(_nodeManager.getGlobalCounter() + 1);

        _sqlEditor.addTab(ideNode);
    }

    // ------------------------------------------------------------ MetadataProvider

    /**
     * @return the selected text, else the word under the cursor
     */
    @Override
    public String getDatabaseObjectName() {
        final String selected = _sqlEditor.getSelectedText();

        // A selection wins and is trimmed. Otherwise the word around the cursor is cut at
        // NAME_DELIMITERS, e.g. "emp" from "from emp where" when the cursor is inside "emp".
        return !Utils.isNothing(selected) ? selected.trim() : _sqlEditor.getWordAtCursor(NAME_DELIMITERS);
    }

    /**
     * @return the driver of the selected tab's connection, or null
     */
    @Override
    public Driver getDriver() {
        return _nodeManager.getCurrentTab() != null ? _nodeManager.getCurrentTab()._driver : null;
    }

    /**
     * @return the columns of the table or query on the selected tab's connection
     */
    @Override
    public Map<String, FieldDef> getMetaData(final String objectName) throws Exception {
        final AliasNode node = _nodeManager.getCurrentNode();
        final SqlTab tab = _nodeManager.getCurrentTab();

        // With no tab selected there is no connection to ask, so null is returned instead of an
        // exception.
        if (node == null || tab == null)
            return null;

        final SqlService service = ServiceFactory.getService(SqlService.class);

        // The object name goes where the SQL normally goes, with no parameters and a row limit of
        // 0.
        return service.getMetaData(new SqlRequest(tab._connectionProvider, node, tab._sqlParser, tab._driver, null,
                objectName, false, false, false, 0));
    }

    /**
     * @return true when a tab is selected
     */
    @Override
    public boolean isReady() {
        // Metadata commands check this before asking for a driver or columns.
        return _nodeManager.getCurrentNode() != null;
    }

    // ------------------------------------------------------------ CodeTextEditor of the editor

    public void doRequestFocus(final boolean lastPos) {
        // This method and the rest of this group only pass through to the editor, which holds the
        // text, cursor and search state.
        _sqlEditor.doRequestFocus(lastPos);
    }

    public Point getCursorPosition() {
        return _sqlEditor.getCursorPosition();
    }

    public String getDialect() {
        return _sqlEditor.getDialect();
    }

    public String getEditorId() {
        return _sqlEditor.getEditorId();
    }

    public String getLang() {
        return _sqlEditor.getLang();
    }

    public String getSelectedText() {
        return _sqlEditor.getSelectedText();
    }

    public String getText() {
        return _sqlEditor.getText();
    }

    public TextEditor getTextEditor() {
        return _sqlEditor.getTextEditor();
    }

    public String getTextToExecute() {
        return _sqlEditor.getTextToExecute();
    }

    public String getWordAtCursor(final Set<Character> delimiters) {
        return _sqlEditor.getWordAtCursor(delimiters);
    }

    public boolean isEditable() {
        return _sqlEditor.isEditable();
    }

    public void refreshEditor() {
        _sqlEditor.refreshEditor();
    }

    public void replace(final TextEditorSearch search) {
        _sqlEditor.replace(search);
    }

    public void replaceAll(final TextEditorSearch search) {
        _sqlEditor.replaceAll(search);
    }

    public void search(final TextEditorSearch search) {
        _sqlEditor.search(search);
    }

    public void setCursorPosition(final Point position, final boolean schedule) {
        _sqlEditor.setCursorPosition(position, schedule);
    }

    public void setText(final String text) {
        _sqlEditor.setText(text);
    }

    // ------------------------------------------------------------ DataSetTable of the editor

    public DataSet getDataSet() {
        // This group passes straight through to the editor's result grid.
        return _sqlEditor.getDataSet();
    }

    public DataSetRowSorter getDataSetRowSorter() {
        return _sqlEditor.getDataSetRowSorter();
    }

    public DataSet getSelectedDataSet() {
        return _sqlEditor.getSelectedDataSet();
    }

    public int getSelectedColumn() {
        return _sqlEditor.getSelectedColumn();
    }

    public int getSelectedRow() {
        return _sqlEditor.getSelectedRow();
    }

    public TableModel getTableModel() {
        return _sqlEditor.getTableModel();
    }

    public String getTableName() {
        return _sqlEditor.getTableName();
    }

    public Object getValueAt(final int row, final int column) {
        return _sqlEditor.getValueAt(row, column);
    }

    public void setDataSet(final DataSet value) {
        _sqlEditor.setDataSet(value);
    }

    public void setSelectedCell(final int row, final int column) {
        _sqlEditor.setSelectedCell(row, column);
    }

    public void setSelectedRow(final int row) {
        _sqlEditor.setSelectedRow(row);
    }

    // ------------------------------------------------------------ helpers

    /**
     * Runs the selected text (else the whole text) of the selected tab; blocks until it is done
     * or cancelled.
     */
    private void execute(final boolean script) {
        final AliasNode node = _nodeManager.getCurrentNode();
        final SqlTab tab = _nodeManager.getCurrentTab();
        final String sql = _sqlEditor.getTextToExecute();

        // Nothing runs without a selected tab or with no text to execute.
        if (node == null || tab == null || Utils.isNothing(sql))
            return;

        // Example: "select * from t where id = :id" yields the single name "id".
        final Set<String> names = SqlUtils.getNamedParameters(sql);

        if (names.isEmpty()) {
            // Without parameters the run starts at once with a null parameter map.
            execute(node, tab, sql, script, null);

            return;
        }

        // The :name parameters are asked for first; the dialog's properties are "string_" + name.
        final Map<String, Object> asked = new LinkedHashMap<String, Object>();

        // The LinkedHashMap keeps the names in the order the parser returned them, so the dialog
        // lists them that way, each starting empty.
        for (String name : names)
            asked.put(PARAM_PREFIX + name, "");

        // node, tab and sql are captured now, so the run goes to the tab that was selected when
        // the dialog opened, even if another tab is selected meanwhile.
        _sqlEditor.setParams(new PropertiesData(asked, SQL_PARAMS_ATTR), new PropertiesCallback() {
            public void setData(final PropertiesData data) {
                // If the dialog gives back no data, nothing runs.
                if (data == null || data.getProperties() == null)
                    return;

                final Map<String, Object> params = new HashMap<String, Object>();

                // Strips the prefix again, e.g. "string_id" back to "id", which is the key
                // SqlService receives.
                for (Map.Entry<String, Object> entry : data.getProperties().entrySet())
                    params.put(entry.getKey().substring(PARAM_PREFIX.length()), entry.getValue());

                execute(node, tab, sql, script, params);
            }
        });
    }

    private void execute(final AliasNode node, final SqlTab tab, final String sql, final boolean script,
                         final Map<String, Object> params) {
        // The editor config decides whether a progress display is shown.
        final ConcurrentFeature feature = new ConcurrentFeature(SqlEditorConfig.isShowProgressProgress());

        feature.setMessage((script ? SqlDeveloperResource.EXECUTING_SCRIPT_MSG
                : SqlDeveloperResource.EXECUTING_SQL_MSG).getValue());

        // Blocks the caller until the background run ends, fails or is cancelled.
        new SqlServiceAdapter(node, tab, sql, script, params).executeAndWait(feature);
    }

    /**
     * Commits or rolls back the selected tab's session; with "close on commit" the session is
     * ended after it.
     */
    private void endTransaction(final boolean commit) {
        final AliasNode node = _nodeManager.getCurrentNode();
        final SqlTab tab = _nodeManager.getCurrentTab();

        if (node == null || tab == null)
            return;

        try {
            // Gets the session connection for this node's params from the tab's provider, the same
            // one the runs used.
            final Connection con = tab._connectionProvider.getConnection(node.getConnectionParams());

            // With auto-commit on there is nothing pending, so neither commit nor rollback is
            // sent, but the status message below is still shown.
            if (!con.getAutoCommit()) {
                if (commit)
                    con.commit();
                else
                    con.rollback();
            }

            // Closes the session unless close-on-commit is explicitly false; a null setting also
            // closes it. This applies to rollback as well.
            if (!Boolean.FALSE.equals(tab._defaults.isCloseOnCommit()))
                tab._connectionProvider.close();

            // With null SQL and no data sets, only the status message replaces the result area.
            _sqlEditor.updateResult(null, (commit ? SqlDeveloperResource.TRANSACTION_COMMITED
                    : SqlDeveloperResource.TRANSACTION_ROLLBACKED).getValue(), null, false);
        } catch (Exception ex) {
            // On failure no status message is shown; the error goes to the default handler at
            // level 3.
            DefaultExceptionHandler.instance().handleException(3, this, (commit
                    ? SqlDeveloperResource.ERROR_COMMITING_TRANSACTION
                    : SqlDeveloperResource.ERROR_ROLLBACK_TRANSACTION).getValue(), ex);
        }
    }

    private void addToHistory(final String sql, final String connection) {
        // The entry is added in memory first, so it stays even when writing the file fails.
        _history.add(sql, connection);

        try {
            // The whole history is rewritten on every run. Each entry becomes one "sql" element
            // with its connection name as an attribute, in the order getSqlHistory returns them.
            final XmlUtils xml = new XmlUtils("history", null);
            final Node root = xml.getFirstNodeNamed("history");

            for (TypedKeyValue<String, String> item : _history.getSqlHistory())
                xml.addAttribute(xml.addFieldUnder(root, "sql", item.getKey()), "connection", item.getValue());

            final File file = new File(getHistoryFileName());

            // Creates the history folder on the first save.
            file.getParentFile().mkdirs();
            xml.writeToFile(file.getPath());
        } catch (Exception ex) {
            Logger.log(2, this, SqlDeveloperResource.ERROR_SAVING_SQL_HISTORY.getValue(), ex);
        }
    }

    /**
     * @return config folder + "/history/sql_history.dat"
     */
    private static String getHistoryFileName() {
        // Any trailing separator is removed from the config folder name before the history folder
        // and file name constants are appended.
        return FileUtils.removeLastSeparator(SystemConfig.instance().getConfigFolderName())
                + SqlEditorConfig.HISTORY_FOLDER + SqlEditorConfig.HISTORY_FILE_NAME;
    }

    /**
     * Reads the history file (newest first) into the history.
     */
    private void loadHistory() {
        final File file = new File(getHistoryFileName());

        // With no file yet, the history stays empty.
        if (!file.isFile())
            return;

        try {
            final XmlUtils xml = new XmlUtils(file);
            final Node root = xml.getFirstNodeNamed("history");

            if (root == null)
                return;

            // The file holds the newest entry first. Walking back from the last element adds the
            // oldest entry first, so after loading the newest is first again.
            Node last = root.getLastChild();

            for (Node node = last; node != null; node = node.getPreviousSibling()) {
                // Only "sql" elements count; all other nodes, including whitespace text, are
                // skipped.
                if (node.getNodeType() == Node.ELEMENT_NODE && "sql".equals(node.getNodeName()))
                    _history.add(node.getTextContent(), xml.getStringAttribute(node, "connection"));
            }
        } catch (Exception ex) {
            // A read error is logged at level 2, and any entries added before it stay.
            Logger.log(2, this, SqlDeveloperResource.ERROR_LOADING_SQL_HISTORY.getValue(), ex);
        }
    }
}
