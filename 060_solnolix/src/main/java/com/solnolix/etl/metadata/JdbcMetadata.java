package com.solnolix.etl.metadata;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.ConnectionParams;
import com.solnolix.etl.common.ConnectionParamsProvider;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.sql.connection.ConnectionFactory;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.util.KeyValue;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes a JDBC database through java.sql.DatabaseMetaData.
 * <p>
 * Tree: catalogs and/or schemas at the top; below a schema the table types of the database
 * ("TABLE", "VIEW", ...) plus "Procedures" and "Functions"; below a table ("Table") the groups
 * "Columns", "Indexes", "Primary Key", "Foreign Keys" and "Referenced From"; below an index,
 * foreign key, procedure or function its columns or parameters. Name patterns are the keys of the
 * path joined with '#': "schema#table", "schema#table#index".
 * <p>
 * getMetadataByType calls the method that METADATA_METHODS (through getMetadataMethods) names for
 * the type, with the arguments (catalog, schema, pattern, type); any table type of the database
 * calls getTables. TYPES_BY_PARENT names the type of the records a group lists;
 * TYPE_SUPPORT_AS_TEXT names the method (same arguments) that returns the source of an object of
 * a type. Subclasses copy the maps and add their own types and methods.
 */
public class JdbcMetadata implements Metadata {
    /**
     * Group type to the name of the method that lists its records.
     */
    protected static Map<String, String> METADATA_METHODS = new HashMap<String, String>();

    /**
     * Group type to the type of its records.
     */
    protected static Map<String, String> TYPES_BY_PARENT = new HashMap<String, String>();

    /**
     * Record type to the name of the method that returns its source text.
     */
    protected static Map<String, String> TYPE_SUPPORT_AS_TEXT = new HashMap<String, String>();

    private static final String[] PROC_PARAM_TYPES = {"unknown", "in", "inout", "result", "out", "return value"};
    private static final String[] FUNCT_PARAM_TYPES = {"unknown", "in", "inout", "out", "return value", "result"};

    static {
        for (String type : new String[]{"TABLE", "VIEW", "SYSTEM TABLE", "SYSTEM VIEW", "GLOBAL TEMPORARY",
                "LOCAL TEMPORARY", "ALIAS", "SYNONYM", "BASE TABLE", "TEMPORARY TABLE", "TEMPORARY VIEW",
                "NICKNAME"})
            METADATA_METHODS.put(type, "getTables");

        METADATA_METHODS.put("Columns", "getTableColumns");
        METADATA_METHODS.put("Indexes", "getTableIndexes");
        METADATA_METHODS.put("Index Columns", "getIndexColumns");
        METADATA_METHODS.put("Primary Key", "getPrimaryKey");
        METADATA_METHODS.put("Foreign Keys", "getForeignKeys");
        METADATA_METHODS.put("Foreign Key Columns", "getForeignKeyColumns");
        METADATA_METHODS.put("Referenced From", "getReferencedFrom");
        METADATA_METHODS.put("External Key Columns", "getExternalKeyColumns");
        METADATA_METHODS.put("Procedures", "getProcs");
        METADATA_METHODS.put("Functions", "getFuncts");
        METADATA_METHODS.put("Procedure parameters", "getProcParameters");
        METADATA_METHODS.put("Function parameters", "getFunctParameters");

        TYPES_BY_PARENT.put("TABLE", "Table");
        TYPES_BY_PARENT.put("BASE TABLE", "Table");
        TYPES_BY_PARENT.put("SYSTEM TABLE", "Table");
        TYPES_BY_PARENT.put("GLOBAL TEMPORARY", "Table");
        TYPES_BY_PARENT.put("LOCAL TEMPORARY", "Table");
        TYPES_BY_PARENT.put("TEMPORARY TABLE", "Table");
        TYPES_BY_PARENT.put("VIEW", "View");
        TYPES_BY_PARENT.put("SYSTEM VIEW", "View");
        TYPES_BY_PARENT.put("TEMPORARY VIEW", "View");
        TYPES_BY_PARENT.put("ALIAS", "Alias");
        TYPES_BY_PARENT.put("SYNONYM", "Synonym");
        TYPES_BY_PARENT.put("NICKNAME", "Alias");
        TYPES_BY_PARENT.put("Columns", "Column");
        TYPES_BY_PARENT.put("Indexes", "Index");
        TYPES_BY_PARENT.put("Index Columns", "Index Column");
        TYPES_BY_PARENT.put("Primary Key", "Primary Key Column");
        TYPES_BY_PARENT.put("Foreign Keys", "Foreign Key");
        TYPES_BY_PARENT.put("Foreign Key Columns", "Foreign Key Column");
        TYPES_BY_PARENT.put("Referenced From", "External Key");
        TYPES_BY_PARENT.put("External Key Columns", "External Key Column");
        TYPES_BY_PARENT.put("Procedures", "Procedure");
        TYPES_BY_PARENT.put("Functions", "Function");
        TYPES_BY_PARENT.put("Procedure parameters", "Parameter");
        TYPES_BY_PARENT.put("Function parameters", "Parameter");

        TYPE_SUPPORT_AS_TEXT.put("View", "getViewAsText");
        TYPE_SUPPORT_AS_TEXT.put("Procedure", "getRoutineAsText");
        TYPE_SUPPORT_AS_TEXT.put("Function", "getRoutineAsText");
    }

