/*
 * Runs SQL over JDBC and reads column metadata. executeSql splits the SQL with the request's
 * parser, and executeScript sends it whole when the driver supports scripts; both feed the private
 * execute. That method gets one connection, applies auto commit, runs each statement through the
 * per-statement execute, then commits or rolls back and always releases the connection. While a
 * statement runs it is registered with a session provider, so cancel from another thread can reach
 * it. Failures end up in the SqlResult rather than being thrown, and release failures are only
 * logged.
 */
package com.solnolix.etl.sql.service.impl;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.driver.GenericJdbcDriver;
import com.solnolix.etl.parser.GenericSqlParser;
import com.solnolix.etl.sql.connection.AliasConnectionProvider;
import com.solnolix.etl.sql.connection.ConnectionProvider;
import com.solnolix.etl.sql.connection.SessionConnectionProvider;
import com.solnolix.etl.sql.service.SqlRequest;
import com.solnolix.etl.sql.service.SqlResult;
import com.solnolix.etl.sql.service.SqlService;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.log.Logger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs SQL through JDBC. Result sets become data sets named "Result 1", "Result 2", ...; the
 * text report holds a line per statement.
 */
public class SqlServiceImpl implements SqlService {
    private static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc}
     */
    @Override
    public SqlResult executeSql(final SqlRequest request) throws Exception {
        // A request without a parser gets a new GenericSqlParser each call.
        final String[] statements = (request.getSqlParser() != null ? request.getSqlParser() :
                new GenericSqlParser()).split(request.getSql());

        return execute(request, statements);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SqlResult executeScript(final SqlRequest request) throws Exception {
        // A blank SQL, or a driver without script support, goes the statement-by-statement way.
        if (getDriver(request).supportsScripts() && !Utils.isNothing(request.getSql()))
            return execute(request, new String[]{request.getSql()});

        return executeSql(request);
    }

    private SqlResult execute(final SqlRequest request, final String[] statements) {
        final SqlResult result = new SqlResult(null, new LinkedHashMap<String, DataSet>());
        final StringBuilder report = new StringBuilder();
        // The provider is taken once, so the same instance both hands out and releases the
        // connection even when a new AliasConnectionProvider is made.
        final ConnectionProvider<Alias> provider = getProvider(request);
        final Driver driver = getDriver(request);
        Connection con = null;

        try {
            con = provider.getConnection(request.getAlias());

            // The Boolean is unboxed for the comparison, and auto commit is changed only when it
            // differs; null leaves the connection's setting.
            if (request.getAutoCommit() != null && con.getAutoCommit() != request.getAutoCommit())
                con.setAutoCommit(request.getAutoCommit());

            for (String sql : statements) {
                try {
                    execute(con, provider, driver, request, sql, result, report);
                } catch (Exception ex) {
                    // Only the first exception is kept in the result, but every failure's message
                    // goes into the report.
                    report.append(ex.getMessage()).append("\n");

                    if (result.getException() == null)
                        result.setException(ex);

                    // With ignoreErrors the loop goes on, yet the recorded exception still makes
                    // the end step roll back.
                    if (!request.isIgnoreErrors())
                        break;
                }
            }

            // Commit happens only when asked for and auto commit is off; any recorded failure
            // rolls back the whole run instead.
            if (request.isCommit() && !con.getAutoCommit()) {
                if (result.getException() == null)
                    con.commit();
                else
                    con.rollback();
            }
        } catch (Exception ex) {
            // This also catches a failed getConnection, where con stays null and release does
            // nothing, and a failing commit or rollback.
            report.append(ex.getMessage()).append("\n");

            if (result.getException() == null)
                result.setException(ex);
        } finally {
            release(provider, con, request.isCloseConnection());
        }

        // Trimming drops the last newline, e.g. "3 rows selected\n1 row changed".
        result.setResult(report.toString().trim());

        return result;
    }

    private void execute(final Connection con, final ConnectionProvider<Alias> provider, final Driver driver,
                         final SqlRequest request, final String sql, final SqlResult result,
                         final StringBuilder report) throws Exception {
        Statement st = null;
        ResultSet rs = null;

        try {
            st = SqlUtils.prepare(con, sql, request.getBindVariables(), null);

            // A maxRows of 0 or less sets no limit on the statement.
            if (request.getMaxRows() > 0)
                st.setMaxRows(request.getMaxRows());

            // The statement is registered before it runs so SessionConnectionProvider.cancel can
            // stop it from another thread.
            if (provider instanceof SessionConnectionProvider)
                ((SessionConnectionProvider<Alias>) provider).setStatement(st);

            // A PreparedStatement from SqlUtils.prepare runs without arguments, any other
            // statement with the SQL text.
            boolean isResult = st instanceof PreparedStatement ? ((PreparedStatement) st).execute() : st.execute(sql);

            // One statement can give several results; by the JDBC rule they are done only when
            // getMoreResults is false and the update count is -1.
            while (true) {
                if (isResult) {
                    rs = st.getResultSet();

                    final DataSet dataSet = new DataSet();
                    // Names count across all statements of the run, e.g. a second statement's
                    // first result set becomes "Result 2" if one came before.
                    final String name = "Result " + (result.getDataSets().size() + 1);

                    dataSet.setName(name);

                    final int rows = SqlUtils.populateDataSet(dataSet, driver, rs, null, false, false,
                            request.getMaxRows());

                    result.getDataSets().put(name, dataSet);
                    report.append(rows).append(rows == 1 ? " row" : " rows").append(" selected\n");

                    // rs is set to null after closing, so the finally block does not close it
                    // again.
                    SqlUtils.cleanUpSQLData(null, rs, this);
                    rs = null;
                } else {
                    final int count = st.getUpdateCount();

                    if (count < 0)
                        break;

                    report.append(count).append(count == 1 ? " row" : " rows").append(" changed\n");
                }

                isResult = st.getMoreResults();
            }
        } finally {
            // Clearing the statement keeps a later cancel from touching a closed statement.
            if (provider instanceof SessionConnectionProvider)
                ((SessionConnectionProvider<Alias>) provider).setStatement(null);

            // This closes the statement and any result set left open when an exception broke the
            // loop.
            SqlUtils.cleanUpSQLData(st, rs, this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, FieldDef> getMetaData(final SqlRequest request) throws Exception {
        final ConnectionProvider<Alias> provider = getProvider(request);
        Connection con = null;

        try {
            con = provider.getConnection(request.getAlias());

            final String sql = Utils.makeString(request.getSql()).trim();

            // A select statement is read through query metadata; anything else is taken as a table
            // name.
            if (SqlUtils.isSelectStatement(sql))
                return getQueryMetaData(con, sql);

            final Map<String, FieldDef> ret = getTableMetaData(con, sql, getDriver(request));

            // When no table is found, e.g. "orders" runs as "select * from orders where 1=0",
            // which returns no rows but still gives the columns.
            return ret != null ? ret : getQueryMetaData(con, "select * from " + sql + " where 1=0");
        } finally {
            // Unlike execute, exceptions here propagate after the connection is released.
            release(provider, con, request.isCloseConnection());
        }
    }

    private Map<String, FieldDef> getQueryMetaData(final Connection con, final String sql) throws SQLException {
        final Map<String, FieldDef> ret = new LinkedHashMap<String, FieldDef>();
        PreparedStatement st = null;
        ResultSet rs = null;

        try {
            st = con.prepareStatement(sql);

            ResultSetMetaData rsmd = st.getMetaData();

            // Some drivers give no metadata for a prepared statement before it runs, so it is run
            // with one row at most.
            if (rsmd == null) {
                // the driver tells the columns only after running the query
                st.setMaxRows(1);
                rs = st.executeQuery();
                rsmd = rs.getMetaData();
            }

            // JDBC columns start at 1; with duplicate names the map keeps the first position but
            // the last column's FieldDef.
            for (int col = 1; col <= rsmd.getColumnCount(); col++) {
                final FieldDef fieldDef = SqlUtils.getFieldDef(rsmd, col);

                ret.put(fieldDef.getName(), fieldDef);
            }

            return ret;
        } finally {
            SqlUtils.cleanUpSQLData(st, rs, this);
        }
    }

    /**
     * @return the columns of the table from the database metadata, null if no such table is
     * found. The name is tried as written, in upper case and in lower case.
     */
    private Map<String, FieldDef> getTableMetaData(final Connection con, final String name, final Driver driver)
            throws SQLException {
        final List<String> parts = SqlUtils.splitName(name);

        // A name with more than catalog.schema.table parts gives null, which sends getMetaData to
        // the query fallback.
        if (parts.isEmpty() || parts.size() > 3)
            return null;

        // E.g. "sales.orders" gives table "orders", schema "sales" and catalog null.
        final String table = part(parts, parts.size() - 1);
        final String schema = parts.size() >= 2 ? part(parts, parts.size() - 2) : null;
        final String catalog = parts.size() == 3 ? part(parts, 0) : null;
        final DatabaseMetaData dmd = con.getMetaData();

        final List<String[]> tries = new ArrayList<String[]>();

        // The tries cover names stored as written, upper case or lower case; e.g. "sales.orders"
        // tries ("sales","orders") then ("SALES","ORDERS").
        tries.add(new String[]{catalog, schema, table});
        tries.add(new String[]{upper(catalog), upper(schema), upper(table)});
        tries.add(new String[]{lower(catalog), lower(schema), lower(table)});

        for (String[] names : tries) {
            final Map<String, FieldDef> ret = new LinkedHashMap<String, FieldDef>();

            // getColumns takes a table pattern where "_" and "%" are wildcards, so the table name
            // is escaped; "%" selects every column.
            try (ResultSet rs = dmd.getColumns(names[0], names[1], escape(dmd, names[2]), "%")) {
                while (rs.next()) {
                    final int type = rs.getInt("DATA_TYPE");
                    final int size = rs.getInt("COLUMN_SIZE");
                    final int scale = rs.getInt("DECIMAL_DIGITS");
                    final FieldDef fieldDef = new FieldDef(type, SqlUtils.getNativeType(rs.getString("TYPE_NAME"),
                            type, size, scale));

                    fieldDef.setName(rs.getString("COLUMN_NAME"));
                    fieldDef.setPrecision(size);
                    fieldDef.setFieldSize(size);
                    fieldDef.setScale(scale);
                    // E.g. NUMERIC(10,2) gets hasDecimal true and NUMERIC(10,0) false, when
                    // SqlUtils.isDecimal accepts the type.
                    fieldDef.setHasDecimal(SqlUtils.isDecimal(type) && scale > 0);
                    // Only columnNoNulls makes a column not nullable; columnNullableUnknown counts
                    // as nullable.
                    fieldDef.setNullable(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);

                    try {
                        fieldDef.setAutoIncrement("YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT")));
                    } catch (SQLException ex) {
                        // older drivers have no IS_AUTOINCREMENT
                    }

                    // the same name in several schemas: keep the first table's columns
                    if (!ret.containsKey(fieldDef.getName()))
                        ret.put(fieldDef.getName(), fieldDef);
                }
            }

            // An empty result moves on to the next casing; after all three fail the method returns
            // null.
            if (!ret.isEmpty())
                return ret;
        }

        return null;
    }

    private static String part(final List<String> parts, final int index) {
        final String part = parts.get(index).trim();

        // A blank part such as the schema in "cat..orders" becomes null, which JDBC getColumns
        // takes as not narrowing by it.
        return part.isEmpty() ? null : SqlUtils.unquote(part);
    }

    private static String upper(final String value) {
        return value != null ? value.toUpperCase() : null;
    }

    private static String lower(final String value) {
        return value != null ? value.toLowerCase() : null;
    }

    private static String escape(final DatabaseMetaData dmd, final String pattern) throws SQLException {
        final String escape = dmd.getSearchStringEscape();

        // Without an escape string from the driver the name is passed as it is, wildcards
        // included.
        if (pattern == null || Utils.isNothing(escape))
            return pattern;

        // The escape is doubled first so later replacements are not doubled again; with "\",
        // "my_tab%" becomes "my\_tab\%".
        return pattern.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel(final SessionConnectionProvider<Alias> connectionProvider) {
        if (connectionProvider != null)
            connectionProvider.cancel();
    }

    private static ConnectionProvider<Alias> getProvider(final SqlRequest request) {
        // A request without a provider gets a new AliasConnectionProvider.
        return request.getConnectionProvider() != null ? request.getConnectionProvider() :
                new AliasConnectionProvider();
    }

    private static Driver getDriver(final SqlRequest request) {
        return request.getDriver() != null ? request.getDriver() : new GenericJdbcDriver();
    }

    private void release(final ConnectionProvider<Alias> provider, final Connection con,
                         final boolean closeConnection) {
        if (con == null)
            return;

        try {
            // For a session provider closeConnection ends the session; every other provider only
            // gets releaseConnection.
            if (closeConnection && provider instanceof SessionConnectionProvider)
                ((SessionConnectionProvider<Alias>) provider).close();
            else
                provider.releaseConnection(con);
        } catch (Exception ex) {
            // The failure is logged and swallowed, so it never replaces the result or the body's
            // exception.
            Logger.log(2, this, "Error releasing the connection", ex);
        }
    }
}
