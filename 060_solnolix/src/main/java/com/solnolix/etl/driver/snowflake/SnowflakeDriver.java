/*
 * Adapts the generic SimpleDriver to Snowflake. It supplies the JDBC driver class, URL template,
 * metadata class and resource paths, maps java.sql.Types codes to Snowflake column types, renders
 * BIT and BOOLEAN values as literals, and builds CREATE TABLE and MERGE text. The constructor
 * stores size limits in the base class, and getType and getMaxStringLiteralSize read them back
 * later. getMergeStatement falls back to getInsertStatement whenever no key column can be matched.
 */
package com.solnolix.etl.driver.snowflake;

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
import java.util.List;

/**
 * Snowflake driver.
 */
@SuppressWarnings("unused")
public class SnowflakeDriver extends SimpleDriver {

    private static final String JDBC_DRIVER_CLASS =
            "com.snowflake.client.jdbc.SnowflakeDriver";
    /**
     * Template whose angle-bracket placeholders are returned unchanged by getUrlPattern; nothing
     * in this class fills them in.
     */
    private static final String JDBC_URL = "jdbc:snowflake://<host>/?tracing=<tracing>&ssl=<ssl>&"
            + "account=<account>&warehouse=<warehouse>&db=<database>&"
            + "schema=<schema>";
    private static final String METADATA_CLASS =
            "com.solnolix.etl.metadata.JdbcMetadata";

    /**
     * Maximum length for a string literal.
     */
    public static int MAX_STRING_LITERAL_SIZE = 16777216;

    /**
     * Maximum precision.
     */
    public static int MAX_NUMBER_PREC_SIZE = 38;

    /**
     * Maximum scale.
     */
    public static int MAX_NUMBER_SCALE_SIZE = 37;

