/*
 * Supplies the BigQuery dialect to the ETL framework's simple driver: connection settings (JDBC
 * driver class, a URL pattern with angle-bracket placeholders, a metadata class), capability
 * flags, and SQL text generation. The constructor pushes the limits held in the public static
 * fields into the parent, and getType reads the same fields again when it maps java.sql.Types
 * codes to BigQuery column types. getCreateTableSql hands this driver to SqlUtils.getFieldsSql to
 * build the column list. getMergeStatement and convertValueForStorage build statement text and
 * literals, and defer to the parent or to plain insert generation where no BigQuery-specific form
 * applies.
 */
package com.solnolix.etl.driver.bigquery;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.common.FieldsRepository;
import com.solnolix.etl.driver.SimpleDriver;
import com.solnolix.etl.parser.SqlParser;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Google BigQuery data warehouse database driver.
 */
public class BigQueryDriver extends SimpleDriver {
    private static final String JDBC_DRIVER_CLASS = "com.simba.googlebigquery.jdbc42.Driver";
    private static final String METADATA_CLASS = "com.solnolix.etl.metadata.JdbcMetadata";
    /**
     * Connection URL template; each <Name> placeholder has to be replaced with a real value before
     * the URL can be used.
     */
    private static final String JDBC_URL =
            "jdbc:bigquery://https://www.googleapis.com/bigquery/v2:443;" +
                    "ProjectId=<ProjectId>;OAuthType=2;OAuthClientId=<OAuthClientId>;OAuthClientSecret=<OAuthClientSecret>;" +
                    "OAuthAccessToken=<OAuthAccessToken>;OAuthRefreshToken=<OAuthRefreshToken>;";
    /**
     * Table types reported by getTableTypes; the static block fills it once, when the class loads.
     */
    private static final List<String> TYPES = new ArrayList<>();

    static {
        TYPES.add("EXTERNAL");
    }

    /**
     * Limits shared by every instance: the constructor copies them into the parent once, while
     * getType reads them on each call, so a later change only affects type mapping.
     */
    public static long MAX_STRING_LITERAL_SIZE_LONG = Long.MAX_VALUE;
    public static int MAX_STRING_LITERAL_SIZE = Integer.MAX_VALUE;
    public static int MAX_NUMBER_PREC_SIZE = 29;
    public static int MAX_NUMBER_SCALE_SIZE = 28;

    /**
     * Copies the static limits into the parent's settings, so inherited code that checks varchar,
     * char, precision or scale limits sees BigQuery's values.
     */
    public BigQueryDriver() {
        setMaxVarcharSize(MAX_STRING_LITERAL_SIZE);
        setMaxCharSize(MAX_STRING_LITERAL_SIZE);
        setMaxScale(MAX_NUMBER_SCALE_SIZE);
        setMaxPrecision(MAX_NUMBER_PREC_SIZE);
    }

