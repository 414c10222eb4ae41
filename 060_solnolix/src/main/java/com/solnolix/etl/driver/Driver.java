package com.solnolix.etl.driver;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.common.FieldsRepository;
import com.solnolix.etl.parser.SqlParser;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.TypedKeyValue;

import java.sql.Connection;
import java.util.List;

/**
 * The SQL dialect of a database: type names, quoting, row limits and the statements the ETL
 * engine and the IDE generate. One instance per use; the setters tune it for a connection.
 */
public interface Driver extends ExtensionModule {
    /**
     * @return display name of the dialect.
     */
    String getName();

    /**
     * @return JDBC driver class suggested for the dialect, may be null.
     */
    String getJdbcDriverClassName();

    /**
     * @return URL pattern with &lt;variables&gt;, may be null.
     */
    String getUrlPattern();

    /**
     * @return metadata class name used to browse the database.
     */
    String getMetadataClassName();

    /**
     * @return classpath resource of the properties wizard for a connection, may be null.
     */
    String getPropsWizardResource(String resourceName);

    /**
     * @return names of the stored settings the dialect reads, may be null.
     */
    String[] getProperties();

    /**
     * @return table types listed besides TABLE and VIEW, may be null or empty.
     */
    List<String> getTableTypes();

    /**
     * @return text put before "select" (or replacing it when it holds "select") to read the first
     * rows, null if the dialect does not use one.
     */
    String getTopSelectClause(int top);

    /**
     * @return condition put after the table name to read the first rows (e.g. "where rownum &lt;= 10"),
     * null if not used.
     */
    String getTopWhereClause(int top);

    /**
     * @return clause put at the end to read the first rows (e.g. "limit 10"), null if not used.
     */
    String getTopTrailClause(int top);

    /**
     * @return native column type for the field.
     */
    String getType(FieldDef fieldDef, String tableName, FieldsRepository repository);

    /**
     * @return column type used in an external table definition.
     */
    String getFieldTypeForExtTable(FieldDef fieldDef);

    /**
     * @return the "create table" statement for the fields of the data set.
     */
    String getCreateTableSql(String tableName, DataSet dataSet, boolean isTemp, String managedBy,
                             FieldsRepository repository);

    /**
     * @return the statement that drops an object of the kind ("table", "view", ...).
     */
    String getDropSql(String kind, String name);

    /**
     * @return an insert statement with the given fields (key) and literal values (value).
     */
    String getInsertStatement(TypedKeyValue<List<String>, List<Object>> fieldsAndValues, String tableName);

    /**
     * @return a statement that inserts or updates by the comma separated key fields.
     */
    String getMergeStatement(TypedKeyValue<List<String>, List<Object>> fieldsAndValues, String tableName,
                             String key);

    /**
     * @return the value as an SQL literal of the JDBC type.
     */
    String convertValueForStorage(Object value, int type, boolean surroundTextWithQuotes);

    /**
     * @return the execution plan of the statement, null if not supported.
     */
    Object getExplainPlan(ObjectStorage context, Connection connection, Alias alias, String sql) throws Exception;

    /**
     * @return SQL prepared for the external command line tool, null if there is none.
     */
    String getSqlForExternalTool(Alias alias, String sql, SqlParser sqlParser);

    /**
     * @return command line that runs the SQL file with the external tool, null if there is none.
     */
    String getCmdForExternalTool(ObjectStorage context, Alias alias, String sqlFileName);

    /**
     * @return name of the external command line tool, null if there is none.
     */
    String getExternalToolName();

    /**
     * @return join types the dialect supports.
     */
    String[] supportedJoinTypes();

    /**
     * @return set operations the dialect supports.
     */
    String[] supportedSetOperations();

    boolean supportsIndexes();

    /**
     * @return true if a script can be sent in one statement.
     */
    boolean supportsScripts();

    boolean supportsCallableStatement();

    /**
     * @return true if the dialect can serve as the parent of the generic driver.
     */
    boolean supportsParentDriver();

    boolean supportsParallelExtract();

    /**
     * @return maximum length of a string literal, negative when there is no limit.
     */
    int getMaxStringLiteralSize();

    /**
     * @return opening character that quotes names with spaces ('"', '[' or '`').
     */
    char getCharUsedForColumnsWithSpaces();

    /**
     * @return statement delimiter.
     */
    String getDelimiter();

    /**
     * @return text of a nullable column in a definition ("null" or "").
     */
    String getDefaultNull();

    /**
     * @return table name as written in SQL (owner parts kept, names quoted when needed).
     */
    String getTableName(String name);

    /**
     * @return a name usable as a block or variable name for the table name (no owner, no quotes).
     */
    String tableName2Name(String tableName);

    /**
     * @return SQL put before a statement to run it only when the table exists, "" if none.
     */
    String getObjectCheckSql(String tableName);

    /**
     * @return the statement wrapped so that it can run where the dialect needs it, e.g. inside a
     * block.
     */
    String getSafeSql(String sql);

    /**
     * @return name of a variable as written in code of the dialect.
     */
    String getVarName(String name);

    /**
     * @return the class of the load functions (see DefFunctions) of the dialect, null if it has none.
     */
    String getFunctionsClassName();

    boolean isAlwaysEncloseTableAndColumnsInQuotes();

    void setAlwaysEncloseTableAndColumnsInQuotes(boolean value);

    /**
     * @return multiplier applied to declared string sizes when a table is created.
     */
    double getStringFieldSizeMultiplier();

    /**
     * Sets the multiplier of string sizes; null or a value not above 0 means 1.
     */
    void setStringFieldSizeMultiplier(Number value);
}