    /**
     * Creates a new instance of Snowflake driver.
     */
    public SnowflakeDriver() {
        super();
        // These limits are copied into the base class once, so later changes to the public static
        // fields do not reach getMaxVarcharSize or getMaxCharSize. getType, however, reads
        // MAX_NUMBER_PREC_SIZE and MAX_NUMBER_SCALE_SIZE directly.
        setMaxVarcharSize(MAX_STRING_LITERAL_SIZE);
        setMaxCharSize(MAX_STRING_LITERAL_SIZE);
        setMaxScale(MAX_NUMBER_SCALE_SIZE);
        setMaxPrecision(MAX_NUMBER_PREC_SIZE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCmdForExternalTool(final ObjectStorage context,
            final Alias alias, final String sqlFileName) {
        //there is no external tool for this driver
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getExplainPlan(final ObjectStorage context,
            final Connection connection, final Alias alias, final String sql) {
        // No explain plan is produced for this driver; callers receive null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExternalToolName() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getIconPath() {
        return "com/solnolix/etl/driver/snowflake/images/snowflake_logo.png";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getJdbcDriverClassName() {
        return JDBC_DRIVER_CLASS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLicensePropertyName() {
        return "etlframework";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxStringLiteralSize() {
        // A negative base value means no limit was set there; for example, -1 falls through to
        // 16777216.
        int maxSize = super.getMaxStringLiteralSize();

        if (maxSize >= 0)
            return maxSize;

        return MAX_STRING_LITERAL_SIZE;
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
    public String getName() {
        return "Snowflake";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPropsWizardResource(final String resourceName) {
        // The same properties file is returned whatever resourceName is asked for.
        return "com/solnolix/etl/driver/snowflake/props.xml";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlForExternalTool(final Alias alias, final String sql,
            final SqlParser sqlParser) {
        //there is no external tool for this driver
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTopSelectClause(int top) {
        // Row limiting uses only the trailing clause, so the select and where variants return
        // null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTopTrailClause(int top) {
        // The leading space lets the clause be appended straight after a query; for example, top
        // 10 gives " limit 10".
        return " limit " + top;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTopWhereClause(int top) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType(final FieldDef fieldDef, final String tableName,
            final FieldsRepository repository) {
        switch (fieldDef.getSqlDataType()) {
            case Types.NUMERIC:
            case Types.DECIMAL:
                // Without the decimal flag, precision and scale are parsed from the native type
                // text and clamped separately. A key of 50 with value 40 gives NUMBER(38,37); a
                // key of 10 with a null value gives NUMBER(10,0); an unparseable type gives
                // NUMBER(38).
                if (!fieldDef.getHasDecimal()) {
                    TypedKeyValue<Integer, Integer> sp =
                            SqlUtils.getScaleAndPrecision(fieldDef.getNativeDataType());

                    if (sp != null) {
                        int prec = sp.getKey() != null ?
                                sp.getKey() <= MAX_NUMBER_PREC_SIZE ?
                                        sp.getKey() : MAX_NUMBER_PREC_SIZE :
                                MAX_NUMBER_PREC_SIZE;
                        int scale = sp.getValue() != null ?
                                sp.getValue() <= MAX_NUMBER_SCALE_SIZE ?
                                        sp.getValue() :
                                        MAX_NUMBER_SCALE_SIZE :
                                0;

                        return "NUMBER(" + prec + "," + scale + ")";
                    } else
                        return "NUMBER(" + MAX_NUMBER_PREC_SIZE + ")";
                } else {
                    // With the decimal flag, range formatting is handed to getTypeRange with the
                    // same precision and scale caps.
                    return "NUMBER" + SqlUtils.getTypeRange(
                            fieldDef.getNativeDataType(), MAX_NUMBER_PREC_SIZE,
                            MAX_NUMBER_SCALE_SIZE, true, true);
                }
            case Types.INTEGER:
                return "INTEGER";
            case Types.SMALLINT:
                return "SMALLINT";
            case Types.REAL:
            case Types.FLOAT:
                return "FLOAT";
            case Types.DOUBLE:
                return "FLOAT";
            case Types.TINYINT:
                return "SMALLINT";
            case Types.BIGINT:
                return "BIGINT";
            case Types.CHAR:
                // The CHAR length is bounded by getMaxCharSize, which the constructor set to
                // 16777216.
                return "CHAR" + SqlUtils.getTypeRange(
                        fieldDef.getNativeDataType(), getMaxCharSize(), -1);
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.ROWID:
                TypedKeyValue<Integer, Integer> sp =
                        SqlUtils.getScaleAndPrecision(
                                fieldDef.getNativeDataType());

                // A declared length above the varchar limit becomes STRING instead of a clamped
                // VARCHAR. Otherwise the range is bounded by getMaxVarcharSize and scaled by
                // getStringFieldSizeMultiplier.
                if (sp != null && sp.getKey() > getMaxVarcharSize())
                    return "STRING";

                return "VARCHAR" + SqlUtils.getTypeRange(
                        fieldDef.getNativeDataType(), getMaxVarcharSize(), -1,
                        false, false, getStringFieldSizeMultiplier());
            case Types.LONGVARCHAR:
                return "STRING";
            case Types.BIT:
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.DATE:
                return "DATE";
            case Types.TIME:
                return "TIME";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.CLOB:
            case Types.NCLOB:
                return "STRING";
            case Types.LONGNVARCHAR:
                return "STRING";
            case Types.SQLXML:
            case Types.STRUCT:
            case Types.DATALINK:
            case Types.JAVA_OBJECT:
                return "STRING";
            case Types.DISTINCT:
                return "STRING";
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.BLOB:
                return "BINARY ";
            case Types.REF:
                return "STRING";
            case Types.ARRAY:
                return "STRING";
            case Types.OTHER:
                // OTHER is resolved from the native type name. On a match the field's SQL type is
                // overwritten on fieldDef itself, and the method recurses once. Excluding
                // Types.OTHER from the match stops the recursion from looping.
                Integer type = SqlUtils.getTypeByName(
                        fieldDef.getNativeDataType());

                if (type != null && type != Types.OTHER) {
                    fieldDef.setSqlDataType(type);
                    return getType(fieldDef, tableName, repository);
                } else
                    return "STRING";
            case Types.NULL:
                return "STRING";
            default:
                // Unlisted codes pass the source's native type name through unchanged.
                return fieldDef.getNativeDataType();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertValueForStorage(final Object val, final int type,
            final boolean surroundTextWithQuotes) {
        // Null and nested DataSet values are both written as the NULL literal.
        if (val == null || val instanceof DataSet)
            return "NULL";

        switch (type) {
            case Types.BIT:
                // BIT is stored as "1" or "0", with false passed as the fallback to str2Bool; a
                // blank string yields NULL.
                if (!Utils.isNothing(val.toString()))
                    return Utils.str2Bool(val.toString(), false) ? "1" : "0";

                return "NULL";
            case Types.BOOLEAN:
                // BOOLEAN is written as the Boolean's text form rather than as a digit; a blank
                // string yields NULL.
                if (!Utils.isNothing(val.toString()))
                    return Utils.str2Boolean(val.toString(), false).toString();

                return "NULL";
            default:
                // All other types use the base class formatting unchanged.
                return super.convertValueForStorage(val, type,
                        surroundTextWithQuotes);
        }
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
    public String getVendor() {
        return "Solnolix";
    }

    /**
     * {@inheritDoc}
     */
    public String getVersion() {
        return "5.0";
    }

    /**
     * {@inheritDoc}
     */
    public String getXmlConfigFileName() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] supportedJoinTypes() {
        return new String[]{
                "inner join", "left outer join", "right outer join"};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] supportedSetOperations() {
        return new String[]{
                "union", "union all", "minus", "intersect", "except"};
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
    public String getCreateTableSql(final String tableName,
            final DataSet dataSet, final boolean isTemp, final String key,
            final FieldsRepository repository) {
        // For example, isTemp true and table t give "create temporary table t (<fields>);", with
        // the column list built by SqlUtils.getFieldsSql through this driver.
        return "create " + (isTemp ? "temporary " : "") + "table " + tableName +
                " (" + SqlUtils.getFieldsSql(dataSet, this, key, repository) +
                ");";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMergeStatement(
            final TypedKeyValue<List<String>, List<Object>> fieldsAndValues,
                                                final String tableName,
            final String key) {
        // With no key, or no fields, there is nothing to match on, so a plain insert is produced.
        if (Utils.isNothing(key) || fieldsAndValues.getKey().size() == 0)
            return getInsertStatement(fieldsAndValues, tableName);

        // The table name is case-adjusted once and reused as the merge target and as the qualifier
        // in the ON and SET parts.
        final String tn = SqlUtils.name2RightCase(this, tableName);

        StringBuilder mergeBuf = new StringBuilder("merge into ").append(
                tn).append("\n");

        mergeBuf.append("using (select \n");
        StringBuilder sourceBuf = new StringBuilder("");
        StringBuilder whereBuf = new StringBuilder("");
        StringBuilder insertBuf = new StringBuilder(
                "when not matched then\n").append(
                        "insert (").append(Utils.list2Str(fieldsAndValues.getKey(),
                        ",")).append(") values(\n");
        StringBuilder updateBuf = new StringBuilder("when matched then\n").append(
                        "update set\n");
        // The key list is split on commas and the names are adjusted for columns with spaces.
        // Field names from the list are then compared against these adjusted names as given.
        String[] keys =
                SqlUtils.getFieldNamesWithSpaces(key.split(","),
                        getCharUsedForColumnsWithSpaces(), this);
        // The loop is driven by the field list, so the value list must have at least as many
        // entries at matching positions.
        int counter = fieldsAndValues.getKey().size();
        int whereCounter = 0;
        int setCounter = 0;

        for (int i = 0; i < counter; i++) {
            String field = fieldsAndValues.getKey().get(i);

            insertBuf.append(fieldsAndValues.getValue().get(i));

            // A comma goes after every value but the last, so the insert values stay well formed.
            if (i < counter - 1 && counter > 1)
                insertBuf.append(",");
            insertBuf.append("\n");

            boolean isKey = Utils.belongsTo(keys, field);

            // Key fields feed the ON condition and the source select, joined by " and " and ","
            // after the first. For fields [id,name], values [1,'a'] and key "id", this gives
            // "select 1 as id) as source on tn.id=source.id".
            if (isKey) {
                if (whereCounter > 0) {
                    whereBuf.append(" and ");
                    sourceBuf.append(",");
                }

                whereBuf.append(tn).append(".").append(field).append(
                        "=").append("source.").append(field);

                // key value aliased by the field name so it can be referenced as source.<field>
                sourceBuf.append(fieldsAndValues.getValue().get(i)).append(" as ").append(
                        field);
                whereCounter++;
            }

            // Every field, key columns included, is added to the update SET list, with its name
            // case-adjusted there but not in the ON condition.
            if (setCounter > 0)
                updateBuf.append(",");

            updateBuf.append(tn).append(".").append(SqlUtils.name2RightCase(this, field)).append(
                    "=").append(fieldsAndValues.getValue().get(i)).append("\n");

            setCounter++;
        }

        // If no field matched a key, the merge has no ON condition, so an insert into the
        // case-adjusted name is returned instead.
        if (whereCounter == 0)
            return getInsertStatement(fieldsAndValues, tn);

        // Closes the using subquery opened with "using (select" and names it source, which the ON
        // condition refers to.
        sourceBuf.append(") as source ").append("\n");

        insertBuf.append(")\n");

        mergeBuf.append(sourceBuf).append(
                "on ").append(whereBuf.toString()).append("\n");
        mergeBuf.append(insertBuf);
        // The parts are joined in order: target and source, ON, the not-matched insert, then the
        // matched update. Utils.truncEnd is applied to the update block with "\n" before
        // getDelimiter() ends the statement.
        mergeBuf.append(Utils.truncEnd(updateBuf.toString(),
                "\n")).append(getDelimiter()).append("\n");

        return mergeBuf.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsIndexes() {
        return true;
    }
}
