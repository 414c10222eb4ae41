/*
 * Writes ANSI SQL for the ETL engine: it maps the JDBC types of fields to column types, builds
 * create, drop, insert and merge statements and turns Java values into SQL literals. Dialect
 * subclasses change the output by overriding small hooks such as getBlobType, getClobType,
 * getDelimiter, getCharUsedForColumnsWithSpaces and the top clauses. The larger builders call
 * these hooks, so getType, getInsertStatement and getMergeStatement pick up a subclass's choices
 * without being rewritten. The per-instance state is the type limits, the string literal limit,
 * the quoting flag and the string size multiplier. It is set through setters after construction
 * and read when types are generated, so it must be set before getType or getCreateTableSql run.
 */
package com.solnolix.etl.driver;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.common.FieldsRepository;
import com.solnolix.etl.parser.SqlParser;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.sql.Connection;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * A driver for ANSI SQL: standard type names, double quotes around names that need them, ';'
 * between statements and "fetch first n rows only" to read the first rows. Dialects extend it and
 * override what differs.
 */
public class SimpleDriver implements Driver {
    /**
     * The -1 defaults are passed unchanged to SqlUtils.getTypeRange by getType. The precision
     * default of 38 also sizes the NUMERIC fallback for a decimal of unknown size: 38 digits with
     * 38 / 2 = 19 after the point.
     */
    private int _maxCharSize = -1;
    private int _maxVarcharSize = -1;
    private int _maxPrecision = 38;
    private int _maxScale = -1;
    private int _maxStringLiteralSize = -1;
    private boolean _alwaysEncloseTableAndColumnsInQuotes = false;
    /**
     * Kept above 0 by setStringFieldSizeMultiplier, which turns null, zero and negatives into 1;
     * getType passes it to SqlUtils.getTypeRange for CHAR and VARCHAR sizes only.
     */
    private double _stringFieldSizeMultiplier = 1;

    // ------------------------------------------------------------ extension module

