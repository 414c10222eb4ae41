/*
 * Supplies SQL Server metadata to the generic JDBC metadata layer. Static maps link node names
 * such as "Triggers" to the listing methods of this class, and object types to the methods that
 * render them as text, while OBJECT_TYPES supplies the type codes for object search. Each listing
 * method first checks that a connection provider and driver are set. It then gets a connection
 * pointed at the requested catalog through getAlias, runs one catalog-view query, turns the rows
 * into a DataSet through SqlUtils.populateDataSet and releases the connection in a finally block.
 * The text methods take an object name from a "#"-separated pattern and read its source through
 * getDdl, and executeAsText builds a call or select statement from the parameter rows of
 * getProcParameters or getFunctParameters.
 */
package com.solnolix.etl.metadata.sqlserver;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.ConnectionParams;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.driver.sqlserver.MsSqlDriver;
import com.solnolix.etl.metadata.DatabaseFilter;
import com.solnolix.etl.metadata.JdbcMetadata;
import com.solnolix.etl.sql.connection.ConnectionFactory;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.util.KeyValue;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Database metadata for Microsoft SQL Server.
 */
public class MsSqlMetadata extends JdbcMetadata {
    /**
     * Registers the metadata methods for the SQL Server specific object nodes.
     */
    public MsSqlMetadata() {
        // Runs on every construction and writes into the static map that all instances share.
        // Repeated puts of the same keys only overwrite, so the content stays the same, but these
        // five entries are absent until the first instance is built.
        MS_SQL_METADATA_METHODS.put("SYNONYM", "getSynonyms");
        MS_SQL_METADATA_METHODS.put("Triggers", "getTriggers");
        MS_SQL_METADATA_METHODS.put("User Defined Types", "getUserTypes");
        MS_SQL_METADATA_METHODS.put("Assemblies", "getAssemblies");
        MS_SQL_METADATA_METHODS.put("Constraints", "getConstraints");
    }

    /**
     * The keys are the sys.all_objects type codes that searchDatabase binds as its type filter,
     * and the values are their labels. "All Types" is the one key that switches the type filter
     * off.
     */
    private static KeyValue[] OBJECT_TYPES =
            new KeyValue[]{
                    new KeyValue("All Types", "All Types"),
                    new KeyValue("AF", "Aggregate function (CLR)"),
                    new KeyValue("C", "CHECK constraint"),
                    new KeyValue("D", "DEFAULT (constraint or stand-alone)"),
                    new KeyValue("F", "FOREIGN KEY constraint"),
                    new KeyValue("FN", "SQL scalar function"),
                    new KeyValue("FS", "Assembly (CLR) scalar-function"),
                    new KeyValue("FT", "Assembly (CLR) table-valued function"),
                    new KeyValue("IF", "SQL inline table-valued function"),
                    new KeyValue("IT", "Internal table"),
                    new KeyValue("P", "SQL Stored Procedure"),
                    new KeyValue("PC", "Assembly (CLR) stored-procedure"),
                    new KeyValue("PG", "Plan guide"),
                    new KeyValue("PK", "PRIMARY KEY constraint"),
                    new KeyValue("R", "Rule (old-style, stand-alone)"),
                    new KeyValue("RF", "Replication-filter-procedure"),
                    new KeyValue("S", "System base table"),
                    new KeyValue("SN", "Synonym"),
                    new KeyValue("SO", "Sequence object"),
                    new KeyValue("SQ", "Service queue"),
                    new KeyValue("TA", "Assembly (CLR) DML trigger"),
                    new KeyValue("TF", "SQL table-valued-function"),
                    new KeyValue("TR", "SQL DML trigger"),
                    new KeyValue("TT", "Table type"),
                    new KeyValue("U", "Table (user-defined)"),
                    new KeyValue("UQ", "UNIQUE constraint"),
                    new KeyValue("V", "View"),
                    new KeyValue("X", "Extended stored procedure")
            };

    private static final String NAME = "MS SQL Server";

    /**
     * Copied from the base class map when this class is initialized. Entries added here stay out
     * of the base map, and entries added to the base map later are not seen here.
     */
    protected static Map<String, String> MS_SQL_METADATA_METHODS =
            new HashMap<>(METADATA_METHODS);

    /**
     * Keyed by node name, for example "Triggers" maps to the type "Trigger". It is a copy of the
     * base map, extended in the static block.
     */
    protected static Map<String, String> MS_SQL_TYPES_BY_PARENT =
            new HashMap<>(TYPES_BY_PARENT);

    /**
     * Maps an object type to the name of the method in this class that returns its source text.
     * supportsAsText and asTextMethod both read it.
     */
    protected static Map<String, String> MS_SQL_TYPE_SUPPORT_AS_TEXT =
            new HashMap<>(TYPE_SUPPORT_AS_TEXT);

