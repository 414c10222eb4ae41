package com.solnolix.etl.sql.service;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.ConnectionParamsProvider;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.parser.SqlParser;
import com.solnolix.etl.sql.connection.ConnectionProvider;

import java.util.Map;

/**
 * What SqlService runs: the SQL, the connection it runs on and how.
 */
public class SqlRequest {
    private final ConnectionProvider<Alias> _connectionProvider;
    private final ConnectionParamsProvider<Alias> _connectionParamsProvider;
    private final Alias _alias;
    private final SqlParser _sqlParser;
    private final Driver _driver;
    private final Map<String, Object> _bindVariables;
    private final String _sql;
    private final boolean _ignoreErrors;
    private final boolean _commit;
    private final boolean _closeConnection;
    private final int _maxRows;
    private Boolean _autoCommit;

    /**
     * @param connectionProvider       gives the connection (a session provider keeps it between
     *                                 requests and can cancel the running statement); null for
     *                                 a new AliasConnectionProvider
     * @param connectionParamsProvider gives the alias of the connection
     * @param sqlParser                splits the SQL into statements, null for GenericSqlParser
     * @param driver                   dialect of the connection, null for GenericJdbcDriver
     * @param bindVariables            values of ":name" parameters, may be null
     * @param sql                      the SQL (for getMetaData also a table name)
     * @param ignoreErrors             true to run the next statements after a failing one
     * @param commit                   true to commit at the end (when auto commit is off)
     * @param closeConnection          true to end the connection (or session) when done
     * @param maxRows                  most rows read per result set, not above 0 for all
     */
    public SqlRequest(final ConnectionProvider<Alias> connectionProvider,
                      final ConnectionParamsProvider<Alias> connectionParamsProvider, final SqlParser sqlParser,
                      final Driver driver, final Map<String, Object> bindVariables, final String sql,
                      final boolean ignoreErrors, final boolean commit, final boolean closeConnection,
                      final int maxRows) {
        _connectionProvider = connectionProvider;
        _connectionParamsProvider = connectionParamsProvider;
        _alias = null;
        _sqlParser = sqlParser;
        _driver = driver;
        _bindVariables = bindVariables;
        _sql = sql;
        _ignoreErrors = ignoreErrors;
        _commit = commit;
        _closeConnection = closeConnection;
        _maxRows = maxRows;
    }

    /**
     * Same as the other constructor for an alias.
     *
     * @param allRows true to read every row, false for the alias's row limit
     */
    public SqlRequest(final ConnectionProvider<Alias> connectionProvider, final Alias alias,
                      final SqlParser sqlParser, final Driver driver, final Map<String, Object> bindVariables,
                      final String sql, final boolean ignoreErrors, final boolean commit,
                      final boolean closeConnection, final boolean allRows) {
        _connectionProvider = connectionProvider;
        _connectionParamsProvider = null;
        _alias = alias;
        _sqlParser = sqlParser;
        _driver = driver;
        _bindVariables = bindVariables;
        _sql = sql;
        _ignoreErrors = ignoreErrors;
        _commit = commit;
        _closeConnection = closeConnection;
        _maxRows = allRows || alias == null ? -1 : alias.getMaxRows();
    }

    /**
     * @return the provider of the connection, may be null.
     */
    public ConnectionProvider<Alias> getConnectionProvider() {
        return _connectionProvider;
    }

    /**
     * @return the alias of the connection.
     */
    public Alias getAlias() {
        return _alias != null ? _alias :
                _connectionParamsProvider != null ? _connectionParamsProvider.getConnectionParams() : null;
    }

    public SqlParser getSqlParser() {
        return _sqlParser;
    }

    public Driver getDriver() {
        return _driver;
    }

    public Map<String, Object> getBindVariables() {
        return _bindVariables;
    }

    public String getSql() {
        return _sql;
    }

    public boolean isIgnoreErrors() {
        return _ignoreErrors;
    }

    public boolean isCommit() {
        return _commit;
    }

    public boolean isCloseConnection() {
        return _closeConnection;
    }

    /**
     * @return most rows read per result set, not above 0 for all.
     */
    public int getMaxRows() {
        return _maxRows;
    }

    /**
     * @return auto commit to set on the connection, null to leave it as it is.
     */
    public Boolean getAutoCommit() {
        return _autoCommit;
    }

    public void setAutoCommit(final boolean value) {
        _autoCommit = value;
    }
}