    @Override
    public String getJdbcDriverClassName() {
        return JDBC_DRIVER_CLASS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUrlPattern() {
        return JDBC_URL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMetadataClassName() {
        return METADATA_CLASS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVendor() {
        return "Solnolix";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getXmlConfigFileName() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIconPath() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVersion() {
        return "5.0";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] supportedJoinTypes() {
        // Full outer and cross joins are absent from this list, so callers that consult it will
        // not offer them for this driver.
        return new String[]{"inner join", "left outer join",
                "right outer join"};
    }

    @Override
    public String[] supportedSetOperations() {
        return new String[]{"union", "union all", "minus", "intersect", "except"};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTopWhereClause(int top) {
        // Returning null for the where and select forms leaves getTopTrailClause as the only way
        // this driver limits rows.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTopSelectClause(int top) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTopTrailClause(int top) {
        // A top of 10 gives " limit 10"; the leading space lets it be appended straight after the
        // query text.
        return " limit " + top;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getExplainPlan(ObjectStorage context,
                                 Connection connection, Alias alias, String sql) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPropsWizardResource(String connectionDriver) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "BigQuery";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsScripts() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxStringLiteralSize() {
        // A negative value from the parent means no limit was set there, so Integer.MAX_VALUE is
        // reported instead; zero and positive values pass through unchanged.
        int res = super.getMaxStringLiteralSize();

        if (res >= 0)
            return res;

        return MAX_STRING_LITERAL_SIZE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType(FieldDef fieldDef, String tableName, FieldsRepository fieldsRepository) {
        // Cases not listed below fall through the switch, and the field's native type name is
        // returned unchanged.
        switch (fieldDef.getSqlDataType()) {
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
                return "STRING";
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.ROWID:
            case Types.CHAR:
            case Types.VARCHAR:
                // The parsed key is the declared length; when it is above the long limit, the bare
                // STRING type is used without a length.
                TypedKeyValue<Long, Long> precScaleLong =
                        SqlUtils.getScaleAndPrecisionLong(fieldDef.getNativeDataType());

                if (precScaleLong != null && precScaleLong.getKey() > MAX_STRING_LITERAL_SIZE_LONG)
                    return "STRING";

                // Otherwise SqlUtils.getTypeRangeLong builds the length suffix from the native
                // type, capped at the long limit and scaled by getStringFieldSizeMultiplier.
                return "STRING" + SqlUtils.getTypeRangeLong(fieldDef.getNativeDataType(),
                        MAX_STRING_LITERAL_SIZE_LONG, -1L, false, false, getStringFieldSizeMultiplier());
            case Types.BIT:
                return "BOOL";
            case Types.TINYINT:
                return "SMALLINT";
            case Types.BIGINT:
                return "BIGINT";
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.BLOB:
                return "BYTES";
            case Types.NULL:
            case Types.DATALINK:
            case Types.DISTINCT:
            case Types.REF:
                return "STRING";
            case Types.NUMERIC:
            case Types.DECIMAL:
                // Without a decimal flag, precision and scale are parsed and each part is clamped
                // separately: a native NUMERIC(40,30) becomes NUMERIC(29,28), NUMERIC(10) with no
                // scale becomes NUMERIC(10,0), and a type with nothing to parse becomes
                // NUMERIC(29).
                if (!fieldDef.getHasDecimal()) {
                    TypedKeyValue<Integer, Integer> precScale =
                            SqlUtils.getScaleAndPrecision(fieldDef.getNativeDataType());

                    if (precScale != null) {
                        int precision = precScale.getKey() != null ? (precScale.getKey() <= MAX_NUMBER_PREC_SIZE ? precScale.getKey() : MAX_NUMBER_PREC_SIZE) : MAX_NUMBER_PREC_SIZE;
                        int scale = precScale.getValue() != null ? (precScale.getValue() <= MAX_NUMBER_SCALE_SIZE ? precScale.getValue() : MAX_NUMBER_SCALE_SIZE) : 0;

                        return "NUMERIC(" + precision + "," + scale + ")";
                    }

                    return "NUMERIC(" + MAX_NUMBER_PREC_SIZE + ")";
                }
                // With the decimal flag set, SqlUtils.getTypeRange builds the range suffix, using
                // 29 and 28 as the precision and scale caps.
                return "NUMERIC" + SqlUtils.getTypeRange(fieldDef.getNativeDataType(), MAX_NUMBER_PREC_SIZE, MAX_NUMBER_SCALE_SIZE,
                        true, true);
            case Types.INTEGER:
                return "INTEGER";
            case Types.SMALLINT:
                return "SMALLINT";
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return "FLOAT64";
            case Types.BOOLEAN:
                return "BOOL";
            case Types.DATE:
                return "DATE";
            case Types.TIME:
                return "TIME";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.OTHER:
                // For OTHER, the native name is looked up as a known SQL type; on a match the
                // field's SQL type is overwritten on the caller's FieldDef and mapping runs again.
                // The new code is never OTHER, so this recursion goes at most one level deep.
                Integer typeByName = SqlUtils.getTypeByName(fieldDef.getNativeDataType());
                if (typeByName != null && typeByName != Types.OTHER) {
                    fieldDef.setSqlDataType(typeByName);
                    return getType(fieldDef, tableName, fieldsRepository);
                }
                return "STRING";
            case Types.JAVA_OBJECT:
            case Types.STRUCT:
            case Types.ARRAY:
            case Types.CLOB:
            case Types.SQLXML:
            case Types.NCLOB:
                return "BYTES";
        }

        return fieldDef.getNativeDataType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFieldTypeForExtTable(FieldDef fieldDef) {
        // Mapping used for external-table columns. It differs from getType in that float types
        // become NUMERIC, string types get no length, and unlisted codes become STRING instead of
        // the native name.
        switch (fieldDef.getSqlDataType()) {
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.ROWID:
            case Types.CHAR:
            case Types.VARCHAR:
                return "STRING";
            case Types.BIT:
                return "BOOL";
            case Types.TINYINT:
                return "SMALLINT";
            case Types.BIGINT:
                return "BIGINT";
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.BLOB:
                return "BYTES";
            case Types.NULL:
            case Types.DATALINK:
            case Types.DISTINCT:
            case Types.REF:
                return "STRING";
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "NUMERIC";
            case Types.INTEGER:
                return "INTEGER";
            case Types.SMALLINT:
                return "SMALLINT";
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return "NUMERIC";
            case Types.BOOLEAN:
                return "BOOL";
            case Types.DATE:
                return "DATE";
            case Types.TIME:
                return "TIME";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.OTHER:
                return "STRING";
            case Types.JAVA_OBJECT:
            case Types.STRUCT:
            case Types.ARRAY:
            case Types.CLOB:
            case Types.SQLXML:
            case Types.NCLOB:
                return "BYTES";
        }

        return "STRING";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getTableTypes() {
        // Every call returns the same list instance, not a copy.
        return TYPES;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertValueForStorage(Object value, int nativeType,
                                         boolean isStaging) {
        // Null values and nested DataSet values are both written as the SQL NULL literal.
        if (value == null || value instanceof DataSet)
            return "NULL";

        switch (nativeType) {
            case Types.BIT: {
                // Non-blank text is parsed with a default of false and written as an unquoted true
                // or false; blank text becomes NULL.
                if (!Utils.isNothing(value.toString()))
                    return Utils.str2Bool(value.toString(), false) ? "true" : "false";
                else
                    return "NULL";
            }
            case Types.BOOLEAN: {
                // BOOLEAN follows the same rule but goes through str2Boolean, and the Boolean
                // result's toString supplies the literal.
                if (!Utils.isNothing(value.toString()))
                    return Utils.str2Boolean(value.toString(), false).toString();
                else
                    return "NULL";
            }
            default:
                return super.convertValueForStorage(value, nativeType, isStaging);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlForExternalTool(Alias alias, String sql,
                                        SqlParser sqlParser) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsIndexes() {
        return false;
    }

    @Override
    public String getLicensePropertyName() {
        return "etlframework";
    }

    @Override
    public String getExternalToolName() {
        return null;
    }

    @Override
    public String getCmdForExternalTool(ObjectStorage context, Alias alias, String sqlFilePath) {
        return null;
    }

    @Override
    public String getCreateTableSql(final String table, final DataSet metadata,
                                    final boolean isTemporary,
                                    final String managedBy,
                                    final FieldsRepository fieldsRepository) {
        // For table t this gives "create table t (...);", or "create temp table t (...);" when
        // temporary.
        String ddl = "create " + (isTemporary ? "temp " : "") + "table " + table + " (" +
                SqlUtils.getFieldsSql(metadata, this, managedBy, fieldsRepository) +
                ")" + ";";

        // temporary tables can only be created inside a script block
        if (isTemporary)
            ddl = "begin " + ddl + "end;";

        return ddl;
    }

    @Override
    public String getMergeStatement(
            final TypedKeyValue<List<String>, List<Object>> fieldsAndValues,
            final String table,
            final String key) {
        // With no key or no fields there is nothing to match on, so a plain insert is generated
        // instead.
        if (Utils.isNothing(key) || fieldsAndValues.getKey().size() == 0)
            return getInsertStatement(fieldsAndValues, table);

        final String tableName = SqlUtils.name2RightCase(this, table);

        // The statement takes the form: merge into T using (select v as k, ...) as source on
        // T.k=source.k and ... when not matched then insert (...) values(...) when matched then
        // update set T.f=v, ...
        final StringBuilder sql = new StringBuilder("merge into ")
                .append(tableName).append("\n").append("using (select \n");

        final StringBuilder fields = new StringBuilder("");
        final StringBuilder where = new StringBuilder("");
        final StringBuilder insert = new StringBuilder("when not matched then\n")
                .append("insert (")
                .append(Utils.list2Str(fieldsAndValues.getKey(), ",")).append(") values(\n");
        final StringBuilder update = new StringBuilder("when matched then\n")
                .append("update set\n");


        // Key names go through the same space-handling conversion as the field names, so the
        // belongsTo check below compares like with like.
        final String[] keyFields = SqlUtils.getFieldNamesWithSpaces(key.split(","),
                getCharUsedForColumnsWithSpaces(), this);

        final int count = fieldsAndValues.getKey().size();

        int wherec = 0;
        int updatec = 0;

        // A single pass fills all four builders. Every field goes into the insert values and the
        // update list, key fields included, while only key fields go into the source select and
        // the on condition. The values list is read by the same index, so it must hold at least as
        // many entries as the field list.
        for (int i = 0; i < count; i++) {
            final String field = fieldsAndValues.getKey().get(i);

            insert.append(fieldsAndValues.getValue().get(i));

            // A comma separates the values, with none after the last one.
            if (i < count - 1 && count > 1)
                insert.append(",");

            insert.append("\n");

            if (Utils.belongsTo(keyFields, field)) {
                // The separators come before every key field except the first, so the condition
                // and select list need no trimming.
                if (wherec > 0) {
                    where.append(" and ");
                    fields.append(",");
                }

                where.append(tableName).append(".").append(field)
                        .append("=").append("source.").append(field);

                fields.append(fieldsAndValues.getValue().get(i)).append(" as ").append(field);

                wherec++;
            }

            if (updatec > 0)
                update.append(",");

            update.append(tableName).append(".")
                    .append(SqlUtils.name2RightCase(this, field))
                    .append("=").append(fieldsAndValues.getValue().get(i))
                    .append("\n");

            updatec++;
        }

        // no key field among the fields: a merge is not possible
        if (wherec == 0) {
            // None of the given key names matched a field, so an insert is returned instead of a
            // merge.
            return getInsertStatement(fieldsAndValues, tableName);
        }

        fields.append(") as source ").append("\n");
        insert.append(")\n");

        // truncEnd removes the newline left after the last update assignment, so the delimiter
        // follows it on the same line.
        sql.append(fields).append("on ").append(where.toString()).append("\n")
                .append(insert).append(Utils.truncEnd(update.toString(), "\n"))
                .append(getDelimiter()).append("\n");

        return sql.toString();
    }
}