    private ObjectStorage _context;
    private ConnectionParamsProvider<Alias> _connectionParamsProvider;
    private Driver _driver;
    private ConnectionFactory _connectionFactory;

    private Boolean _hasCatalogs;
    private Boolean _hasSchemas;
    private List<String> _tableTypes;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(final ObjectStorage context, final ConnectionParamsProvider<Alias> provider,
                     final Driver driver) {
        _context = context;
        _connectionParamsProvider = provider;
        _driver = driver;
        _hasCatalogs = null;
        _hasSchemas = null;
        _tableTypes = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void free() {
        _connectionParamsProvider = null;
        _context = null;
        _hasCatalogs = null;
        _hasSchemas = null;
        _tableTypes = null;
    }

    /**
     * @return storage given to init, may be null.
     */
    public ObjectStorage getContext() {
        return _context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectionParamsProvider<Alias> getConnectionParamsProvider() {
        return _connectionParamsProvider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Driver getDriver() {
        return _driver;
    }

    /**
     * @return the factory that opens the connections: the one set with setConnectionFactory, else
     * the one ObjectFactory gives for ConnectionFactory's name.
     */
    public ConnectionFactory getConnectionFactory() {
        if (_connectionFactory == null)
            _connectionFactory = (ConnectionFactory) ObjectFactory.instance().get(ConnectionFactory.class.getName(),
                    true);

        return _connectionFactory;
    }

    public void setConnectionFactory(final ConnectionFactory value) {
        _connectionFactory = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "JDBC";
    }

    /**
     * @return the connection params to use for the database (catalog); these are the params as
     * given here, subclasses point them at the database.
     */
    public ConnectionParams getAlias(final ConnectionParams params, final String dbName) {
        return params;
    }

    /**
     * @return a connection for the params of the provider.
     */
    protected Connection getConnection() throws Exception {
        if (_connectionParamsProvider == null)
            throw new SQLException("The metadata has no connection");

        return getConnectionFactory().getConnection(_connectionParamsProvider.getConnectionParams());
    }

    /**
     * Work done with the database metadata of a connection.
     */
    protected interface MetadataWork<T> {
        T run(Connection con, DatabaseMetaData dmd) throws Exception;
    }

    /**
     * Opens a connection, runs the work with its metadata and releases the connection.
     */
    protected <T> T withMetadata(final MetadataWork<T> work) throws Exception {
        final Connection con = getConnection();

        try {
            return work.run(con, con.getMetaData());
        } finally {
            getConnectionFactory().releaseConnection(con);
        }
    }

    // ------------------------------------------------------------ tree

    /**
     * @return METADATA_METHODS.
     */
    public Map<String, String> getMetadataMethods() {
        return METADATA_METHODS;
    }

    /**
     * @return TYPES_BY_PARENT.
     */
    public Map<String, String> getTypesByParent() {
        return TYPES_BY_PARENT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsAsText(final String type) {
        return TYPE_SUPPORT_AS_TEXT.containsKey(type);
    }

    /**
     * @return name of the method returning the source of an object of the type, null if none.
     */
    public String asTextMethod(final String type) {
        return TYPE_SUPPORT_AS_TEXT.get(type);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String asText(final String catalog, final String schema, final String pattern, final String type)
            throws Exception {
        final String method = type != null ? asTextMethod(type) : null;

        if (Utils.isNothing(method))
            return null;

        final Object ret = invoke(method, catalog, schema, pattern, type);

        return ret != null ? ret.toString() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasCatalogs() throws Exception {
        if (_hasCatalogs == null)
            _hasCatalogs = withMetadata((con, dmd) -> (dmd.supportsCatalogsInTableDefinitions() ||
                    dmd.supportsCatalogsInDataManipulation()) && hasRows(dmd.getCatalogs()));

        return _hasCatalogs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasSchemas() throws Exception {
        if (_hasSchemas == null)
            _hasSchemas = withMetadata((con, dmd) -> (dmd.supportsSchemasInTableDefinitions() ||
                    dmd.supportsSchemasInDataManipulation()) && hasRows(dmd.getSchemas()));

        return _hasSchemas;
    }

    private static boolean hasRows(final ResultSet rs) throws SQLException {
        try {
            return rs.next();
        } finally {
            rs.close();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDatabaseCurrent(final String name) throws Exception {
        return withMetadata((con, dmd) -> {
            final String current = hasCatalogs() ? con.getCatalog() : con.getSchema();

            return name != null && name.equalsIgnoreCase(current);
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Object> getTopLevelDbObjects() throws Exception {
        final boolean catalogs = hasCatalogs();
        final boolean schemas = hasSchemas();
        final List<Object> ret = new ArrayList<Object>();

        if (!catalogs && !schemas) {
            ret.addAll(getDbObjectTypes());

            return ret;
        }

        return withMetadata((con, dmd) -> {
            if (catalogs) {
                for (String catalog : readColumn(dmd.getCatalogs(), "TABLE_CAT")) {
                    if (!schemas) {
                        ret.add(new KeyValue(catalog, null));
                        continue;
                    }

                    final List<Object> owners = new ArrayList<Object>();

                    for (String schema : getSchemaNames(dmd, catalog))
                        owners.add(new KeyValue(schema, null));

                    ret.add(new KeyValue(catalog, owners));
                }
            } else
                for (String schema : getSchemaNames(dmd, null))
                    ret.add(new KeyValue(schema, null));

            return ret;
        });
    }

    /**
     * @return the catalogs when the database has them, else the schemas.
     */
    public List<Object> getOwners() throws Exception {
        final boolean catalogs = hasCatalogs();

        return withMetadata((con, dmd) -> new ArrayList<Object>(catalogs ? readColumn(dmd.getCatalogs(), "TABLE_CAT") :
                getSchemaNames(dmd, null)));
    }

    private static List<String> getSchemaNames(final DatabaseMetaData dmd, final String catalog) throws SQLException {
        ResultSet rs;

        try {
            rs = dmd.getSchemas(catalog, null);
        } catch (SQLException | AbstractMethodError | UnsupportedOperationException ex) {
            rs = dmd.getSchemas();
        }

        final List<String> ret = new ArrayList<String>();

        try {
            while (rs.next()) {
                final String schemaCatalog = rs.getString("TABLE_CATALOG");

                if (catalog == null || schemaCatalog == null || catalog.equals(schemaCatalog))
                    ret.add(rs.getString("TABLE_SCHEM"));
            }
        } finally {
            rs.close();
        }

        return ret;
    }

    private static List<String> readColumn(final ResultSet rs, final String column) throws SQLException {
        final List<String> ret = new ArrayList<String>();

        try {
            while (rs.next())
                ret.add(rs.getString(column));
        } finally {
            rs.close();
        }

        return ret;
    }

    /**
     * @return the table types of the database (a new list each time).
     */
    public List<String> getTableTypes() throws Exception {
        if (_tableTypes == null)
            _tableTypes = withMetadata((con, dmd) -> readColumn(dmd.getTableTypes(), "TABLE_TYPE"));

        final List<String> ret = new ArrayList<String>();

        for (String type : _tableTypes)
            if (type != null)
                ret.add(type.trim());

        return ret;
    }

    /**
     * @return the group types below a schema: the table types, "Procedures" and "Functions".
     */
    public List<String> getDbObjectTypes() throws Exception {
        final List<String> types = getTableTypes();

        types.add("Procedures");
        types.add("Functions");

        return types;
    }

    /**
     * @return the group types below a table (a new list each time).
     */
    public List<String> getTableMetadataTypes() {
        return new ArrayList<String>(Arrays.asList("Columns", "Indexes", "Primary Key", "Foreign Keys",
                "Referenced From"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getMetadataTypes(final String type) throws Exception {
        if (type == null)
            return null;

        switch (type) {
            case "CATALOG":
                return hasSchemas() ? null : getDbObjectTypes();
            case "SCHEMA":
                return getDbObjectTypes();
            case "Table":
                return getTableMetadataTypes();
            case "View":
            case "Alias":
            case "Synonym":
                return new ArrayList<String>(Arrays.asList("Columns"));
            case "Index":
                return new ArrayList<String>(Arrays.asList("Index Columns"));
            case "Foreign Key":
                return new ArrayList<String>(Arrays.asList("Foreign Key Columns"));
            case "External Key":
                return new ArrayList<String>(Arrays.asList("External Key Columns"));
            case "Procedure":
                return new ArrayList<String>(Arrays.asList("Procedure parameters"));
            case "Function":
                return new ArrayList<String>(Arrays.asList("Function parameters"));
            default:
                return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMetadataTypeByParentType(final String parentType) {
        final String type = getTypesByParent().get(parentType);

        if (type != null || parentType == null)
            return type;

        try {
            return getTableTypes().contains(parentType) ? "Table" : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataSet getMetadataByTypePreserveException(final String catalog, final String schema,
                                                      final String pattern, final String type,
                                                      final ObjectStorage context) throws Exception {
        String method = type != null ? getMetadataMethods().get(type) : null;

        if (method == null && type != null && getTableTypes().contains(type))
            method = "getTables";

        if (method == null)
            return null;

        return (DataSet) invoke(method, catalog, schema, pattern, type);
    }

    private Object invoke(final String name, final String catalog, final String schema, final String pattern,
                          final String type) throws Exception {
        final Method method = getClass().getMethod(name, String.class, String.class, String.class, String.class);

        try {
            return method.invoke(this, catalog, schema, pattern, type);
        } catch (InvocationTargetException ex) {
            if (ex.getTargetException() instanceof Exception)
                throw (Exception) ex.getTargetException();

            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFullObjectName(final String pattern) throws Exception {
        if (pattern == null)
            return null;

        final String[] parts = pattern.split("#", -1);

        return parts.length >= 2 ? getFullObjectName(parts[1], null, parts[0]) : getFullObjectName(parts[0], null,
                null);
    }

    /**
     * Names that need quotes are quoted; the catalog is used only when the database has catalogs.
     */
    @Override
    public String getFullObjectName(final String name, final String catalog, final String schema) {
        final StringBuilder ret = new StringBuilder();
        boolean catalogs = false;

        try {
            catalogs = !Utils.isNothing(catalog) && hasCatalogs();
        } catch (Exception ex) {
            // without metadata the catalog is left out
        }

        if (catalogs)
            ret.append(quote(catalog)).append('.');

        if (!Utils.isNothing(schema))
            ret.append(quote(schema)).append('.');

        return ret.append(quote(name)).toString();
    }

    private String quote(final String name) {
        return SqlUtils.getFieldNameWithSpaces(name, _driver != null ? _driver.getCharUsedForColumnsWithSpaces() : '"',
                _driver);
    }

    /**
     * @return true for the parameter types "out" and "inout".
     */
    public boolean isOutParam(final String parameterType) {
        return "out".equalsIgnoreCase(parameterType) || "inout".equalsIgnoreCase(parameterType);
    }

    /**
     * @return the part of the name pattern at the index (parts joined with '#'), null if empty.
     */
    protected static String getPart(final String pattern, final int index) {
        final String ret = SqlUtils.getValue(pattern, index, "#");

        return Utils.isNothing(ret) ? null : ret;
    }

    // ------------------------------------------------------------ data sets

    /**
     * @return an empty data set with VARCHAR fields of the names, keyed by the first one.
     */
    protected DataSet newDataSet(final String name, final String... fields) {
        final DataSet dataSet = new DataSet(name);

        for (String field : fields) {
            final FieldDef fieldDef = new FieldDef(Types.VARCHAR, "VARCHAR");

            fieldDef.setName(field);
            dataSet.addField(fieldDef);
        }

        dataSet.setKeyFields(fields[0]);
        dataSet.setDriver(_driver);

        return dataSet;
    }

    /**
     * Adds a row with the values in the order of the fields; the first row makes the fields of
     * its Integer values INTEGER fields.
     */
    protected static void addRow(final DataSet dataSet, final Object... values) {
        if (dataSet.getRecordCount() == 0)
            for (int i = 0; i < values.length && i < dataSet.getFieldCount(); i++)
                if (values[i] instanceof Integer) {
                    dataSet.getFieldDef(i).setSqlDataType(Types.INTEGER);
                    dataSet.getFieldDef(i).setNativeDataType("INTEGER");
                }

        dataSet.addRecord(new DataSetRecord(Arrays.asList(values)));
    }

    private static void setDisplayValues(final DataSet dataSet, final String field, final Map<Object, Object> values) {
        final FieldDef fieldDef = dataSet.getFieldDef(field);

        fieldDef.setSqlDataType(Types.INTEGER);
        fieldDef.setNativeDataType("INTEGER");
        fieldDef.setDisplayValues(values);
    }

    private static Map<Object, Object> toDisplayValues(final String[] names) {
        final Map<Object, Object> ret = new LinkedHashMap<Object, Object>();

        for (int i = 0; i < names.length; i++)
            ret.put(i, names[i]);

        return ret;
    }

    private static Map<Object, Object> jdbcTypeNames(final DataSet dataSet, final int col) {
        final Map<Object, Object> ret = new LinkedHashMap<Object, Object>();

        for (int row = 0; row < dataSet.getRecordCount(); row++) {
            final Object value = dataSet.getFieldValue(row, col);

            if (value instanceof Integer)
                ret.put(value, SqlUtils.getNativeTypeByJdbcType((Integer) value));
        }

        return ret;
    }

    private static String table(final String pattern) {
        final String table = getPart(pattern, 1);

        return table != null ? table : pattern;
    }

    /**
     * Lists the schemas of the catalog (key "Name").
     */
    public DataSet getSchemas(final String catalog, final String schema, final String pattern, final String type)
            throws Exception {
        return withMetadata((con, dmd) -> {
            final DataSet dataSet = newDataSet("schemas", "Name", "Catalog");

            for (String name : getSchemaNames(dmd, catalog))
                addRow(dataSet, name, catalog);

            return dataSet;
        });
    }

    /**
     * Lists the tables of the type (key "Name"; fields Name, Type, Catalog, Schema, Remarks). The
     * pattern filters the names only when it holds '%'.
     */
    public DataSet getTables(final String catalog, final String schema, final String pattern, final String type)
            throws Exception {
        final String namePattern = pattern != null && pattern.contains("%") ? pattern : "%";

        return withMetadata((con, dmd) -> {
            final DataSet dataSet = newDataSet("tables", "Name", "Type", "Catalog", "Schema", "Remarks");

            try (ResultSet rs = dmd.getTables(catalog, schema, namePattern, type != null ? new String[]{type} : null)) {
                while (rs.next())
                    addRow(dataSet, rs.getString("TABLE_NAME"), rs.getString("TABLE_TYPE"), rs.getString("TABLE_CAT"),
                            rs.getString("TABLE_SCHEM"), rs.getString("REMARKS"));
            }

            return dataSet;
        });
    }

    /**
     * Lists the columns of the table of the pattern "owner#table" (key "Name").
     */
    public DataSet getTableColumns(final String catalog, final String schema, final String pattern, final String type)
            throws Exception {
        final String table = table(pattern);

        return withMetadata((con, dmd) -> {
            final DataSet dataSet = newDataSet("columns", "Name", "Data Type", "JDBC Type", "Size", "Decimal Digits",
                    "Nullable", "Default", "Remarks");

            try (ResultSet rs = dmd.getColumns(catalog, schema, table, "%")) {
                while (rs.next())
                    addRow(dataSet, rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"), rs.getInt("DATA_TYPE"),
                            rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"),
                            rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls ? "yes" : "no",
                            rs.getString("COLUMN_DEF"), rs.getString("REMARKS"));
            }

            setDisplayValues(dataSet, "JDBC Type", jdbcTypeNames(dataSet, 2));

            return dataSet;
        });
    }

    /**
     * Lists the indexes of the table of the pattern "owner#table" (key "Name"); null without a
     * table.
     */
    public DataSet getTableIndexes(final String catalog, final String schema, final String pattern, final String type)
            throws Exception {
        final String table = getPart(pattern, 1);

        if (table == null)
            return null;

        return withMetadata((con, dmd) -> {
            final DataSet dataSet = newDataSet("indexes", "Name", "Unique", "Type");
            final List<String> names = new ArrayList<String>();

            try (ResultSet rs = dmd.getIndexInfo(catalog, schema, table, false, true)) {
                while (rs.next()) {
                    final String name = rs.getString("INDEX_NAME");

                    if (name == null || names.contains(name))
                        continue;

                    names.add(name);
                    addRow(dataSet, name, rs.getBoolean("NON_UNIQUE") ? "no" : "yes", indexType(rs.getShort("TYPE")));
                }
            }

            return dataSet;
        });
    }

    private static String indexType(final short type) {
        switch (type) {
            case DatabaseMetaData.tableIndexClustered:
                return "clustered";
            case DatabaseMetaData.tableIndexHashed:
                return "hashed";
            case DatabaseMetaData.tableIndexStatistic:
                return "statistic";
            default:
                return "other";
        }
    }

    /**
     * Lists the columns of the index of the pattern "owner#table#index" (key "Name").
     */
    public DataSet getIndexColumns(final String catalog, final String schema, final String pattern, final String type)
            throws Exception {
        final String table = getPart(pattern, 1);
        final String index = getPart(pattern, 2);

        return withMetadata((con, dmd) -> {
            final DataSet dataSet = newDataSet("index columns", "Name", "Position", "Order");

            if (table == null || index == null)
                return dataSet;

            try (ResultSet rs = dmd.getIndexInfo(catalog, schema, table, false, true)) {
                while (rs.next())
                    if (index.equals(rs.getString("INDEX_NAME")) && rs.getString("COLUMN_NAME") != null)
                        addRow(dataSet, rs.getString("COLUMN_NAME"), rs.getInt("ORDINAL_POSITION"),
                                "D".equals(rs.getString("ASC_OR_DESC")) ? "desc" : "asc");
            }

            return dataSet;
        });
    }

    /**
     * Lists the primary key columns of the table of the pattern "owner#table" (key "Name").
     */
    public DataSet getPrimaryKey(final String catalog, final String schema, final String pattern, final String type)
            throws Exception {
        final String table = table(pattern);

        return withMetadata((con, dmd) -> {
            final DataSet dataSet = newDataSet("primary key", "Name", "Position", "Key Name");

            try (ResultSet rs = dmd.getPrimaryKeys(catalog, schema, table)) {
                while (rs.next())
                    addRow(dataSet, rs.getString("COLUMN_NAME"), rs.getInt("KEY_SEQ"), rs.getString("PK_NAME"));
            }

            return dataSet;
        });
    }

    /**
     * Lists the foreign keys of the table of the pattern "owner#table" (key "Name").
     */
    public DataSet getForeignKeys(final String catalog, final String schema, final String pattern, final String type)
            throws Exception {
        return getKeys("foreign keys", catalog, schema, table(pattern), true, "PKTABLE", "Referenced Table");
    }

    /**
     * Lists the foreign keys of other tables that point at the table of the pattern "owner#table"
     * (key "Name").
     */
    public DataSet getReferencedFrom(final String catalog, final String schema, final String pattern,
                                     final String type) throws Exception {
        return getKeys("referenced from", catalog, schema, table(pattern), false, "FKTABLE", "Table");
    }

    private DataSet getKeys(final String name, final String catalog, final String schema, final String table,
                            final boolean imported, final String tablePrefix, final String tableField)
            throws Exception {
        return withMetadata((con, dmd) -> {
            final DataSet dataSet = newDataSet(name, "Name", tableField);
            final List<String> names = new ArrayList<String>();

            try (ResultSet rs = imported ? dmd.getImportedKeys(catalog, schema, table) :
                    dmd.getExportedKeys(catalog, schema, table)) {
                while (rs.next()) {
                    final String key = rs.getString("FK_NAME");

                    if (key == null || names.contains(key))
                        continue;

                    names.add(key);

                    final String owner = rs.getString(tablePrefix + "_SCHEM");

                    addRow(dataSet, key, (Utils.isNothing(owner) ? "" : owner + ".") + rs.getString(tablePrefix +
                            "_NAME"));
                }
            }

            return dataSet;
        });
    }

    /**
     * Lists the columns of the foreign key of the pattern "owner#table#key" (key "Name").
     */
    public DataSet getForeignKeyColumns(final String catalog, final String schema, final String pattern,
                                        final String type) throws Exception {
        return getKeyColumns("foreign key columns", catalog, schema, pattern, true);
    }

    /**
     * Lists the columns of the foreign key of the pattern "owner#table#key" that points at the
     * table (key "Name").
     */
    public DataSet getExternalKeyColumns(final String catalog, final String schema, final String pattern,
                                         final String type) throws Exception {
        return getKeyColumns("external key columns", catalog, schema, pattern, false);
    }

    private DataSet getKeyColumns(final String name, final String catalog, final String schema, final String pattern,
                                  final boolean imported) throws Exception {
        final String table = getPart(pattern, 1);
        final String key = getPart(pattern, 2);

        return withMetadata((con, dmd) -> {
            final DataSet dataSet = newDataSet(name, "Name", "Referenced Column", "Position");

            if (table == null || key == null)
                return dataSet;

            try (ResultSet rs = imported ? dmd.getImportedKeys(catalog, schema, table) :
                    dmd.getExportedKeys(catalog, schema, table)) {
                while (rs.next())
                    if (key.equals(rs.getString("FK_NAME")))
                        addRow(dataSet, rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME") + "." +
                                rs.getString("PKCOLUMN_NAME"), rs.getInt("KEY_SEQ"));
            }

            return dataSet;
        });
    }

    /**
     * Lists the procedures of the schema (key "Name").
     */
    public DataSet getProcs(final String catalog, final String schema, final String pattern, final String type)
            throws Exception {
        return withMetadata((con, dmd) -> {
            final DataSet dataSet = newDataSet("procedures", "Name", "Specific Name", "Remarks");

            try (ResultSet rs = dmd.getProcedures(catalog, schema, "%")) {
                while (rs.next())
                    addRow(dataSet, rs.getString("PROCEDURE_NAME"), specificName(rs), rs.getString("REMARKS"));
            }

            return dataSet;
        });
    }

    /**
     * Lists the functions of the schema (key "Name").
     */
    public DataSet getFuncts(final String catalog, final String schema, final String pattern, final String type)
            throws Exception {
        return withMetadata((con, dmd) -> {
            final DataSet dataSet = newDataSet("functions", "Name", "Specific Name", "Remarks");

            try (ResultSet rs = dmd.getFunctions(catalog, schema, "%")) {
                while (rs.next())
                    addRow(dataSet, rs.getString("FUNCTION_NAME"), specificName(rs), rs.getString("REMARKS"));
            }

            return dataSet;
        });
    }

    private static String specificName(final ResultSet rs) {
        try {
            return rs.getString("SPECIFIC_NAME");
        } catch (SQLException ex) {
            return null;
        }
    }

    /**
     * Lists the parameters of the procedure of the pattern "owner#procedure" (key "Name"; fields
     * Name, Parameter Type, JDBC Type, Sql Type, Precision, Scale, Nullable; the parameter and JDBC
     * types are codes shown as names).
     */
    public DataSet getProcParameters(final String catalog, final String schema, final String pattern,
                                     final String type) throws Exception {
        return getParameters("procedure parameters", catalog, schema, table(pattern), true);
    }

    /**
     * Lists the parameters of the function of the pattern "owner#function", as
     * getProcParameters.
     */
    public DataSet getFunctParameters(final String catalog, final String schema, final String pattern,
                                      final String type) throws Exception {
        return getParameters("function parameters", catalog, schema, table(pattern), false);
    }

    /**
     * Returns the source of the view of the pattern "owner#view" as "create view ... as" and its
     * query, read from the standard INFORMATION_SCHEMA.VIEWS; null when the view is not listed
     * there.
     */
    public String getViewAsText(final String catalog, final String schema, final String pattern, final String type)
            throws Exception {
        final String view = table(pattern);
        final List<String> definitions = getDefinitions("select view_definition from information_schema.views"
                + " where table_schema = ? and table_name = ?", catalog, schema, view);

        return definitions.isEmpty() ? null : "create view " + getFullObjectName(view, catalog, schema) + " as\n"
                + definitions.get(0).trim();
    }

    /**
     * Returns the bodies of the procedures or functions of the pattern "owner#name" (one per
     * overload, separated by an empty line), read from the standard INFORMATION_SCHEMA.ROUTINES;
     * null when none is listed there.
     */
    public String getRoutineAsText(final String catalog, final String schema, final String pattern,
                                   final String type) throws Exception {
        final List<String> definitions = getDefinitions("select routine_definition from information_schema.routines"
                + " where routine_schema = ? and routine_name = ?", catalog, schema, table(pattern));

        return definitions.isEmpty() ? null : String.join("\n\n", definitions).trim();
    }

    /**
     * @return the non-empty first column of the rows of the query, whose parameters are the owner
     * (the schema, else the catalog) and the object name.
     */
    private List<String> getDefinitions(final String sql, final String catalog, final String schema,
                                        final String name) throws Exception {
        return withMetadata((con, dmd) -> {
            final List<String> ret = new ArrayList<String>();

            try (PreparedStatement st = con.prepareStatement(sql)) {
                st.setString(1, schema != null ? schema : catalog);
                st.setString(2, name);

                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next())
                        if (!Utils.isNothing(rs.getString(1)))
                            ret.add(rs.getString(1));
                }
            }

            return ret;
        });
    }

    private DataSet getParameters(final String name, final String catalog, final String schema, final String routine,
                                  final boolean procedure) throws Exception {
        return withMetadata((con, dmd) -> {
            final DataSet dataSet = newDataSet(name, "Name", "Parameter Type", "JDBC Type", "Sql Type", "Precision",
                    "Scale", "Nullable");

            try (ResultSet rs = procedure ? dmd.getProcedureColumns(catalog, schema, routine, "%") :
                    dmd.getFunctionColumns(catalog, schema, routine, "%")) {
                while (rs.next())
                    addRow(dataSet, rs.getString("COLUMN_NAME"), (int) rs.getShort("COLUMN_TYPE"),
                            rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"), rs.getInt("PRECISION"),
                            (int) rs.getShort("SCALE"), rs.getShort("NULLABLE") == DatabaseMetaData.procedureNoNulls ?
                                    "no" : "yes");
            }

            setDisplayValues(dataSet, "Parameter Type", toDisplayValues(procedure ? PROC_PARAM_TYPES :
                    FUNCT_PARAM_TYPES));
            setDisplayValues(dataSet, "JDBC Type", jdbcTypeNames(dataSet, 2));

            return dataSet;
        });
    }
}
