package com.solnolix.ide.plugin.sqlhistory.model;

import com.solnolix.etl.sql.util.SqlHistory;
import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Setter;
import com.solnolix.util.IndexArrayList;
import com.solnolix.util.IndexList;
import com.solnolix.util.TypedKeyValue;

import java.io.Serializable;

/**
 * Model for the SQL History Dialog.
 *
 */
public class SqlHistoryModel implements Serializable {
    /**
     * Constant name for the SQL history data.
     */
    public static final String SQL_HISTORY_DATA = "sqlhistorydata";
    /**
     * Constant name for the SQL history selected sql.
     */
    public static final String SQL_HISTORY_SELECTED_SQL =
            "sqlhistoryselectedsql";
    /**
     * Constant name for the search string.
     */
    public static final String SQL_HISTORY_SEARCH_STR = "sqlhistorysearchstr";

    /**
     * SQL history list. The list contains TypedKeyValue records
     *  where key is a sql statement and value is a connection name.
     */
    private IndexList<TypedKeyValue<String, String>> _sqlHistory = new IndexArrayList();
    /**
     * Current search string.
     */
    private String _searchStr;
    /**
     * Selected sql.
     */
    private String _selectedText = null;
    /**
     * Last search string.
     */
    private String _lastSearchStr;

    /**
     * Constructs the instance of the SqlHistoryModel.
     */
    public SqlHistoryModel() {
        super();

        _searchStr = null;
        _lastSearchStr = null;
    }

    /**
     * Called only when the next sql in the SQL history is selected.
     * It remembers the search string from the search dialog in the _lastSearchStr attribute.
     */
    public void found() {
        // This keeps the string that last produced a match, for isNewSearch to compare against.
        _lastSearchStr = _searchStr;
    }

    /**
     * Gets the search string.
     *
     * @return the search string
     */
    @Getter(name = SQL_HISTORY_SEARCH_STR)
    public String getSearchStr() {
        return _searchStr;
    }

    /**
     * Gets the selected sql
     *
     * @return the selected sql
     */
    @Getter(name = SQL_HISTORY_SELECTED_SQL)
    public String getSelectedSql() {
        return _selectedText;
    }

    /**
     * Gets the SQL history list.
     *
     * @return the SQL history list
     */
    @Getter(name = SQL_HISTORY_DATA)
    public IndexList<TypedKeyValue<String, String>> getSqlHistory() {
        return _sqlHistory;
    }

    /**
     * Checks if new search has started.
     *
     * @return true if search string has been changed
     */
    public boolean isNewSearch() {
        // A null search string always counts as new. The comparison ignores case, matching the
        // lower-cased search, so "Select" after a found "select" continues rather than restarting.
        return _searchStr == null || !_searchStr.equalsIgnoreCase(_lastSearchStr);

    }

    /**
     * Sets the SQL history data.
     * <p>
     * Automatically selects the first SQL statement.
     *
     * @param history history
     */
    public void setData(SqlHistory history) {
        // The list from the history replaces the default empty one, so history must not be null.
        // An empty history selects nothing and leaves the selected SQL null.
        _sqlHistory = history.getSqlHistory();

        if (_sqlHistory.size() > 0) {
            setSelectedIndex(0);
        }
    }

    /**
     * Sets the search string.
     *
     * @param value value
     */
    @Setter(name = SQL_HISTORY_SEARCH_STR)
    public void setSearchStr(String value) {
        _searchStr = value;
    }

    /**
     * Selects a statement by the index.
     * <p>
     * Sets the selected statement to the _selectedText attribute.
     *
     * @param index index
     */
    public void setSelectedIndex(int index) {
        // The list's selected index is set to the raw value before it is range-checked.
        _sqlHistory.setSelectedIndex(index);

        // An out-of-range index or an empty list yields an empty string rather than an exception.
        setSelectedSql(_sqlHistory.size() > 0 && index >= 0 &&
                               index < _sqlHistory.size() ? _sqlHistory.get(index).getKey() : "");
    }

    /**
     * Sets the selected statement to the _selectedText attribute.
     *
     * @param value value
     */
    @Setter(name = SQL_HISTORY_SELECTED_SQL)
    public void setSelectedSql(String value) {
        _selectedText = value;
    }

}