    /**
     * Parameters in order are catalog, schema and routine type; getProcs and getFuncts fix the
     * type to "PROCEDURE" or "FUNCTION".
     */
    private static final String GET_ROUTINES_SQL =
            "SELECT SPECIFIC_NAME, CREATED, LAST_ALTERED FROM INFORMATION_SCHEMA.ROUTINES " +
                    "WHERE ROUTINE_CATALOG = ? and ROUTINE_SCHEMA = ? and ROUTINE_TYPE = ?";

    /**
     * Takes no parameters and lists the assemblies of whatever database the connection is on,
     * which is why getAssemblies uses the catalog only to switch the connection.
     */
    private static final String GET_ASSEMBLIES_SQL =
            "SELECT name, CLR_NAME, IS_VISIBLE, IS_USER_DEFINED, permission_set_desc," +
                    " CREATE_DATE, MODIFY_DATE FROM sys.assemblies";

    /**
     * The schema is resolved by name through a subquery. An unknown schema name makes the subquery
     * yield NULL, so the query returns no rows rather than an error.
     */
    private static final String GET_SYNONYMS_SQL =
            "SELECT name, BASE_OBJECT_NAME, CREATE_DATE, MODIFY_DATE FROM sys.synonyms " +
                    "where schema_id = (select schema_id from sys.schemas where name = ?)";

    /**
     * Lists only the user-defined types of one schema; SQL Server converts the 'true' literal to
     * bit 1 for the comparison with is_user_defined.
     */
    private static final String GET_TYPES_SQL =
            "SELECT name, IS_ASSEMBLY_TYPE, IS_TABLE_TYPE FROM sys.types " +
                    "where is_user_defined = 'true' " +
                    "and schema_id = (select schema_id from sys.schemas where name = ?)";

    /**
     * Joins each trigger to its parent object. The owner column is therefore the name of the table
     * or view, and TYPE_DESC describes that parent object, not the trigger.
     */
    private static final String GET_TRIGGERS_SQL =
            "SELECT sys.triggers.name, sys.objects.name as owner, sys.objects.TYPE_DESC," +
                    "sys.triggers.CREATE_DATE, sys.triggers.MODIFY_DATE, sys.triggers.IS_DISABLED " +
                    "FROM sys.triggers,sys.objects where sys.triggers.parent_id = sys.objects.object_id " +
                    "and sys.objects.schema_id = (select schema_id from sys.schemas where name = ?)";

    /**
     * Same as GET_TRIGGERS_SQL with a second parameter that limits the result to one parent object
     * name; getTriggers chooses between the two.
     */
    private static final String GET_TABLE_TRIGGERS_SQL =
            "SELECT sys.triggers.name, sys.objects.name as owner, sys.objects.TYPE_DESC," +
                    "sys.triggers.CREATE_DATE, sys.triggers.MODIFY_DATE, sys.triggers.IS_DISABLED " +
                    "FROM sys.triggers,sys.objects where sys.triggers.parent_id = sys.objects.object_id " +
                    "and sys.objects.schema_id = (select schema_id from sys.schemas where name = ?)" +
                    " and sys.objects.name=?";

    /**
     * Parameters are schema name, then object name. The source comes from sys.all_sql_modules,
     * which holds definitions for SQL-defined modules such as views, procedures, functions and
     * triggers.
     */
    private static final String GET_DDL =
            "select DEFINITION FROM sys.all_sql_modules,sys.objects " +
                    "where sys.all_sql_modules.object_id = sys.objects.object_id " +
                    "and sys.objects.schema_id = (select schema_id from sys.schemas where name = ?) " +
                    "and sys.objects.name = ?";

    /**
     * The LIKE '%CONSTRAINT' test keeps objects whose type_desc ends with CONSTRAINT, such as
     * PRIMARY_KEY_CONSTRAINT or FOREIGN_KEY_CONSTRAINT. Parameters are schema name, then parent
     * table name.
     */
    private static final String GET_CONSTRAINTS_SQL =
            "SELECT OBJECT_NAME(object_id) AS ConstraintName, SCHEMA_NAME(schema_id) AS SchemaName, " +
                    "OBJECT_NAME(parent_object_id) AS TableName, type_desc AS Type " +
                    "FROM sys.objects " +
                    "WHERE type_desc LIKE '%CONSTRAINT' and SCHEMA_NAME(schema_id) = ? and " +
                    "OBJECT_NAME(parent_object_id) = ?";

    /**
     * Holds the types for which executeAsText can build a statement. It starts empty, is filled in
     * the static block and is read by supportsExecute.
     */
    protected static Map<String, String> MSSQL_TYPE_SUPPORT_EXECUTE_AS_TEXT =
            new HashMap<>();