    /**
     * {@inheritDoc}
     */
    @Override
    public String getConfigFileName() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName() {
        // Delegates to getName, so a subclass that renames the dialect also renames the extension
        // module.
        return getName();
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
    public String getLicensePropertyName() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalUnitClassPath() {
        return null;
    }

    /**
     * @return "driver".
     */
    @Override
    public String getType() {
        return "driver";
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
    public String getVersion() {
        return SystemConfig.VERSION;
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
    public int compareTo(final ExtensionModule other) {
        return ExtUtils.compareTo(this, other);
    }

    // ------------------------------------------------------------ dialect

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "SQL";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getJdbcDriverClassName() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUrlPattern() {
        return null;
    }

    /**
     * @return the JDBC metadata class.
     */
    @Override
    public String getMetadataClassName() {
        return "com.solnolix.etl.metadata.JdbcMetadata";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPropsWizardResource(final String resourceName) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getProperties() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getTableTypes() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTopSelectClause(final int top) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTopWhereClause(final int top) {
        return null;
    }

    /**
     * @return " fetch first &lt;top&gt; rows only".
     */
    @Override
    public String getTopTrailClause(final int top) {
        // The leading space lets callers append the clause straight after the query text;
        // InformixDriver and GenericFileDriver return null here instead.
        return " fetch first " + top + " rows only";
    }

    /**
     * Maps the JDBC type of the field to an ANSI type; sizes come from the native type, e.g. a
     * VARCHAR field of native type "varchar2(30)" gives "VARCHAR(30)".
     */
    @Override
    public String getType(final FieldDef fieldDef, final String tableName, final FieldsRepository repository) {
        // The native type is read once because the size-bearing branches, the OTHER lookup and the
        // default branch all use it.
        final String nativeType = fieldDef.getNativeDataType();

        switch (fieldDef.getSqlDataType()) {
            case Types.NUMERIC:
            case Types.DECIMAL:
                // With the default limits, a DECIMAL field whose native type gives no range and
                // that has decimals becomes NUMERIC(38,19); one without decimals becomes a bare
                // NUMERIC.
                final String range = SqlUtils.getTypeRange(nativeType, getMaxPrecision(), getMaxScale(), true, true);

                // a bare NUMERIC has scale 0 (H2), so a decimal of unknown size gets half the
                // digits after the point: NUMERIC(38,19) holds any long and 19 decimals
                return "NUMERIC" + (range.isEmpty() && fieldDef.getHasDecimal()
                        ? "(" + getMaxPrecision() + "," + getMaxPrecision() / 2 + ")" : range);
            case Types.INTEGER:
                return "INTEGER";
            case Types.SMALLINT:
            // TINYINT widens to SMALLINT, the smallest integer type among the ANSI names written
            // here.
            case Types.TINYINT:
                return "SMALLINT";
            case Types.BIGINT:
                return "BIGINT";
            case Types.REAL:
                return "REAL";
            case Types.FLOAT:
            case Types.DOUBLE:
                return "DOUBLE PRECISION";
            case Types.CHAR:
            case Types.NCHAR:
                return "CHAR" + SqlUtils.getTypeRange(nativeType, getMaxCharSize(), -1, false, false,
                        getStringFieldSizeMultiplier());
            case Types.VARCHAR:
            case Types.NVARCHAR:
            case Types.ROWID:
                return "VARCHAR" + SqlUtils.getTypeRange(nativeType, getMaxVarcharSize(), -1, false, false,
                        getStringFieldSizeMultiplier());
            case Types.BIT:
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.DATE:
                return "DATE";
            case Types.TIME:
                return "TIME";
            case Types.TIME_WITH_TIMEZONE:
                return "TIME WITH TIME ZONE";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "TIMESTAMP WITH TIME ZONE";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                // Binary and long text types go through the getBlobType and getClobType hooks, so
                // a dialect changes only the type name, for example BYTEA and TEXT in
                // PostgresDriver.
                return getBlobType();
            case Types.OTHER:
                // OTHER is resolved by looking up the native type name. On a hit, the field's JDBC
                // type is changed in place, so the caller's FieldDef keeps the new type, and
                // getType runs again on it.
                final Integer type = SqlUtils.getTypeByName(nativeType);

                // The check against Types.OTHER ends the recursion; a name that maps back to OTHER
                // would otherwise call getType on the same field forever.
                if (type != null && type != Types.OTHER) {
                    fieldDef.setSqlDataType(type);

                    return getType(fieldDef, tableName, repository);
                }

                // A native name that cannot be resolved is stored as long text.
                return getClobType();
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
            case Types.SQLXML:
            case Types.STRUCT:
            case Types.ARRAY:
            case Types.JAVA_OBJECT:
            case Types.DATALINK:
            case Types.DISTINCT:
            case Types.REF:
            case Types.NULL:
                return getClobType();
            default:
                // Any JDBC type not listed keeps its native type text as written, or becomes
                // VARCHAR when there is none.
                return !Utils.isNothing(nativeType) ? nativeType : "VARCHAR";
        }
    }

    /**
     * @return type of binary columns.
     */
    protected String getBlobType() {
        return "BLOB";
    }

    /**
     * @return type of long text columns.
     */
    protected String getClobType() {
        return "CLOB";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFieldTypeForExtTable(final FieldDef fieldDef) {
        // Passes null for the table and the repository; the base getType only forwards them in its
        // OTHER recursion, so an override that reads them must accept null.
        return getType(fieldDef, null, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCreateTableSql(final String tableName, final DataSet dataSet, final boolean isTemp,
                                    final String managedBy, final FieldsRepository repository) {
        // Column definitions are built by SqlUtils.getFieldsSql with this driver passed in. isTemp
        // only adds the word temporary, giving e.g. create temporary table T (...).
        return "create " + (isTemp ? "temporary " : "") + "table " + tableName + " (" +
                SqlUtils.getFieldsSql(dataSet, this, managedBy, repository) + ")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDropSql(final String kind, final String name) {
        // There is no existence check here, unlike PostgresDriver, which adds if exists.
        return "drop " + kind + " " + name;
    }

    /**
     * Example: fields (id,name), values (1,'a'), table T give "insert into T (id,name) values
     * (1,'a');" followed by a line break.
     */
    @Override
    public String getInsertStatement(final TypedKeyValue<List<String>, List<Object>> fieldsAndValues,
                                     final String tableName) {
        // Values are appended as given, with no quoting, so they must already be SQL literals; a
        // null element is appended by StringBuilder as the text null.
        final StringBuilder values = new StringBuilder();

        for (Object value : fieldsAndValues.getValue()) {
            if (values.length() > 0)
                values.append(",");

            values.append(value);
        }

        // Only the table name goes through name2RightCase; field names are written exactly as
        // listed.
        return "insert into " + SqlUtils.name2RightCase(this, tableName) + " (" +
                Utils.list2Str(fieldsAndValues.getKey(), ",") + ") values (" + values + ")" + getDelimiter() + "\n";
    }

    /**
     * Builds a standard MERGE keyed on the comma separated key fields; without a key (or without a
     * key among the fields) an insert is returned.
     */
    @Override
    public String getMergeStatement(final TypedKeyValue<List<String>, List<Object>> fieldsAndValues,
                                    final String table, final String key) {
        // With no key text or no fields there is nothing to match on, so a plain insert is
        // written.
        if (Utils.isNothing(key) || fieldsAndValues.getKey().isEmpty())
            return getInsertStatement(fieldsAndValues, table);

        final String tableName = SqlUtils.name2RightCase(this, table);
        // The key text is split on ','. The parts are handed, with the quote character and this
        // driver, to SqlUtils.getFieldNamesWithSpaces, and Utils.belongsTo then compares each
        // field name against the result.
        final String[] keys = SqlUtils.getFieldNamesWithSpaces(key.split(","), getCharUsedForColumnsWithSpaces(),
                this);

        final StringBuilder source = new StringBuilder();
        final StringBuilder on = new StringBuilder();
        final StringBuilder update = new StringBuilder();
        final StringBuilder values = new StringBuilder();

        // A single pass fills four parts: values for the insert branch (every field), source and
        // on for key fields, and update for the rest. The value list is read by the same index, so
        // it must be at least as long as the field list.
        for (int i = 0; i < fieldsAndValues.getKey().size(); i++) {
            final String field = fieldsAndValues.getKey().get(i);
            final Object value = fieldsAndValues.getValue().get(i);

            values.append(i > 0 ? "," : "").append(value);

            if (Utils.belongsTo(keys, field)) {
                source.append(source.length() > 0 ? "," : "").append(value).append(" as ").append(field);
                on.append(on.length() > 0 ? " and " : "").append(tableName).append(".").append(field)
                        .append("=source.").append(field);
            } else
                update.append(update.length() > 0 ? "," : "").append(field).append("=").append(value);
        }

        // When none of the fields is a key, the MERGE would have no join condition, so an insert
        // is returned instead.
        if (on.length() == 0)
            return getInsertStatement(fieldsAndValues, table);

        // Example, with names that name2RightCase and the key lookup leave unchanged: fields
        // (id,name), values (1,'a'), key id and table T give merge into T using (select 1 as id)
        // source on (T.id=source.id), then when matched then update set name='a', then when not
        // matched then insert (id,name) values (1,'a');. The update line is left out when every
        // field is a key.
        return "merge into " + tableName + " using (select " + source + ") source on (" + on + ")\n" +
                (update.length() > 0 ? "when matched then update set " + update + "\n" : "") +
                "when not matched then insert (" + Utils.list2Str(fieldsAndValues.getKey(), ",") +
                ") values (" + values + ")" + getDelimiter() + "\n";
    }

    /**
     * Null and nested data sets give NULL, numbers and booleans their text, dates a quoted
     * timestamp and text a quoted string with doubled single quotes.
     */
    @Override
    public String convertValueForStorage(final Object value, final int type, final boolean surroundTextWithQuotes) {
        // A nested data set has no literal form, so it is written as NULL like a null value.
        if (value == null || value instanceof DataSet)
            return "NULL";

        // surroundTextWithQuotes affects only dates and text; numbers, booleans and byte arrays
        // ignore it.
        final String quote = surroundTextWithQuotes ? "'" : "";

        if (value instanceof Number)
            return value.toString();

        // For a numeric or BIT column, true gives 1 and false gives 0; any other column type gets
        // true or false.
        if (value instanceof Boolean)
            return SqlUtils.isNumber(type) || type == Types.BIT ? ((Boolean) value ? "1" : "0") : value.toString();

        if (value instanceof Date) {
            // The column type picks the pattern: DATE writes the day, TIME the clock, and every
            // other type both with milliseconds. A new SimpleDateFormat is made per call and uses
            // the JVM default time zone.
            final String format = type == Types.DATE ? "yyyy-MM-dd" : type == Types.TIME ? "HH:mm:ss" :
                    "yyyy-MM-dd HH:mm:ss.SSS";

            return quote + new SimpleDateFormat(format).format((Date) value) + quote;
        }

        if (value instanceof byte[]) {
            // Each byte becomes two uppercase hex digits, so the bytes 0x0A, 0xFF give X'0AFF';
            // the hex literal is always quoted.
            final StringBuilder hex = new StringBuilder();

            for (byte b : (byte[]) value)
                hex.append(String.format("%02X", b));

            return "X'" + hex + "'";
        }

        final String text = value.toString();

        // Text is written bare only when the column is numeric and the text parses as a number;
        // otherwise it falls through to the checks below.
        if (SqlUtils.isNumber(type) && Utils.isNumber(text))
            return text;

        // In a BIT or BOOLEAN column, blank text becomes NULL. Other text is read by
        // Utils.str2Bool with false as the fallback, then written as 1 or 0 for BIT and as true or
        // false for BOOLEAN.
        if (type == Types.BIT || type == Types.BOOLEAN) {
            if (Utils.isNothing(text))
                return "NULL";

            final boolean bool = Utils.str2Bool(text, false);

            return type == Types.BIT ? (bool ? "1" : "0") : Boolean.toString(bool);
        }

        // Single quotes are doubled only when the value is quoted, so it's gives 'it''s'; without
        // quotes the text passes through unchanged.
        return quote + (surroundTextWithQuotes ? text.replace("'", "''") : text) + quote;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getExplainPlan(final ObjectStorage context, final Connection connection, final Alias alias,
                                 final String sql) throws Exception {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlForExternalTool(final Alias alias, final String sql, final SqlParser sqlParser) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCmdForExternalTool(final ObjectStorage context, final Alias alias, final String sqlFileName) {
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
    @Override
    public String[] supportedJoinTypes() {
        return new String[]{"inner join", "left outer join", "right outer join", "full outer join"};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] supportedSetOperations() {
        return new String[]{"union", "union all", "intersect", "except"};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsIndexes() {
        return true;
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
    public boolean supportsCallableStatement() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsParentDriver() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsParallelExtract() {
        return true;
    }

    /**
     * @return the size set with setMaxStringLiteralSize, -1 (no limit) by default.
     */
    @Override
    public int getMaxStringLiteralSize() {
        return _maxStringLiteralSize;
    }

    public void setMaxStringLiteralSize(final int value) {
        _maxStringLiteralSize = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char getCharUsedForColumnsWithSpaces() {
        // getMergeStatement passes this character when preparing key names; dialects that quote
        // with '[' or '`' override it.
        return '"';
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDelimiter() {
        return ";";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultNull() {
        return "null";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTableName(final String name) {
        // Uses the same SqlUtils.name2RightCase call that insert and merge statements apply to
        // their table names.
        return SqlUtils.name2RightCase(this, name);
    }

    /**
     * Example: "dbo"."My Table" gives My_Table.
     */
    @Override
    public String tableName2Name(final String tableName) {
        if (tableName == null)
            return null;

        // The owner parts are dropped and the quotes removed before the replace; otherwise every
        // quote character would become '_'.
        final String name = SqlUtils.unquote(SqlUtils.baseName2Name(tableName));

        // \w matches letters, digits and '_' only, so any other character, such as a space or '-',
        // becomes '_', e.g. a-b gives a_b.
        return name.replaceAll("[^\\w]", "_");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getObjectCheckSql(final String tableName) {
        return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSafeSql(final String sql) {
        return sql;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVarName(final String name) {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFunctionsClassName() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAlwaysEncloseTableAndColumnsInQuotes() {
        return _alwaysEncloseTableAndColumnsInQuotes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAlwaysEncloseTableAndColumnsInQuotes(final boolean value) {
        _alwaysEncloseTableAndColumnsInQuotes = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getStringFieldSizeMultiplier() {
        return _stringFieldSizeMultiplier;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStringFieldSizeMultiplier(final Number value) {
        // Null, zero and negative values reset the multiplier to 1, so string sizes are never
        // scaled by zero or a negative factor; e.g. 0 gives 1 and 1.5 stays 1.5.
        _stringFieldSizeMultiplier = value == null || value.doubleValue() <= 0 ? 1 : value.doubleValue();
    }

    // ------------------------------------------------------------ type limits

    /**
     * @return maximum CHAR size, -1 for no limit.
     */
    public int getMaxCharSize() {
        // Read by getType as the upper bound passed to SqlUtils.getTypeRange for CHAR and NCHAR
        // columns.
        return _maxCharSize;
    }

    public void setMaxCharSize(final int value) {
        _maxCharSize = value;
    }

    /**
     * @return maximum VARCHAR size, -1 for no limit.
     */
    public int getMaxVarcharSize() {
        // Read by getType as the upper bound for VARCHAR, NVARCHAR and ROWID columns.
        return _maxVarcharSize;
    }

    public void setMaxVarcharSize(final int value) {
        _maxVarcharSize = value;
    }

    /**
     * @return maximum numeric precision.
     */
    public int getMaxPrecision() {
        // Read by getType for NUMERIC and DECIMAL. The fallback uses integer division, so a
        // precision of 37 gives NUMERIC(37,18).
        return _maxPrecision;
    }

    /**
     * Not checked; any int is kept and goes straight into the generated type text.
     */
    public void setMaxPrecision(final int value) {
        _maxPrecision = value;
    }

    /**
     * @return maximum numeric scale, -1 for up to the precision.
     */
    public int getMaxScale() {
        // Read by getType together with the precision when it builds NUMERIC ranges.
        return _maxScale;
    }

    public void setMaxScale(final int value) {
        _maxScale = value;
    }
}
