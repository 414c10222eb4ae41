package com.solnolix.ide.plugin.sqlhistory.controller;

import com.solnolix.etl.sql.util.SqlHistory;
import com.solnolix.ide.plugin.sqlhistory.model.SqlHistoryModel;
import com.solnolix.ide.plugin.sqlhistory.view.SqlHistoryDialog;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapterImpl;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.mvc.model.Model;
import com.solnolix.mvc.pojo.PojoWrapper;
import com.solnolix.ui.common.TextEditor;
import com.solnolix.util.IndexList;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

/**
 * Controller for the SQL History Dialog.
 *
 */
public class SqlHistoryControllerAdapter extends ControllerAdapterImpl {
    /**
     * Constant name for the list of SQL search controller action.
     */
    public static final String SQL_HISTORY_SEARCH = "sqlhistorysearch";
    /**
     * Constant name for the list of search next record controller action.
     */
    public static final String SQL_HISTORY_SEARCH_CONT = "sqlhistorysearchcont";
    /**
     * Constant name for the close dialog controller action.
     */
    public static final String SQL_HISTORY_CLOSE = "sqlhistoryclose";
    /**
     * Constant name for the copy sql to editor controller action.
     */
    public static final String SQL_HISTORY_COPY = "sqlhistorycopy";

    /**
     * This stays null until setSqlHistoryDialog runs. Close, copy and search all dereference it,
     * so the dialog has to be set before any view action fires.
     */
    private SqlHistoryDialog _sqlHistoryDialog = null;
    private PojoWrapper<SqlHistoryModel> _model;
    private TextEditor _editor;


    /**
     * Constructs the instance of the SqlHistoryControllerAdapter.
     *
     * @param history history
     * @param editor  editor
     */
    public SqlHistoryControllerAdapter(SqlHistory history,
                                       TextEditor editor) {
        _editor = editor;

        // getModel exposes this wrapper for binding, and getSqlHistoryModel reaches the wrapped
        // pojo. Loading the data then selects the first statement.
        _model = new PojoWrapper<SqlHistoryModel>(SqlHistoryModel.class);

        getSqlHistoryModel().setData(history);
    }

    /**
     * Controller action.
     * <p>
     * It can be invoked by the view to close dialog.
     *
     * @param controller controller
     * @param source     source
     * @param event     controller action name
     * @return true
     */
    @ViewAction(name = SQL_HISTORY_CLOSE)
    public boolean closeDialog(Controller controller,
                               Object source,
                               String event) {
        // The dialog is disposed here, whereas copyToEditor only closes it.
        _sqlHistoryDialog.dispose();

        return true;
    }

    /**
     * Controller action.
     * <p>
     * It can be invoked by the view to copy selected sql to
     * the SQL Editor text area and then closes dialog.
     *
     * @param controller controller
     * @param source     source
     * @param event     controller action name
     * @return true
     */
    @ViewAction(name = SQL_HISTORY_COPY)
    public boolean copyToEditor(Controller controller,
                                Object source,
                                String event) {
        // setText replaces the whole editor contents with the selected SQL. That is null when the
        // history was empty and nothing was selected.
        _sqlHistoryDialog.close();

        _editor.setText(getSqlHistoryModel().getSelectedSql());

        return true;
    }

    /**
     * Gets the text editor that holds the selected sql statement.
     *
     * @return the text editor
     */
    public TextEditor getEditor() {
        return _editor;
    }

    public Model getModel() {
        return _model;
    }

    /**
     * Gets the SQL history model.
     *
     * @return the model
     */
    public SqlHistoryModel getSqlHistoryModel() {
        return _model.getPojo();
    }

    /**
     * Search method.
     * <p>
     * It searches in SQL history and selects appropriate record.
     */
    public void search() {
        // Matching is a case-insensitive substring test. A null or empty string only moves focus
        // back to the search field.
        String searchStr = getSqlHistoryModel().getSearchStr();

        if (Utils.isNothing(searchStr)) {
            _sqlHistoryDialog.focusSearch();

            return;
        }

        searchStr = searchStr.toLowerCase();

        IndexList<TypedKeyValue<String, String>> history = getSqlHistoryModel().getSqlHistory();

        if (history == null || history.size() == 0)
            return;

        // Repeating the same string continues after the current selection, and a changed string
        // restarts at 0. Example: with matches at rows 2 and 5, the first search selects 2 and the
        // repeat starts at 3 and selects 5. A third repeat finds nothing, does not wrap, and
        // leaves 5 selected.
        int startIndex = getSqlHistoryModel().isNewSearch() ? 0 : history.getSelectedIndex() + 1;

        for (int index = startIndex; index < history.size(); index++) {
            TypedKeyValue<String, String> historyData = history.get(index);

            // The key is the SQL text; the value is the connection name.
            String sql = historyData.getKey().toLowerCase();

            if (sql.indexOf(searchStr) >= 0) {
                _sqlHistoryDialog.select(index);

                // Recording the string makes the next identical search count as a continuation.
                getSqlHistoryModel().found();

                return;
            }
        }
    }

    /**
     * Controller action.
     * <p>
     * It can be invoked by the view to search a sql statement in the SQL history.
     *
     * @param controller controller
     * @param source     source
     * @param event     controller action name
     * @return true
     */
    @ViewAction(name = SQL_HISTORY_SEARCH)
    public boolean search(Controller controller,
                          Object source,
                          String event) {
        search();

        return true;
    }

    /**
     * Sets the SqlHistoryDialog.
     *
     * @param sqlHistoryDialog sqlHistoryDialog
     */
    public void setSqlHistoryDialog(SqlHistoryDialog sqlHistoryDialog) {
        _sqlHistoryDialog = sqlHistoryDialog;
    }
}