    /**
     * Base search query. The schema is bound to both placeholders, so a null schema makes "? is
     * null" true and turns the schema filter off. The trailing space lets the optional clauses
     * below be appended directly.
     */
    private static final String SEARCH_DATABASE_SQL =
            "select all_objects.name, " +
                    "all_objects.object_id, " +
                    "all_objects.principal_id, " +
                    "all_objects.schema_id, " +
                    "schemas.name schema_name, " +
                    "all_objects.parent_object_id, " +
                    "all_objects.TYPE, " +
                    "all_objects.type_desc, " +
                    "all_objects.create_date, " +
                    "all_objects.modify_date, " +
                    "all_objects.is_ms_shipped, " +
                    "all_objects.is_published, " +
                    "all_objects.is_schema_published " +
                    "FROM   sys.all_objects " +
                    "inner join sys.schemas on schemas.schema_id = all_objects.schema_id " +
                    "where (? is null or schemas.name = ?) ";

    /**
     * searchDatabase appends this clause when the filter is case-sensitive. The name is compared
     * as stored, so whether case matters then depends on the column collation.
     */
    private static final String SEARCH_DATABASE_NO_CASE_SQL =
            " and all_objects.name like ?";

    /**
     * Used when the filter is not case-sensitive; searchDatabase uppercases the search string to
     * match the upper() applied to the column.
     */
    private static final String SEARCH_DATABASE_CASE_SQL =
            " and upper(all_objects.name) like ?";

    /**
     * Bound to an OBJECT_TYPES key. One-letter codes such as "U" still match the char(2) type
     * column because SQL Server ignores trailing blanks in "=" comparisons.
     */
    private static final String SEARCH_DATABASE_OBJECT_TYPE_SQL =
            " and all_objects.type = ?";

    static {
        // The keys match node names that the constructor registers in MS_SQL_METADATA_METHODS.
        MS_SQL_TYPES_BY_PARENT.put("SYNONYM", "Synonym");
        MS_SQL_TYPES_BY_PARENT.put("Triggers", "Trigger");
        MS_SQL_TYPES_BY_PARENT.put("User Defined Types", "User Defined Type");
        MS_SQL_TYPES_BY_PARENT.put("Assemblies", "Assembly");

        // Functions and procedures share getProcAsText because both are read as module source by
        // name.
        MS_SQL_TYPE_SUPPORT_AS_TEXT.put("Trigger", "getTriggerAsText");
        MS_SQL_TYPE_SUPPORT_AS_TEXT.put("View", "getViewAsText");
        MS_SQL_TYPE_SUPPORT_AS_TEXT.put("Function", "getProcAsText");
        MS_SQL_TYPE_SUPPORT_AS_TEXT.put("Procedure", "getProcAsText");

        // Both entries name the same method, which branches on the type argument itself.
        MSSQL_TYPE_SUPPORT_EXECUTE_AS_TEXT.put("Procedure", "executeAsText");
        MSSQL_TYPE_SUPPORT_EXECUTE_AS_TEXT.put("Function", "executeAsText");
    }

    /**
     * {@inheritDoc}
     */
    public String asTextMethod(final String type) {
        // Returns null for a type with no entry, which is exactly when supportsAsText returns
        // false.
        return MS_SQL_TYPE_SUPPORT_AS_TEXT.get(type);
    }

