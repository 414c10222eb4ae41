/*
 * SQL Server dialect of the driver. It maps JDBC types to SQL Server column types, puts the row
 * limit in the select clause, brackets names and builds existence checks, drop statements and @
 * variables. getDbName reads the database name from a connection URL, trying the property form
 * before the jTDS path form.
 */
package com.solnolix.etl.driver.sqlserver;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.common.FieldsRepository;
import com.solnolix.etl.driver.SimpleDriver;
import com.solnolix.util.Utils;

import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Microsoft SQL Server dialect.
 */
public class MsSqlDriver extends SimpleDriver {
    private static final Pattern DB_NAME = Pattern.compile(";\\s*(?:databaseName|database)\\s*=\\s*([^;]*)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern JTDS_DB_NAME = Pattern.compile("^jdbc:jtds:sqlserver://[^/;]*/([^;]*)",
            Pattern.CASE_INSENSITIVE);

    /**
     * @return the database named in the alias URL ("databaseName=" or "database=", or the path of
     * a jTDS URL), null if there is none.
     */
    public static String getDbName(final Alias alias) {
        final String url = alias != null ? alias.getUrl() : null;

        if (Utils.isNothing(url))
            return null;

        Matcher matcher = DB_NAME.matcher(url);

        // The property form wins; the jTDS path is tried only when no property is found.
        if (!matcher.find()) {
            matcher = JTDS_DB_NAME.matcher(url.trim());

            if (!matcher.find())
                return null;
        }

        // An empty capture, as in "database=;", gives null rather than an empty string.
        return Utils.isNothing(matcher.group(1)) ? null : matcher.group(1).trim();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "MS SQL Server";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getJdbcDriverClassName() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUrlPattern() {
        return "jdbc:sqlserver://<host>:<port>;databaseName=<database>";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMetadataClassName() {
        return "com.solnolix.etl.metadata.sqlserver.MsSqlMetadata";
    }

    /**
     * @return "select top &lt;top&gt; ".
     */
    @Override
    public String getTopSelectClause(final int top) {
        // The limit goes before the column list, as in "select top 10 a, b from t", which is why
        // getTopTrailClause returns null.
        return "select top " + top + " ";
    }

    /**
     * @return null, the limit is in the select clause.
     */
    @Override
    public String getTopTrailClause(final int top) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char getCharUsedForColumnsWithSpaces() {
        return '[';
    }

    /**
     * @return "if object_id('&lt;table&gt;') is not null ".
     */
    @Override
    public String getObjectCheckSql(final String tableName) {
        // Single quotes are doubled so a name holding one stays inside the literal; the trailing
        // space lets the caller append the statement to run when the object exists.
        return "if object_id('" + tableName.replace("'", "''") + "') is not null ";
    }

    /**
     * @return "drop &lt;kind&gt; if exists &lt;name&gt;".
     */
    @Override
    public String getDropSql(final String kind, final String name) {
        return "drop " + kind + " if exists " + name;
    }

    /**
     * Variables are written @&lt;name&gt;.
     */
    @Override
    public String getVarName(final String name) {
        // Each non-word character becomes an underscore, so "order id" becomes "@order_id".
        return name == null ? null : "@" + name.replaceAll("[^\\w]", "_");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getBlobType() {
        return "VARBINARY(MAX)";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getClobType() {
        return "NVARCHAR(MAX)";
    }

    /**
     * Booleans are BIT, timestamps DATETIME2 and doubles FLOAT; the rest as ANSI SQL.
     */
    @Override
    public String getType(final FieldDef fieldDef, final String tableName,
                          final FieldsRepository repository) {
        // Types not listed here, such as VARCHAR or INTEGER, take the SimpleDriver mapping.
        switch (fieldDef.getSqlDataType()) {
            case Types.BIT:
            case Types.BOOLEAN:
                return "BIT";
            case Types.TIMESTAMP:
                return "DATETIME2";
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "DATETIMEOFFSET";
            case Types.FLOAT:
            case Types.DOUBLE:
                return "FLOAT";
            case Types.TINYINT:
                return "TINYINT";
            default:
                return super.getType(fieldDef, tableName, repository);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsScripts() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] supportedSetOperations() {
        return new String[]{"union", "union all", "intersect", "except"};
    }
}