    /**
     * {@inheritDoc}
     */
    public String executeAsText(String catalog, String schema,
                                final String pattern, final String type,
                                final String metadataId) throws Exception {
        // The call target is built as catalog.schema.name, where name is the segment at index 1 of
        // the "#"-separated pattern.
        String procName = catalog + "." + schema + "." + SqlUtils.
                getValue(pattern, 1, "#");

        DataSet dataSet;

        StringBuilder sql = new StringBuilder();

        // Counts the placeholders written so far. A comma goes before every placeholder except the
        // first, and skipped rows never advance the count, so a leading return-value row leaves no
        // stray comma.
        int theRow = 0;

        // Any type other than "Procedure" is handled as a function.
        if ("Procedure".equals(type)) {
            dataSet = getProcParameters(catalog, schema,
                    pattern, type);

            // {call foo(:out_INTEGER_r, :param)}
            sql.append("{call ");

            // With catalog "sales" and schema "dbo", an input @id whose JDBC Type display text is
            // "INTEGER" becomes ":id" when isChar accepts its type code and ":INTEGER_id"
            // otherwise. A VARCHAR output @msg becomes ":out_VARCHAR_msg", giving for example
            // "{call sales.dbo.p(:INTEGER_id,:out_VARCHAR_msg)}".
            sql.append(procName).append("(");

            for (int row = 0; row < dataSet.getRecordCount(); row++) {
                DataSetRecord record = dataSet.getRecord(row);

                String name = Utils.makeString(dataSet.getDisplayFieldValue(
                        dataSet.getFieldValue(record, "Name"), "Name", row));

                // Strips the "@" prefix that SQL Server puts on parameter names so the bare name
                // can go into the placeholder; every "@" in the name is removed, not only the
                // first.
                name = name.replaceAll("\\@", "");

                // The raw field value is read as a java.sql.Types code. A missing or non-numeric
                // value leaves jdbcType at VARCHAR.
                String theType = Utils.makeString(dataSet.getFieldValue(record, "JDBC Type"));

                int jdbcType = Types.VARCHAR;
                if (Utils.isNumber(theType))
                    jdbcType = Utils.str2Int(theType, Types.VARCHAR);

                // The display value of the same field is the type name text used as the
                // placeholder prefix.
                String dataType = Utils.makeString(dataSet.getDisplayFieldValue(
                        dataSet.getFieldValue(record, "JDBC Type"), "JDBC Type", row));

                String parType = Utils.makeString(dataSet.getDisplayFieldValue(
                        dataSet.getFieldValue(record, "Parameter Type"),
                        "Parameter Type", row));

                // The return value row is not a call argument, so it gets no placeholder.
                if ("return value".equalsIgnoreCase(parType))
                    continue;

                String sqlType = Utils.makeString(dataSet.getFieldValue(record, "Sql Type"));

                // Output placeholders always carry the type name, even for character types. Inputs
                // drop the type prefix when isChar accepts the type code.
                if (isOutParam(parType)) {
                    // The raw Sql Type is checked here so that a cursor output is tagged CURSOR
                    // whatever its JDBC type display text says.
                    if (sqlType.toUpperCase().contains("CURSOR"))
                        dataType = "CURSOR";

                    sql.append(theRow++ > 0 ? "," : "").
                            append(":out_").append(dataType).
                            append("_").append(name);
                } else if (!"return value".equalsIgnoreCase(parType))
                    sql.append(theRow++ > 0 ? "," : "").
                            append(":").
                            append(SqlUtils.isChar(jdbcType) ? "" : dataType + "_").
                            append(name);
            }

            sql.append(")}");
        } else {
            // Functions are invoked through a select rather than the call escape, so the
            // placeholders are collected first and the select form is chosen after the loop.
            dataSet = getFunctParameters(catalog, schema,
                    pattern, type);

            // select foo(...) or select * from foo(...)
            StringBuilder paramSql = new StringBuilder();

            boolean isResultSetRet = false;

            for (int row = 0; row < dataSet.getRecordCount(); row++) {
                DataSetRecord record = dataSet.getRecord(row);

                String name = Utils.makeString(dataSet.getDisplayFieldValue(
                        dataSet.getFieldValue(record, "Name"), "Name", row));

                name = name.replaceAll("\\@", "");

                String parType = Utils.makeString(dataSet.getDisplayFieldValue(
                        dataSet.getFieldValue(record, "Parameter Type"),
                        "Parameter Type", row));

                String dataType = Utils.makeString(dataSet.getDisplayFieldValue(
                        dataSet.getFieldValue(record, "JDBC Type"), "JDBC Type", row));

                String sqlType = Utils.makeString(dataSet.getDisplayFieldValue(
                        dataSet.getFieldValue(record, "Sql Type"), "Sql Type", row));

                if ("return value".equalsIgnoreCase(parType))
                    continue;

                // A row whose Sql Type is "table" is not bound as an argument. It only marks the
                // function as table-valued, which switches the statement to "select * from".
                if ("table".equalsIgnoreCase(sqlType))
                    isResultSetRet = true;
                else {
                    String theType = Utils.makeString(dataSet.getFieldValue(record, "JDBC Type"));

                    int jdbcType = Types.VARCHAR;
                    if (Utils.isNumber(theType))
                        jdbcType = Utils.str2Int(theType, Types.VARCHAR);

                    paramSql.append(theRow++ > 0 ? "," : "").
                            append(":").
                            append(SqlUtils.isChar(jdbcType) ? "" : dataType + "_").
                            append(name);
                }
            }

            // A scalar function with input @n gives "select sales.dbo.f(:n)" or "select
            // sales.dbo.f(:INTEGER_n)", and a table-valued function gives "select * from
            // sales.dbo.f(...)". With no parameters the parentheses stay empty.
            if (!isResultSetRet)
                sql.append("select ").append(procName).append("(");
            else
                sql.append("select * from ").append(procName).append("(");

            sql.append(paramSql.toString());

            sql.append(")");
        }

        return sql.toString();
    }


    /**
     * {@inheritDoc}
     */
    public ConnectionParams getAlias(final ConnectionParams connectionParams,
                                     final String dbName) {
        // Only Alias instances are accepted; any other ConnectionParams fails this cast with a
        // ClassCastException. The object passed in is changed and returned, and no copy is made
        // here.
        Alias alias = (Alias) connectionParams;

        String url = alias.getUrl();

        String oldDbName = MsSqlDriver.getDbName(alias);

        if (Utils.isNothing(oldDbName)) {
            url = url.trim();

            if (url.lastIndexOf(";") != url.length() - 1)
                url = url + ";";

            url = url + "DatabaseName=" + dbName + ";";
        } else {
            // Only the database name is replaced, both names taken literally: the value of the
            // databaseName (or database) property, or the name after the host of a jTDS URL.
            url = url.replaceAll("(?i)(;\\s*(?:databaseName|database)\\s*=\\s*|^jdbc:jtds:sqlserver://[^/;]*/)"
                    + Pattern.quote(oldDbName) + "(?=\\s*;|\\s*$)", "$1" + Matcher.quoteReplacement(dbName));

            if (dbName.equalsIgnoreCase(url))
                return alias;
        }

        alias.setUrl(url);
        return alias;
    }

    /**
     * {@inheritDoc}
     */
    public String getAllowedSchema() {
        return "dbo";
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public DataSet getAssemblies(String catalog, String schema,
                                 String pattern, String type)
            throws Exception {
        // Without a connection provider or a driver the query cannot run, and null is returned
        // rather than an empty DataSet.
        if (getConnectionParamsProvider() == null || getDriver() == null)
            return null;

        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        // An injected factory is used when present; otherwise the shared factory is looked up by
        // class name through ObjectFactory.
        ConnectionFactory connectionFactory = getConnectionFactory() != null ?
                getConnectionFactory() : (ConnectionFactory) ObjectFactory.instance().
                get(ConnectionFactory.class.getName(), true);

        try {
            DataSet dataSet = new DataSet();
            dataSet.setName("assemblies");

            // Rows are keyed by assembly name.
            dataSet.setKeyFields("Name");

            ListHashMap<String, String> mapping =
                    new ListHashMap<>();

            mapping.put("NAME", "Name");
            mapping.put("CLR_NAME", "CLR Name");
            mapping.put("IS_VISIBLE", "Visible");
            mapping.put("IS_USER_DEFINED", "User Defined");
            mapping.put("PERMISSION_SET_DESC", "Permission");
            mapping.put("CREATE_DATE", "Created");
            mapping.put("MODIFY_DATE", "Modified");

            // Schema, pattern and type play no part here. The connection is moved to the catalog,
            // and every assembly of that database is listed.
            con = connectionFactory.
                    getConnection(getAlias(getConnectionParamsProvider().getConnectionParams(),
                            catalog));

            st = con.
                    prepareStatement(GET_ASSEMBLIES_SQL);

            rs = st.executeQuery();

            SqlUtils.populateDataSet(dataSet, getDriver(), rs,
                    mapping,
                    false,
                    false);

            return dataSet;
        } finally {
            // Runs on success and on failure, so the statement is cleaned up and the connection
            // goes back to the factory even when the query throws.
            SqlUtils.cleanUpSQLData(st, null, this);
            connectionFactory.releaseConnection(con);
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public DataSet getConstraints(final String catalog, final String schema,
                                  final String pattern, final String type) throws Exception {
        if (getConnectionParamsProvider() == null || getDriver() == null)
            return null;

        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        // The table name is the segment at index 1 of the "#"-separated pattern, and only
        // constraints whose parent object has that name are returned.
        String name = SqlUtils.getValue(pattern, 1, "#");

        ConnectionFactory connectionFactory = getConnectionFactory() != null ?
                getConnectionFactory() : (ConnectionFactory) ObjectFactory.instance().
                get(ConnectionFactory.class.getName(), true);

        try {
            // No key fields are set on this DataSet, unlike the other listings in this class.
            DataSet dataSet = new DataSet();
            dataSet.setName("constraints");

            // The connection is switched to the requested catalog because sys.objects describes
            // only the current database.
            con = connectionFactory.
                    getConnection(getAlias(getConnectionParamsProvider().getConnectionParams(),
                            catalog));

            st = con.
                    prepareStatement(GET_CONSTRAINTS_SQL);

            // Placeholder order follows GET_CONSTRAINTS_SQL: schema name first, then table name.
            st.setString(1, schema);
            st.setString(2, name);

            rs = st.executeQuery();

            SqlUtils.populateDataSet(dataSet, getDriver(), rs,
                    null,
                    false,
                    false);

            return dataSet;
        } finally {
            SqlUtils.cleanUpSQLData(st, null, this);
            connectionFactory.releaseConnection(con);
        }
    }

    /**
     * {@inheritDoc}
     */
    public List<String> getDbObjectTypes() throws Exception {
        // getTableTypes builds a new list on each call, so appending to it leaves no shared state
        // behind. The result has eight entries: the three table types, then five node names.
        List<String> types = getTableTypes();

        types.add("Procedures");
        types.add("Functions");
        types.add("Assemblies");
        types.add("Triggers");
        types.add("User Defined Types");

        return types;
    }

    /**
     * {@inheritDoc}
     */
    public String getDdl(String catalog, String schema, String name) throws Exception {
        if (getConnectionParamsProvider() == null || getDriver() == null)
            return null;

        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        // Starts empty, so an object with no module row yields an empty string; a NULL definition
        // column yields null.
        String sql = "";

        ConnectionFactory connectionFactory = getConnectionFactory() != null ?
                getConnectionFactory() : (ConnectionFactory) ObjectFactory.instance().
                get(ConnectionFactory.class.getName(), true);

        try {
            con = connectionFactory.
                    getConnection(getAlias(getConnectionParamsProvider().getConnectionParams(),
                            catalog));

            st = con.
                    prepareStatement(GET_DDL);

            st.setString(1, schema);
            st.setString(2, name);

            rs = st.executeQuery();

            // Only the first row is read, since schema and object name identify at most one object
            // within a database.
            if (rs.next())
                sql = rs.getString(1);
        } finally {
            SqlUtils.cleanUpSQLData(st, rs, this);
            connectionFactory.releaseConnection(con);
        }

        return sql;
    }

    /**
     * {@inheritDoc}
     */
    public DataSet getFuncts(String catalog, String schema, String pattern, String type)
            throws Exception {
        // Pattern and type are ignored, and every function of the schema in the catalog is listed.
        return getRoutines(catalog, schema, "FUNCTION");
    }

    /**
     * {@inheritDoc}
     */
    public String getLicensePropertyName() {
        return "mssql";
    }

    /**
     * {@inheritDoc}
     */
    public Map<String, String> getMetadataMethods() {
        // Returns the shared static map itself, so a caller that changes it changes it for every
        // instance.
        return MS_SQL_METADATA_METHODS;
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    public KeyValue[] getObjectTypes() {
        // Returns the shared array itself, so any change a caller makes is seen by every later
        // caller.
        return OBJECT_TYPES;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public String getProcAsText(final String catalog, final String schema,
                                final String pattern, final String type) throws Exception {
        String name = SqlUtils.getValue(pattern, 1, "#");

        if (Utils.isNothing(name))
            return "";

        // Anything after the first ";" is dropped, so a name "usp_load;1" is looked up as
        // "usp_load". The name is not empty at this point, so values[0] always exists.
        String[] values = name.split(";", -1);

        return getDdl(catalog, schema, values[0]);
    }

    /**
     * {@inheritDoc}
     */
    public DataSet getProcs(String catalog, String schema, String pattern, String type)
            throws Exception {
        return getRoutines(catalog, schema, "PROCEDURE");
    }

    /**
     * {@inheritDoc}
     */
    public DataSet getRoutines(String catalog, String schema,
                               String procType)
            throws Exception {
        if (getConnectionParamsProvider() == null || getDriver() == null)
            return null;

        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        ConnectionFactory connectionFactory = getConnectionFactory() != null ?
                getConnectionFactory() : (ConnectionFactory) ObjectFactory.instance().
                get(ConnectionFactory.class.getName(), true);

        try {
            DataSet dataSet = new DataSet();
            dataSet.setName("routines");

            dataSet.setKeyFields("Name");

            ListHashMap<String, String> mapping =
                    new ListHashMap<>();

            mapping.put("SPECIFIC_NAME", "Name");
            mapping.put("CREATED", "Created");
            mapping.put("LAST_ALTERED", "Modified");

            con = connectionFactory.
                    getConnection(getAlias(getConnectionParamsProvider().getConnectionParams(),
                            catalog));

            st = con.
                    prepareStatement(GET_ROUTINES_SQL);

            // The catalog is bound as ROUTINE_CATALOG and also used to switch the connection, so
            // routines are read from that database and filtered to it.
            st.setString(1, catalog);
            st.setString(2, schema);
            st.setString(3, procType);

            rs = st.executeQuery();

            SqlUtils.populateDataSet(dataSet, getDriver(), rs,
                    mapping,
                    false,
                    false);

            return dataSet;
        } finally {
            SqlUtils.cleanUpSQLData(st, null, this);
            connectionFactory.releaseConnection(con);
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public DataSet getSynonyms(String catalog, String schema,
                               String pattern, String type)
            throws Exception {
        if (getConnectionParamsProvider() == null || getDriver() == null)
            return null;

        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        ConnectionFactory connectionFactory = getConnectionFactory() != null ?
                getConnectionFactory() : (ConnectionFactory) ObjectFactory.instance().
                get(ConnectionFactory.class.getName(), true);

        try {
            DataSet dataSet = new DataSet();
            dataSet.setName("synonyms");

            dataSet.setKeyFields("Name");

            ListHashMap<String, String> mapping =
                    new ListHashMap<>();

            mapping.put("NAME", "Name");
            mapping.put("BASE_OBJECT_NAME", "Synonym For");
            mapping.put("CREATE_DATE", "Created");
            mapping.put("MODIFY_DATE", "Modified");

            con = connectionFactory.
                    getConnection(getAlias(getConnectionParamsProvider().getConnectionParams(),
                            catalog));

            st = con.
                    prepareStatement(GET_SYNONYMS_SQL);

            // Only the schema is bound; the pattern and type do not narrow the list.
            st.setString(1, schema);

            rs = st.executeQuery();

            SqlUtils.populateDataSet(dataSet, getDriver(), rs,
                    mapping,
                    false,
                    false);

            return dataSet;
        } finally {
            SqlUtils.cleanUpSQLData(st, null, this);
            connectionFactory.releaseConnection(con);
        }
    }

    @Override
    public List<String> getTableMetadataTypes() {
        List<String> list = super.getTableMetadataTypes();

        // Adds two table child nodes to the base list; the constructor registers listing methods
        // for both.
        list.add("Triggers");
        list.add("Constraints");

        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getTableTypes() throws Exception {
        // Builds a fresh list on every call; getDbObjectTypes appends to it.
        List<String> list = new ArrayList<>();

        list.add("TABLE");
        list.add("VIEW");
        list.add("SYNONYM");

        return list;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public String getTriggerAsText(final String catalog, final String schema,
                                   final String pattern, final String type) throws Exception {
        // Segment 2 is tried first and segment 1 is the fallback. With neither present, an empty
        // string is returned without a query.
        String name = SqlUtils.getValue(pattern, 2, "#");

        if (Utils.isNothing(name))
            name = SqlUtils.getValue(pattern, 1, "#");

        if (Utils.isNothing(name))
            return "";

        return getDdl(catalog, schema, name);
    }

    /**
     * {@inheritDoc}
     */
    public DataSet getTriggers(String catalog, String schema,
                               String pattern, String type)
            throws Exception {
        if (getConnectionParamsProvider() == null || getDriver() == null)
            return null;

        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        ConnectionFactory connectionFactory = getConnectionFactory() != null ?
                getConnectionFactory() : (ConnectionFactory) ObjectFactory.instance().
                get(ConnectionFactory.class.getName(), true);

        try {
            DataSet dataSet = new DataSet();
            dataSet.setName("triggers");

            dataSet.setKeyFields("Name");

            ListHashMap<String, String> mapping =
                    new ListHashMap<>();

            mapping.put("NAME", "Name");
            mapping.put("OWNER", "Owner");
            mapping.put("TYPE_DESC", "Owner Type");
            mapping.put("CREATE_DATE", "Created");
            mapping.put("MODIFY_DATE", "Modified");
            mapping.put("IS_DISABLED", "Disabled");

            con = connectionFactory.
                    getConnection(getAlias(getConnectionParamsProvider().getConnectionParams(),
                            catalog));

            // An empty segment 1 lists every trigger in the schema. Otherwise only triggers whose
            // parent object has that name are listed.
            String tableName = SqlUtils.getValue(pattern, 1, "#");

            if (Utils.isNothing(tableName)) {
                st = con.
                        prepareStatement(GET_TRIGGERS_SQL);

                st.setString(1, schema);
            } else {
                st = con.
                        prepareStatement(GET_TABLE_TRIGGERS_SQL);

                st.setString(1, schema);
                st.setString(2, tableName);
            }

            rs = st.executeQuery();

            SqlUtils.populateDataSet(dataSet, getDriver(), rs,
                    mapping,
                    false,
                    false);

            return dataSet;
        } finally {
            SqlUtils.cleanUpSQLData(st, null, this);
            connectionFactory.releaseConnection(con);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Map<String, String> getTypesByParent() {
        return MS_SQL_TYPES_BY_PARENT;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public DataSet getUserTypes(String catalog, String schema,
                                String pattern, String type)
            throws Exception {
        if (getConnectionParamsProvider() == null || getDriver() == null)
            return null;

        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        ConnectionFactory connectionFactory = getConnectionFactory() != null ?
                getConnectionFactory() : (ConnectionFactory) ObjectFactory.instance().
                get(ConnectionFactory.class.getName(), true);

        try {
            DataSet dataSet = new DataSet();
            dataSet.setName("types");

            dataSet.setKeyFields("Name");

            ListHashMap<String, String> mapping =
                    new ListHashMap<>();

            mapping.put("NAME", "Name");
            mapping.put("IS_ASSEMBLY_TYPE", "Assembly Type");
            mapping.put("IS_TABLE_TYPE", "Table Type");

            con = connectionFactory.
                    getConnection(getAlias(getConnectionParamsProvider().getConnectionParams(),
                            catalog));

            st = con.
                    prepareStatement(GET_TYPES_SQL);

            // Pattern and type are ignored; only the schema narrows the list.
            st.setString(1, schema);

            rs = st.executeQuery();

            SqlUtils.populateDataSet(dataSet, getDriver(), rs,
                    mapping,
                    false,
                    false);

            return dataSet;
        } finally {
            SqlUtils.cleanUpSQLData(st, null, this);
            connectionFactory.releaseConnection(con);
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getVendor() {
        return "Solnolix";
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public String getViewAsText(final String catalog, final String schema,
                                final String pattern, final String type) throws Exception {
        // An empty segment 1 returns an empty string without opening a connection.
        String name = SqlUtils.getValue(pattern, 1, "#");

        if (Utils.isNothing(name))
            return "";

        return getDdl(catalog, schema, name);
    }

    /**
     * {@inheritDoc}
     */
    public DataSet searchDatabase(final DatabaseFilter filter) throws Exception {
        if (getConnectionParamsProvider() == null || getDriver() == null)
            return null;

        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        ConnectionFactory connectionFactory = getConnectionFactory() != null ?
                getConnectionFactory() : (ConnectionFactory) ObjectFactory.instance().
                get(ConnectionFactory.class.getName(), true);

        try {
            // Unlike the other queries, this one uses the connection parameters without getAlias,
            // so it searches whatever database those parameters already name.
            con = connectionFactory.
                    getConnection(getConnectionParamsProvider().getConnectionParams());

            DataSet dataSet = new DataSet();
            dataSet.setName("dbobjects");

            // An empty type and "All Types" both mean no type filter, so neither a type clause nor
            // a type placeholder is added.
            boolean hasType = !Utils.isNothing(filter.getObjectType()) &&
                    !"All Types".equalsIgnoreCase(filter.getObjectType());

            boolean hasName = !Utils.isNothing(filter.getSearchStr());

            int index = 1;

            // Clauses are appended in the same order as their placeholders are bound below: schema
            // twice, then name, then type. A case-insensitive name search with type "U" appends "
            // and upper(all_objects.name) like ?" and then " and all_objects.type = ?".
            String sql = SEARCH_DATABASE_SQL +
                    (hasName ? (filter.isCaseSensitive() ? SEARCH_DATABASE_NO_CASE_SQL :
                            SEARCH_DATABASE_CASE_SQL) : "") +
                    (hasType ? SEARCH_DATABASE_OBJECT_TYPE_SQL : "");

            st = con.
                    prepareStatement(sql);

            // The index counter keeps the bind positions in step with the optional clauses chosen
            // above.
            st.setString(index++, filter.getSchema());
            st.setString(index++, filter.getSchema());

            // Without case sensitivity the search string is uppercased to match the upper()
            // applied to the column.
            String name = hasName ? (filter.isCaseSensitive() ? filter.getSearchStr() :
                    filter.getSearchStr().toUpperCase()) : "";

            // Only one wildcard form applies, checked in this order. With none set, the string is
            // used as typed, and any "%" or "_" in it still act as LIKE wildcards. For example,
            // "ord" with contains and no case sensitivity becomes "%ORD%".
            if (filter.isContains())
                name = "%" + name + "%";
            else if (filter.isStartsWith())
                name = name + "%";
            else if (filter.isEndsWith())
                name = "%" + name;

            // Bound only when the name clause was appended; otherwise the wildcard string built
            // above is discarded.
            if (hasName)
                st.setString(index++, name);

            if (hasType)
                st.setString(index++, filter.getObjectType());

            rs = st.executeQuery();

            SqlUtils.populateDataSet(dataSet, getDriver(), rs,
                    null,
                    false,
                    false);

            return dataSet;
        } finally {
            SqlUtils.cleanUpSQLData(st, null, this);
            connectionFactory.releaseConnection(con);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportsAsText(final String type) {
        return MS_SQL_TYPE_SUPPORT_AS_TEXT.containsKey(type);
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportsExecute(final String type) {
        // True for the types registered in the static block, "Procedure" and "Function".
        return MSSQL_TYPE_SUPPORT_EXECUTE_AS_TEXT.containsKey(type);
    }

    public boolean supportsSearchDatabase() {
        return true;
    }
}
