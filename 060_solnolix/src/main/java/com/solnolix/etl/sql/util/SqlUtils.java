package com.solnolix.etl.sql.util;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.common.FieldsRepository;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.driver.postgres.PostgresDriver;
import com.solnolix.etl.parser.GenericSqlParser;
import com.solnolix.etl.parser.SqlParser;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for SQL text, JDBC types and JDBC results.
 * <p>
 * Names: a qualified name is made of parts separated by '.', each part may be quoted with "..",
 * [..] or `..`; a full name is "node:base name" (the connection node, then the object name).
 * <p>
 * Statements run by executeScript* may hold named parameters ":name" (outside quotes and
 * comments; "::" and ":=" are not parameters): a parameter whose name is a key of the bind map
 * (case ignored) becomes "?" bound to its value; other ":name" text is left as it is.
 */
public final class SqlUtils {
    private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_$#@]*");
    // words reserved in H2, taken for every dialect but PostgreSQL: a column of that name is quoted
    private static final Set<String> RESERVED_WORDS = new HashSet<String>(Arrays.asList(("ALL AND ANY ARRAY AS "
            + "ASYMMETRIC AUTHORIZATION BETWEEN CASE CAST CHECK CONSTRAINT CROSS CURRENT_CATALOG CURRENT_DATE "
            + "CURRENT_PATH CURRENT_ROLE CURRENT_SCHEMA CURRENT_TIME CURRENT_TIMESTAMP CURRENT_USER DAY DEFAULT DISTINCT "
            + "ELSE END EXCEPT EXISTS FALSE FETCH FOR FOREIGN FROM FULL GROUP HAVING HOUR IF IN INNER INTERSECT INTERVAL "
            + "IS JOIN KEY LEFT LIKE LIMIT LOCALTIME LOCALTIMESTAMP MINUS MINUTE MONTH NATURAL NOT NULL OFFSET ON OR "
            + "ORDER PRIMARY QUALIFY RIGHT ROW ROWNUM SECOND SELECT SESSION_USER SET SOME SYMMETRIC SYSTEM_USER TABLE TO "
            + "TRUE UESCAPE UNION UNIQUE UNKNOWN USER USING VALUE VALUES WHEN WHERE WINDOW WITH YEAR _ROWID_").split(" ")));
    // words reserved in PostgreSQL (PostgresDriver and the dialects built on it)
    private static final Set<String> POSTGRES_RESERVED_WORDS = new HashSet<String>(Arrays.asList(("ALL ANALYSE "
            + "ANALYZE AND ANY ARRAY AS ASC ASYMMETRIC AUTHORIZATION BINARY BOTH CASE CAST CHECK COLLATE COLLATION "
            + "COLUMN CONCURRENTLY CONSTRAINT CREATE CROSS CURRENT_CATALOG CURRENT_DATE CURRENT_ROLE CURRENT_SCHEMA "
            + "CURRENT_TIME CURRENT_TIMESTAMP CURRENT_USER DEFAULT DEFERRABLE DESC DISTINCT DO ELSE END EXCEPT FALSE "
            + "FETCH FOR FOREIGN FREEZE FROM FULL GRANT GROUP HAVING ILIKE IN INITIALLY INNER INTERSECT INTO IS ISNULL "
            + "JOIN LATERAL LEADING LEFT LIKE LIMIT LOCALTIME LOCALTIMESTAMP NATURAL NOT NOTNULL NULL OFFSET ON ONLY OR "
            + "ORDER OUTER OVERLAPS PLACING PRIMARY REFERENCES RETURNING RIGHT SELECT SESSION_USER SIMILAR SOME "
            + "SYMMETRIC SYSTEM_USER TABLE TABLESAMPLE THEN TO TRAILING TRUE UNION UNIQUE USER USING VARIADIC VERBOSE "
            + "WHEN WHERE WINDOW WITH").split(" ")));
    private static final Pattern RANGE = Pattern.compile("\\(\\s*(\\d+)\\s*(?:,\\s*(-?\\d+)\\s*)?\\)");
    private static final Pattern INTEGER = Pattern.compile("[-+]?(0|[1-9]\\d*)");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(0|[1-9]\\d*)?\\.\\d+|[-+]?(0|[1-9]\\d*)\\.\\d*");

    private static final String[] DATE_TIME_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss"};
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd"};

    private static final Map<String, Integer> TYPES_BY_NAME = new HashMap<String, Integer>();

    static {
        put(Types.VARCHAR, "varchar", "varchar2", "nvarchar", "nvarchar2", "character varying", "string",
                "json", "jsonb", "xml", "uuid", "uniqueidentifier", "sysname", "enum", "set");
        put(Types.CHAR, "char", "character", "nchar", "bpchar");
        put(Types.CLOB, "text", "clob", "nclob", "ntext", "longtext", "mediumtext", "tinytext", "long",
                "character large object", "long varchar");
        put(Types.INTEGER, "int", "integer", "int4", "mediumint", "serial", "int32");
        put(Types.BIGINT, "bigint", "int8", "bigserial", "int64");
        put(Types.SMALLINT, "smallint", "int2", "smallserial");
        put(Types.TINYINT, "tinyint");
        put(Types.NUMERIC, "numeric", "decimal", "number", "money", "smallmoney", "bignumeric", "dec");
        put(Types.REAL, "real", "float4");
        put(Types.DOUBLE, "float", "float8", "double", "double precision", "float64", "binary_double");
        put(Types.BOOLEAN, "bool", "boolean");
        put(Types.BIT, "bit");
        put(Types.DATE, "date");
        put(Types.TIME, "time", "time without time zone");
        put(Types.TIME_WITH_TIMEZONE, "timetz", "time with time zone");
        put(Types.TIMESTAMP, "timestamp", "datetime", "datetime2", "smalldatetime", "timestamp without time zone",
                "timestamp_ntz");
        put(Types.TIMESTAMP_WITH_TIMEZONE, "timestamptz", "timestamp with time zone", "datetimeoffset",
                "timestamp_tz", "timestamp_ltz");
        put(Types.BLOB, "blob", "longblob", "mediumblob", "bytea", "image", "binary large object", "long raw");
        put(Types.VARBINARY, "varbinary", "binary", "raw", "bytes", "varbyte");
        put(Types.ARRAY, "array");
    }

    private static void put(final int type, final String... names) {
        for (String name : names)
            TYPES_BY_NAME.put(name, type);
    }

    private SqlUtils() {
    }

    // ----------------------------------------------------------------- names

    /**
     * @return the part at the index (from 0) of the text split by the delimiter, null if there is
     * no such part; e.g. ("dbo#orders#pk", 1, "#") gives "orders".
     */
    public static String getValue(final String value, final int index, final String delimiter) {
        if (value == null || index < 0)
            return null;

        final String[] parts = value.split(Pattern.quote(delimiter), -1);

        return index < parts.length ? parts[index] : null;
    }

    /**
     * @return the parts of a qualified name; '.' inside quotes does not split.
     */
    public static List<String> splitName(final String name) {
        final List<String> ret = new ArrayList<String>();

        if (name == null)
            return ret;

        final StringBuilder current = new StringBuilder();
        char close = 0;

        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);

            if (close != 0) {
                if (c == close)
                    close = 0;
            } else if (c == '"' || c == '`')
                close = c;
            else if (c == '[')
                close = ']';
            else if (c == '.') {
                ret.add(current.toString());
                current.setLength(0);
                continue;
            }

            current.append(c);
        }

        ret.add(current.toString());

        return ret;
    }

    /**
     * @return true if the name is written in quotes ("..", [..] or `..`).
     */
    public static boolean isQuoted(final String name) {
        if (name == null || name.length() < 2)
            return false;

        final char first = name.charAt(0);
        final char last = name.charAt(name.length() - 1);

        return (first == '"' && last == '"') || (first == '[' && last == ']') || (first == '`' && last == '`');
    }

    /**
     * @return the name without its quotes.
     */
    public static String unquote(final String name) {
        return isQuoted(name) ? name.substring(1, name.length() - 1) : name;
    }

    /**
     * @return the connection node of a full name "node:base name", or the name itself without
     * ':'.
     */
    public static String fullName2NodeName(final String fullName) {
        if (fullName == null)
            return null;

        final int index = fullName.indexOf(':');

        return index >= 0 ? fullName.substring(0, index) : fullName;
    }

    /**
     * @return the object name of a full name "node:base name", "" without ':'.
     */
    public static String fullName2BaseName(final String fullName) {
        if (fullName == null)
            return null;

        final int index = fullName.indexOf(':');

        return index >= 0 ? fullName.substring(index + 1) : "";
    }

    /**
     * @return the owner of the object of a full name, e.g. "cat.sch" for "node:cat.sch.table"; ""
     * if the object has no owner.
     */
    public static String fullName2OwnerName(final String fullName) {
        final List<String> parts = splitName(fullName2BaseName(fullName));

        if (parts.size() <= 1)
            return "";

        return Utils.list2Str(parts.subList(0, parts.size() - 1), ".");
    }

    /**
     * @return the last part of a qualified name, quotes kept, e.g. "orders" for "sch.orders".
     */
    public static String baseName2Name(final String baseName) {
        if (baseName == null)
            return null;

        final List<String> parts = splitName(baseName);

        return parts.get(parts.size() - 1);
    }

    private static char closing(final char open) {
        return open == '[' ? ']' : open;
    }

    private static String quote(final String name, final char open) {
        final char close = closing(open);

        return open + name.replace(String.valueOf(close), String.valueOf(close) + close) + close;
    }

    /**
     * @return the name quoted with the character (and its closing one) when it is not a plain
     * identifier, is a word reserved by the driver's database or the driver always quotes names; a quoted name is returned
     * as is.
     */
    public static String getFieldNameWithSpaces(final String name, final char quote, final Driver driver) {
        if (Utils.isNothing(name) || isQuoted(name))
            return name;

        if ((driver != null && driver.isAlwaysEncloseTableAndColumnsInQuotes()) || !PLAIN_NAME.matcher(name).matches()
                || (driver instanceof PostgresDriver ? POSTGRES_RESERVED_WORDS : RESERVED_WORDS)
                        .contains(name.toUpperCase(Locale.ROOT)))
            return quote(name, quote);

        return name;
    }

    /**
     * @return the name quoted with the character (and its closing one) unless it is quoted
     * already.
     */
    public static String getFieldNameWithSpacesForced(final String name, final char quote, final Driver driver) {
        if (Utils.isNothing(name) || isQuoted(name))
            return name;

        return quote(name, quote);
    }

    /**
     * @return getFieldNameWithSpaces of each name (trimmed).
     */
    public static String[] getFieldNamesWithSpaces(final String[] names, final char quote, final Driver driver) {
        if (names == null)
            return null;

        final String[] ret = new String[names.length];

        for (int i = 0; i < names.length; i++)
            ret[i] = getFieldNameWithSpaces(names[i] != null ? names[i].trim() : null, quote, driver);

        return ret;
    }

    /**
     * @return the (qualified) name as the driver writes it: each part that is not a plain
     * identifier, or every part when the driver always quotes names, is quoted.
     */
    public static String name2RightCase(final Driver driver, final String name) {
        if (driver == null || Utils.isNothing(name))
            return name;

        final List<String> parts = splitName(name.trim());
        final StringBuilder ret = new StringBuilder();

        for (String part : parts) {
            if (ret.length() > 0)
                ret.append('.');

            ret.append(getFieldNameWithSpaces(part.trim(), driver.getCharUsedForColumnsWithSpaces(), driver));
        }

        return ret.toString();
    }

    /**
     * @return the (qualified) table name with the suffix added to its last part, inside its
     * quotes; e.g. ("sch"."t", "_tmp") gives "sch"."t_tmp".
     */
    public static String getTableNameWithSuffix(final String tableName, final String suffix, final Driver driver) {
        if (tableName == null)
            return null;

        final List<String> parts = splitName(tableName.trim());
        final String last = parts.get(parts.size() - 1);

        parts.set(parts.size() - 1, isQuoted(last) ? last.substring(0, last.length() - 1) + Utils.makeString(suffix) +
                last.charAt(last.length() - 1) : last + Utils.makeString(suffix));

        return Utils.list2Str(parts, ".");
    }

    /**
     * @return the last part of the name, quoted only when it needs quotes.
     *
     * @param quote quote character to use, null for the driver's
     */
    public static String getNameWithoutOwnersAndWithOptionalQuotes(final String name, final String quote,
                                                                   final Driver driver) {
        if (name == null)
            return null;

        final String last = unquote(baseName2Name(name.trim()));
        final char c = !Utils.isNothing(quote) ? quote.charAt(0) : driver != null ?
                driver.getCharUsedForColumnsWithSpaces() : '"';

        return getFieldNameWithSpaces(last, c, driver);
    }

    /**
     * Makes an SQL name of any text: the strings to remove are removed, blanks become '_' when
     * asked, other characters that are not letters, digits or '_' become the replacement, and a
     * name that starts with a digit gets a leading '_'.
     *
     * @param replacement   text put for other characters ("" drops them)
     * @param replaceBlanks true to turn blanks into '_'
     * @param remove        strings removed first, may be null
     */
    public static String getValidSqlName(final String name, final String replacement, final boolean replaceBlanks,
                                         final String[] remove) {
        if (Utils.isNothing(name))
            return name;

        String ret = name;

        if (remove != null)
            for (String value : remove)
                if (!Utils.isEmpty(value))
                    ret = ret.replace(value, "");

        ret = ret.trim();

        if (replaceBlanks)
            ret = ret.replaceAll("\\s+", "_");

        ret = ret.replaceAll("[^\\p{L}\\p{N}_" + (replaceBlanks ? "" : "\\s") + "]",
                Matcher.quoteReplacement(Utils.makeString(replacement)));

        if (ret.length() > 0 && Character.isDigit(ret.charAt(0)))
            ret = "_" + ret;

        return ret.isEmpty() ? name : ret;
    }

    // ----------------------------------------------------------------- DDL

    /**
     * @return the column definitions of the visible fields, e.g. "id INTEGER not null,name
     * VARCHAR(20)".
     *
     * @param managedBy  passed to the driver as the table name of getType
     * @param repository passed to the driver's getType
     */
    public static String getFieldsSql(final DataSet dataSet, final Driver driver, final String managedBy,
                                      final FieldsRepository repository) {
        final StringBuilder ret = new StringBuilder();

        for (FieldDef fieldDef : dataSet.getFields().getList()) {
            if (!fieldDef.isVisible())
                continue;

            if (ret.length() > 0)
                ret.append(",");

            ret.append(getFieldNameWithSpaces(fieldDef.getNameToUse(), driver.getCharUsedForColumnsWithSpaces(), driver))
                    .append(" ").append(driver.getType(fieldDef, managedBy, repository))
                    .append(fieldDef.isNullable() ? "" : " not null");
        }

        return ret.toString();
    }

    /**
     * @return name and type of each visible field.
     *
     * @param quoteNames true to quote the names that need it
     */
    public static List<TypedKeyValue<String, String>> getFieldsSqlIntoList(final DataSet dataSet, final Driver driver,
                                                                          final String managedBy,
                                                                          final FieldsRepository repository,
                                                                          final boolean quoteNames) {
        final List<TypedKeyValue<String, String>> ret = new ArrayList<TypedKeyValue<String, String>>();

        for (FieldDef fieldDef : dataSet.getFields().getList()) {
            if (!fieldDef.isVisible())
                continue;

            final String name = quoteNames ? getFieldNameWithSpaces(fieldDef.getNameToUse(),
                    driver.getCharUsedForColumnsWithSpaces(), driver) : fieldDef.getNameToUse();

            ret.add(new TypedKeyValue<String, String>(name, driver.getType(fieldDef, managedBy, repository)));
        }

        return ret;
    }

    /**
     * @return one "alter table ... add column ..." statement per missing column (statements
     * separated by the driver's delimiter and a line break), "" if there is none.
     */
    public static String getAlterTableAddColumns(final String tableName, final DataSet dataSet,
                                                 final List<String> missingColumns, final Driver driver) {
        if (missingColumns == null || missingColumns.isEmpty())
            return "";

        final StringBuilder ret = new StringBuilder();

        for (String column : missingColumns) {
            FieldDef fieldDef = dataSet.getFieldDef(column);

            if (fieldDef == null)
                fieldDef = dataSet.getFieldDef(unquote(column));

            if (fieldDef == null)
                continue;

            ret.append("alter table ").append(tableName).append(" add column ")
                    .append(getFieldNameWithSpaces(fieldDef.getNameToUse(), driver.getCharUsedForColumnsWithSpaces(),
                            driver))
                    .append(" ").append(driver.getType(fieldDef, null, null)).append(driver.getDelimiter())
                    .append("\n");
        }

        return ret.toString();
    }

    // ----------------------------------------------------------------- types

    /**
     * @return precision (key) and scale (value, null if absent) declared in a native type such as
     * "NUMERIC(10,2)"; null if the type declares none.
     */
    public static TypedKeyValue<Integer, Integer> getScaleAndPrecision(final String nativeType) {
        final TypedKeyValue<Long, Long> range = getScaleAndPrecisionLong(nativeType);

        if (range == null || range.getKey() > Integer.MAX_VALUE)
            return null;

        return new TypedKeyValue<Integer, Integer>(range.getKey().intValue(),
                range.getValue() != null ? range.getValue().intValue() : null);
    }

    /**
     * Same as getScaleAndPrecision, as long values.
     */
    public static TypedKeyValue<Long, Long> getScaleAndPrecisionLong(final String nativeType) {
        if (nativeType == null)
            return null;

        final Matcher matcher = RANGE.matcher(nativeType);

        if (!matcher.find())
            return null;

        try {
            return new TypedKeyValue<Long, Long>(Long.parseLong(matcher.group(1)),
                    matcher.group(2) != null ? Long.parseLong(matcher.group(2)) : null);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Same as getTypeRange(nativeType, maxSize, maxScale, false, false, 1).
     */
    public static String getTypeRange(final String nativeType, final int maxSize, final int maxScale) {
        return getTypeRange(nativeType, maxSize, maxScale, false, false, 1);
    }

    /**
     * Same as getTypeRange(nativeType, maxSize, maxScale, withScale, scaleBelowPrecision, 1).
     */
    public static String getTypeRange(final String nativeType, final int maxSize, final int maxScale,
                                      final boolean withScale, final boolean scaleBelowPrecision) {
        return getTypeRange(nativeType, maxSize, maxScale, withScale, scaleBelowPrecision, 1);
    }

    /**
     * @return the range of the native type for a column definition, "" if the type declares none;
     * e.g. "(20)" for "varchar(10)" with multiplier 2.
     *
     * @param maxSize             largest size or precision, not above 0 for no limit
     * @param maxScale            largest scale, negative for no limit
     * @param withScale           true to keep the scale
     * @param scaleBelowPrecision true to keep the scale at most the precision
     * @param multiplier          factor applied to the size
     */
    public static String getTypeRange(final String nativeType, final int maxSize, final int maxScale,
                                      final boolean withScale, final boolean scaleBelowPrecision,
                                      final double multiplier) {
        return getTypeRangeLong(nativeType, maxSize, maxScale, withScale, scaleBelowPrecision, multiplier);
    }

    /**
     * Same as getTypeRange with long limits.
     */
    public static String getTypeRangeLong(final String nativeType, final long maxSize, final long maxScale,
                                          final boolean withScale, final boolean scaleBelowPrecision,
                                          final double multiplier) {
        final TypedKeyValue<Long, Long> range = getScaleAndPrecisionLong(nativeType);

        if (range == null || range.getKey() <= 0)
            return "";

        long size = range.getKey();

        if (multiplier > 0 && multiplier != 1)
            size = (long) Math.ceil(size * multiplier);

        if (maxSize > 0 && size > maxSize)
            size = maxSize;

        if (!withScale || range.getValue() == null)
            return "(" + size + ")";

        long scale = range.getValue();

        if (maxScale >= 0 && scale > maxScale)
            scale = maxScale;

        if (scaleBelowPrecision && scale > size)
            scale = size;

        return "(" + size + "," + Math.max(scale, 0) + ")";
    }

    /**
     * @return the JDBC type of a native type name (size ignored, any case), null if unknown; e.g.
     * Types.INTEGER for "int4".
     */
    public static Integer getTypeByName(final String nativeType) {
        if (Utils.isNothing(nativeType))
            return null;

        String name = nativeType.toLowerCase(Locale.ROOT).replaceAll("\\(.*?\\)", " ").replaceAll("\\s+", " ").trim();

        if (name.endsWith("[]"))
            return Types.ARRAY;

        if (name.startsWith("_"))
            return Types.ARRAY;

        name = name.replace(" unsigned", "").replace(" identity", "").trim();

        return TYPES_BY_NAME.get(name);
    }

    /**
     * @return the standard name of a JDBC type, e.g. "VARCHAR" for Types.VARCHAR; "OTHER" if
     * unknown.
     */
    public static String getNativeTypeByJdbcType(final int type) {
        try {
            return java.sql.JDBCType.valueOf(type).getName();
        } catch (IllegalArgumentException ex) {
            return "OTHER";
        }
    }

    /**
     * @return name of the Java class of values of a JDBC type, e.g. "java.lang.String".
     */
    public static String getTypeName(final int type) {
        switch (type) {
            case Types.CHAR:
            case Types.NCHAR:
            case Types.VARCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
                return "java.lang.String";
            case Types.TINYINT:
                return "java.lang.Byte";
            case Types.SMALLINT:
                return "java.lang.Short";
            case Types.INTEGER:
                return "java.lang.Integer";
            case Types.BIGINT:
                return "java.lang.Long";
            case Types.REAL:
                return "java.lang.Float";
            case Types.FLOAT:
            case Types.DOUBLE:
                return "java.lang.Double";
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "java.math.BigDecimal";
            case Types.BIT:
            case Types.BOOLEAN:
                return "java.lang.Boolean";
            case Types.DATE:
                return "java.sql.Date";
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return "java.sql.Time";
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "java.sql.Timestamp";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return "byte[]";
            case Types.BLOB:
                return "java.sql.Blob";
            case Types.CLOB:
            case Types.NCLOB:
                return "java.sql.Clob";
            case Types.ARRAY:
                return "java.sql.Array";
            case Types.SQLXML:
                return "java.sql.SQLXML";
            default:
                return "java.lang.Object";
        }
    }

    /**
     * @return the JDBC type for a Java value; VARCHAR for text and anything without a better type.
     */
    public static int getVarTypeByObjType(final Object value) {
        if (value instanceof Integer)
            return Types.INTEGER;
        if (value instanceof Long || value instanceof BigInteger)
            return Types.BIGINT;
        if (value instanceof Short)
            return Types.SMALLINT;
        if (value instanceof Byte)
            return Types.TINYINT;
        if (value instanceof Float)
            return Types.REAL;
        if (value instanceof Double)
            return Types.DOUBLE;
        if (value instanceof BigDecimal)
            return Types.DECIMAL;
        if (value instanceof Boolean)
            return Types.BOOLEAN;
        if (value instanceof java.sql.Date || value instanceof LocalDate)
            return Types.DATE;
        if (value instanceof Time || value instanceof LocalTime)
            return Types.TIME;
        if (value instanceof Date || value instanceof LocalDateTime)
            return Types.TIMESTAMP;
        if (value instanceof OffsetDateTime || value instanceof ZonedDateTime)
            return Types.TIMESTAMP_WITH_TIMEZONE;
        if (value instanceof byte[])
            return Types.VARBINARY;
        if (value instanceof List || (value != null && value.getClass().isArray()))
            return Types.ARRAY;

        return Types.VARCHAR;
    }

    /**
     * @return the type of a column after a new value: the new type for the first value, the
     * wider number type for two number types, TIMESTAMP for date and timestamp, else VARCHAR
     * when the types differ.
     *
     * @param hasType true if the column had a value (and so a type) before
     */
    public static int getFieldType(final int newType, final int currentType, final boolean hasType) {
        if (!hasType || newType == currentType)
            return newType;

        if (isNumber(newType) && isNumber(currentType)) {
            if (isDecimal(newType) || isDecimal(currentType))
                return isDecimal(newType) ? newType : currentType;

            return numberRank(newType) >= numberRank(currentType) ? newType : currentType;
        }

        if (isDate(newType) && isDate(currentType))
            return Types.TIMESTAMP;

        if (isChar(currentType) || isClob(currentType))
            return currentType;

        return Types.VARCHAR;
    }

    private static int numberRank(final int type) {
        switch (type) {
            case Types.TINYINT:
                return 1;
            case Types.SMALLINT:
                return 2;
            case Types.INTEGER:
                return 3;
            default:
                return 4;
        }
    }

    public static boolean isChar(final int type) {
        return type == Types.CHAR || type == Types.NCHAR || type == Types.VARCHAR || type == Types.NVARCHAR;
    }

    /**
     * @return true for DATE, TIME and TIMESTAMP (with or without time zone).
     */
    public static boolean isDate(final int type) {
        return type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP ||
                type == Types.TIME_WITH_TIMEZONE || type == Types.TIMESTAMP_WITH_TIMEZONE;
    }

    /**
     * @return true for the integer and decimal types.
     */
    public static boolean isNumber(final int type) {
        switch (type) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return true;
            default:
                return isDecimal(type);
        }
    }

    /**
     * @return true for NUMERIC, DECIMAL, REAL, FLOAT and DOUBLE.
     */
    public static boolean isDecimal(final int type) {
        return type == Types.NUMERIC || type == Types.DECIMAL || type == Types.REAL || type == Types.FLOAT ||
                type == Types.DOUBLE;
    }

    public static boolean isBoolean(final int type) {
        return type == Types.BOOLEAN || type == Types.BIT;
    }

    public static boolean isArray(final int type) {
        return type == Types.ARRAY;
    }

    public static boolean isClob(final int type) {
        return type == Types.CLOB || type == Types.NCLOB || type == Types.LONGVARCHAR || type == Types.LONGNVARCHAR ||
                type == Types.SQLXML;
    }

    public static boolean isBlob(final int type) {
        return type == Types.BLOB || type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY;
    }

    /**
     * @return true for text and binary types without a size limit worth keeping in memory.
     */
    public static boolean isLargeObject(final int type) {
        return isClob(type) || type == Types.BLOB || type == Types.LONGVARBINARY;
    }

    /**
     * @return true if values of the type are formatted for display (dates and decimals).
     */
    public static boolean requiresTranslation(final int type) {
        return isDate(type) || type == Types.NUMERIC || type == Types.DECIMAL;
    }

    /**
     * Formats a value for display: dates with the "date", "time" or "datetime" pattern of the
     * properties, decimals without fraction as integers when "decimalasint" is true; anything
     * else unchanged.
     */
    public static Object value2DisplayValue(final int type, final Object value, final Map<String, String> props) {
        if (value == null || props == null)
            return value;

        if (value instanceof Date && isDate(type)) {
            final String format = type == Types.DATE ? props.get("date") :
                    type == Types.TIME || type == Types.TIME_WITH_TIMEZONE ? props.get("time") : props.get("datetime");

            if (Utils.isNothing(format))
                return value;

            try {
                return new SimpleDateFormat(format).format((Date) value);
            } catch (IllegalArgumentException ex) {
                return value;
            }
        }

        if (value instanceof BigDecimal && (type == Types.NUMERIC || type == Types.DECIMAL) &&
                Utils.str2Bool(props.get("decimalasint"), false)) {
            final BigDecimal decimal = ((BigDecimal) value).stripTrailingZeros();

            if (decimal.scale() <= 0)
                return decimal.toBigInteger();
        }

        return value;
    }

    /**
     * Finds the type of a value read from text: integers (INTEGER, BIGINT or DECIMAL by length),
     * decimals (DECIMAL), true/false (BOOLEAN), dates and timestamps (ISO formats, or the formats
     * named "dateformat" and "datetimeformat" in the parameters), else VARCHAR. Numbers with
     * leading zeros stay text.
     *
     * @param params     connector parameters "name=value;..." , may be null
     * @param allStrings true to keep every value as VARCHAR text
     */
    public static TypeAndValue getTypeAndValue(final String value, final String params, final boolean allStrings) {
        if (value == null || allStrings)
            return new TypeAndValue(Types.VARCHAR, value, false);

        final String text = value.trim();

        if (text.isEmpty())
            return new TypeAndValue(Types.VARCHAR, value, false);

        if (INTEGER.matcher(text).matches()) {
            final String digits = text.replace("+", "").replace("-", "");

            if (digits.length() <= 9)
                return new TypeAndValue(Types.INTEGER, Integer.valueOf(text), false);

            if (digits.length() <= 18)
                return new TypeAndValue(Types.BIGINT, Long.valueOf(text), false);

            return new TypeAndValue(Types.DECIMAL, new BigDecimal(text), false);
        }

        if (DECIMAL.matcher(text).matches())
            return new TypeAndValue(Types.DECIMAL, new BigDecimal(text), true);

        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text))
            return new TypeAndValue(Types.BOOLEAN, Boolean.valueOf(text), false);

        if (Character.isDigit(text.charAt(0)) && text.length() >= 8) {
            final Properties props = Utils.getProperties(params);

            Date date = parseDate(text, props.getProperty("datetimeformat"), DATE_TIME_FORMATS);

            if (date != null)
                return new TypeAndValue(Types.TIMESTAMP, new Timestamp(date.getTime()), false);

            date = parseDate(text, props.getProperty("dateformat"), DATE_FORMATS);

            if (date != null)
                return new TypeAndValue(Types.DATE, new java.sql.Date(date.getTime()), false);
        }

        return new TypeAndValue(Types.VARCHAR, value, false);
    }

    private static Date parseDate(final String text, final String format, final String[] defaults) {
        final String[] formats = Utils.isNothing(format) ? defaults : new String[]{format};

        for (String pattern : formats) {
            try {
                final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                final ParsePosition pos = new ParsePosition(0);

                sdf.setLenient(false);

                final Date date = sdf.parse(text, pos);

                if (date != null && pos.getIndex() == text.length())
                    return date;
            } catch (IllegalArgumentException ex) {
                // not a usable pattern
            }
        }

        return null;
    }

    // ----------------------------------------------------------------- statements

    /**
     * @return true if the statement reads rows (select, with, values, show, describe, explain),
     * leading comments and parentheses skipped.
     */
    public static boolean isSelectStatement(final String sql) {
        if (sql == null)
            return false;

        String text = sql.trim();

        while (true) {
            if (text.startsWith("--")) {
                final int end = text.indexOf('\n');
                text = end < 0 ? "" : text.substring(end + 1).trim();
            } else if (text.startsWith("/*")) {
                final int end = text.indexOf("*/");
                text = end < 0 ? "" : text.substring(end + 2).trim();
            } else if (text.startsWith("("))
                text = text.substring(1).trim();
            else
                break;
        }

        final String word = text.split("[\\s(*]", 2)[0].toLowerCase(Locale.ROOT);

        return Utils.belongsTo(new String[]{"select", "with", "values", "show", "describe", "desc", "explain"}, word);
    }

    /**
     * Closes the result set and the statement; errors are logged for the owner.
     */
    public static void cleanUpSQLData(final Statement statement, final ResultSet resultSet, final Object owner) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (Exception ex) {
                Logger.log(2, owner != null ? owner : SqlUtils.class, "Error closing result set", ex);
            }
        }

        if (statement != null) {
            try {
                statement.close();
            } catch (Exception ex) {
                Logger.log(2, owner != null ? owner : SqlUtils.class, "Error closing statement", ex);
            }
        }
    }

    /**
     * Same as populateDataSet(dataSet, driver, rs, mapping, onlyMapped, append, -1).
     */
    public static int populateDataSet(final DataSet dataSet, final Driver driver, final ResultSet rs,
                                      final Map<String, String> mapping, final boolean onlyMapped,
                                      final boolean append) throws SQLException {
        return populateDataSet(dataSet, driver, rs, mapping, onlyMapped, append, -1);
    }

    /**
     * Reads the rows of a result set into a data set. Fields are made from the columns when the
     * data set has none (or when append is false); the mapping renames columns (column label to
     * field name, label matched ignoring case).
     *
     * @param driver     set on the data set when it has none, may be null
     * @param mapping    column label to field name, may be null
     * @param onlyMapped true to skip the columns the mapping does not name
     * @param append     true to add the rows to those of the data set (fields kept)
     * @param maxRows    most rows read, not above 0 for all
     * @return number of rows read
     */
    public static int populateDataSet(final DataSet dataSet, final Driver driver, final ResultSet rs,
                                      final Map<String, String> mapping, final boolean onlyMapped,
                                      final boolean append, final int maxRows) throws SQLException {
        final ResultSetMetaData rsmd = rs.getMetaData();
        final int count = rsmd.getColumnCount();

        final Map<String, String> names = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        if (mapping != null)
            names.putAll(mapping);

        if (!append) {
            if (dataSet.getData() != null)
                dataSet.getData().clear();

            dataSet.getFields().clear();
        }

        if (dataSet.getDriver() == null && driver != null)
            dataSet.setDriver(driver);

        // index of the data set field of each column, -1 to skip it
        final int[] index = new int[count + 1];
        final boolean addFields = dataSet.getFieldCount() == 0;

        for (int col = 1; col <= count; col++) {
            final String label = getColumnLabel(rsmd, col);
            String name = names.get(label);

            if (name == null && onlyMapped) {
                index[col] = -1;
                continue;
            }

            if (name == null)
                name = label;

            if (addFields) {
                final FieldDef fieldDef = getFieldDef(rsmd, col);

                // the same label twice (e.g. a join): the later columns get a number
                for (int i = 1; dataSet.getFields().containsKey(name); i++)
                    name = (names.containsKey(label) ? names.get(label) : label) + i;

                fieldDef.setName(name);

                if (!name.equals(label))
                    fieldDef.setRealName(label);

                dataSet.addField(fieldDef);
            }

            index[col] = dataSet.getFields().indexOf(name);
        }

        int rows = 0;

        while ((maxRows <= 0 || rows < maxRows) && rs.next()) {
            final DataSetRecord record = new DataSetRecord();

            record.normalize(dataSet.getFieldCount());

            for (int col = 1; col <= count; col++)
                if (index[col] >= 0)
                    record.set(index[col], getValue(rs, col, rsmd.getColumnType(col)));

            dataSet.addRecord(record);
            rows++;
        }

        return rows;
    }

    private static String getColumnLabel(final ResultSetMetaData rsmd, final int col) throws SQLException {
        final String label = rsmd.getColumnLabel(col);

        return !Utils.isNothing(label) ? label : rsmd.getColumnName(col);
    }

    /**
     * @return a field made from a column of the result: name, JDBC type, native type with its
     * size (e.g. "VARCHAR(20)", "NUMERIC(10,2)"), size, precision, scale, nullable and auto
     * increment.
     */
    public static FieldDef getFieldDef(final ResultSetMetaData rsmd, final int col) throws SQLException {
        final int type = rsmd.getColumnType(col);
        final String typeName = rsmd.getColumnTypeName(col);
        int precision = 0;
        int scale = 0;

        try {
            precision = rsmd.getPrecision(col);
            scale = rsmd.getScale(col);
        } catch (Exception ex) {
            // some drivers cannot tell the size of every type
        }

        final FieldDef fieldDef = new FieldDef(type, getNativeType(typeName, type, precision, scale));

        fieldDef.setName(getColumnLabel(rsmd, col));
        fieldDef.setPrecision(precision);
        fieldDef.setScale(scale);
        fieldDef.setHasDecimal(isDecimal(type) && scale > 0);
        fieldDef.setNullable(rsmd.isNullable(col) != ResultSetMetaData.columnNoNulls);

        try {
            fieldDef.setFieldSize(rsmd.getColumnDisplaySize(col));
            fieldDef.setAutoIncrement(rsmd.isAutoIncrement(col));
        } catch (Exception ex) {
            // optional information
        }

        return fieldDef;
    }

    /**
     * @return the type name with its size for character and decimal types, e.g. "VARCHAR(20)";
     * a name that has a size already is kept.
     */
    public static String getNativeType(final String typeName, final int type, final int precision, final int scale) {
        final String name = !Utils.isNothing(typeName) ? typeName : getNativeTypeByJdbcType(type);

        if (name.indexOf('(') >= 0 || precision <= 0)
            return name;

        if (isChar(type) || type == Types.BINARY || type == Types.VARBINARY)
            return precision < Integer.MAX_VALUE ? name + "(" + precision + ")" : name;

        if (type == Types.NUMERIC || type == Types.DECIMAL)
            return name + "(" + precision + (scale > 0 ? "," + scale : "") + ")";

        return name;
    }

    /**
     * @return the value of a column as kept in a data set: text for character large objects,
     * bytes for binary ones, java.sql dates and times, BigDecimal for decimals.
     */
    public static Object getValue(final ResultSet rs, final int col, final int type) throws SQLException {
        final Object ret;

        switch (type) {
            case Types.CLOB:
            case Types.NCLOB:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.SQLXML:
                ret = rs.getString(col);
                break;
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                ret = rs.getBytes(col);
                break;
            case Types.DATE:
                ret = rs.getDate(col);
                break;
            case Types.TIME:
                ret = rs.getTime(col);
                break;
            case Types.TIMESTAMP:
                ret = rs.getTimestamp(col);
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                ret = rs.getBigDecimal(col);
                break;
            default:
                ret = rs.getObject(col);
        }

        return toPlainValue(ret);
    }

    private static Object toPlainValue(final Object value) throws SQLException {
        if (value instanceof Clob)
            return ((Clob) value).getSubString(1, (int) ((Clob) value).length());
        if (value instanceof Blob)
            return ((Blob) value).getBytes(1, (int) ((Blob) value).length());
        if (value instanceof Array) {
            final Object array = ((Array) value).getArray();

            return array instanceof Object[] ? Arrays.toString((Object[]) array) : String.valueOf(array);
        }
        if (value instanceof OffsetDateTime)
            return Timestamp.from(((OffsetDateTime) value).toInstant());
        if (value instanceof ZonedDateTime)
            return Timestamp.from(((ZonedDateTime) value).toInstant());
        if (value instanceof OffsetTime)
            return new Time(((OffsetTime) value).atDate(LocalDate.ofEpochDay(0)).toInstant().toEpochMilli());
        if (value instanceof LocalDateTime)
            return Timestamp.valueOf((LocalDateTime) value);
        if (value instanceof LocalDate)
            return java.sql.Date.valueOf((LocalDate) value);
        if (value instanceof LocalTime)
            return Time.valueOf((LocalTime) value);

        return value;
    }

    /**
     * Runs every statement of a script. A failing statement is logged with the context and its
     * exception thrown, unless errors are ignored.
     *
     * @param parser          splits the script, null for GenericSqlParser
     * @param outValues       receives the columns of the first row of the last result read
     *                        (label to value), may be null
     * @param bindVariables   values of the named parameters, may be null
     * @param using           how the variables were put into the SQL, may be null
     * @param commit          true to commit at the end (when auto commit is off)
     * @param ignoreErrors    true to log a failing statement and go on
     * @param logStatements   true to log each statement before it runs
     * @param context         context written in the log (e.g. scenario and task), may be null
     * @return number of rows changed
     */
    public static int executeScriptAndSaveException(final Connection con, final String sql, final Driver driver,
                                                    final SqlParser parser, final Map<String, Object> outValues,
                                                    final Map<String, Object> bindVariables, final String using,
                                                    final boolean commit, final boolean ignoreErrors,
                                                    final boolean logStatements, final Object context)
            throws Exception {
        int updated = 0;

        for (String statement : split(sql, parser)) {
            Statement st = null;
            ResultSet rs = null;

            try {
                if (logStatements)
                    Logger.log(1, EtlLogger.class, "Executing " + statement + contextText(context));

                st = prepare(con, statement, bindVariables, using);

                boolean isResult = st instanceof PreparedStatement ? ((PreparedStatement) st).execute() :
                        st.execute(statement);

                while (true) {
                    if (isResult) {
                        rs = st.getResultSet();

                        if (outValues != null && rs.next())
                            for (int col = 1; col <= rs.getMetaData().getColumnCount(); col++)
                                outValues.put(getColumnLabel(rs.getMetaData(), col),
                                        getValue(rs, col, rs.getMetaData().getColumnType(col)));

                        rs.close();
                        rs = null;
                    } else if (st.getUpdateCount() >= 0)
                        updated += st.getUpdateCount();
                    else
                        break;

                    isResult = st.getMoreResults();
                }
            } catch (Exception ex) {
                Logger.log(3, EtlLogger.class, "Error executing " + statement + contextText(context), ex);

                if (!ignoreErrors)
                    throw ex;
            } finally {
                cleanUpSQLData(st, rs, SqlUtils.class);
            }
        }

        if (commit && !con.getAutoCommit())
            con.commit();

        return updated;
    }

    /**
     * Runs the statements of a script; the last one is left open and returned with its first
     * result set (null if it has none). The caller closes both with cleanUpSQLData.
     *
     * @param parser        splits the script, null for GenericSqlParser
     * @param bindVariables values of the named parameters, may be null
     * @param using         how the variables were put into the SQL, may be null
     * @param commit        true to commit after the statements (when auto commit is off)
     * @param context       context written in the log, may be null
     * @return result set and statement of the last statement, null for an empty script
     */
    public static TypedKeyValue<ResultSet, Statement> executeScriptAndReturnResultSetAndSaveException(
            final Connection con, final String sql, final Driver driver, final SqlParser parser,
            final Map<String, Object> bindVariables, final String using, final boolean commit, final Object context)
            throws Exception {
        final String[] statements = split(sql, parser);

        if (statements.length == 0)
            return null;

        if (statements.length > 1)
            executeScriptAndSaveException(con, Utils.list2Str(Arrays.asList(statements).subList(0,
                    statements.length - 1), driver != null ? driver.getDelimiter() + "\n" : ";\n"), driver,
                    parser, null, bindVariables, using, false, false, false, context);

        final String last = statements[statements.length - 1];
        Statement st = null;

        try {
            st = prepare(con, last, bindVariables, using);

            boolean isResult = st instanceof PreparedStatement ? ((PreparedStatement) st).execute() : st.execute(last);

            while (!isResult && st.getUpdateCount() >= 0)
                isResult = st.getMoreResults();

            if (commit && !con.getAutoCommit())
                con.commit();

            return new TypedKeyValue<ResultSet, Statement>(isResult ? st.getResultSet() : null, st);
        } catch (Exception ex) {
            Logger.log(3, EtlLogger.class, "Error executing " + last + contextText(context), ex);

            cleanUpSQLData(st, null, SqlUtils.class);

            throw ex;
        }
    }

    private static String contextText(final Object context) {
        return context != null ? " (" + context + ")" : "";
    }

    private static String[] split(final String sql, final SqlParser parser) {
        return (parser != null ? parser : new GenericSqlParser()).split(sql);
    }

    /**
     * @return a statement for the SQL: a PreparedStatement with its parameters bound when the
     * SQL has parameters of the bind map, else a plain Statement to run the SQL with.
     *
     * @param using how the variables were put into the SQL (see EtlUtils.mergeSqlWithVars); the
     *              bind map holds the values either way
     */
    public static Statement prepare(final Connection con, final String sql, final Map<String, Object> bindVariables,
                                    final String using) throws SQLException {
        if (bindVariables == null || bindVariables.isEmpty())
            return con.createStatement();

        final Map<String, Object> binds = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        binds.putAll(bindVariables);

        final List<Object> values = new ArrayList<Object>();
        final String theSql = replaceNamedParameters(sql, binds, values, null);

        if (values.isEmpty())
            return con.createStatement();

        final PreparedStatement st = con.prepareStatement(theSql);

        try {
            for (int i = 0; i < values.size(); i++)
                setParameter(st, i + 1, values.get(i));
        } catch (SQLException ex) {
            st.close();
            throw ex;
        }

        return st;
    }

    /**
     * Binds a value, null as a VARCHAR null; java.util.Date as a Timestamp; a String on PostgreSQL
     * untyped, so that it takes the type of what it is compared with, as H2 converts it.
     */
    public static void setParameter(final PreparedStatement st, final int index, final Object value)
            throws SQLException {
        if (value == null)
            st.setNull(index, Types.VARCHAR);
        else if (value instanceof String && "PostgreSQL".equals(st.getConnection().getMetaData().getDatabaseProductName()))
            st.setObject(index, value, Types.OTHER);
        else if (value instanceof Date && !(value instanceof java.sql.Date || value instanceof Time ||
                value instanceof Timestamp))
            st.setTimestamp(index, new Timestamp(((Date) value).getTime()));
        else
            st.setObject(index, value);
    }

    /**
     * @return the end of the quoted text or comment starting at the position, the position itself
     * if none starts there.
     */
    private static int skipQuotedOrComment(final String sql, final int i) {
        final int len = sql.length();
        final char c = sql.charAt(i);
        int end = i;

        if (c == '\'' || c == '"') {
            end = sql.indexOf(c, i + 1);
            end = end < 0 ? len : end + 1;
        } else if (c == '-' && i + 1 < len && sql.charAt(i + 1) == '-') {
            end = sql.indexOf('\n', i);
            end = end < 0 ? len : end;
        } else if (c == '/' && i + 1 < len && sql.charAt(i + 1) == '*') {
            end = sql.indexOf("*/", i + 2);
            end = end < 0 ? len : end + 2;
        }

        return end;
    }

    /**
     * @return the names of the SQL's :name parameters (outside quotes and comments), each once, in
     * the order they come.
     */
    public static Set<String> getNamedParameters(final String sql) {
        final Set<String> names = new LinkedHashSet<String>();

        replaceNamedParameters(sql, Collections.<String, Object>emptyMap(), new ArrayList<Object>(), names);

        return names;
    }

    /**
     * Replaces the parameters found in the bind map with '?' and adds their values in order; the
     * names of all parameters go to names when it is not null.
     */
    private static String replaceNamedParameters(final String sql, final Map<String, Object> binds,
                                                 final List<Object> values, final Set<String> names) {
        final StringBuilder ret = new StringBuilder();
        final int len = sql.length();
        int i = 0;

        while (i < len) {
            final char c = sql.charAt(i);

            final int skip = skipQuotedOrComment(sql, i);

            if (skip > i) {
                ret.append(sql, i, skip);
                i = skip;
            } else if (c == ':' && i + 1 < len && (Character.isLetter(sql.charAt(i + 1)) || sql.charAt(i + 1) == '_')
                    && (i == 0 || sql.charAt(i - 1) != ':')) {
                int end = i + 1;

                while (end < len && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_' ||
                        sql.charAt(end) == '.'))
                    end++;

                final String name = sql.substring(i + 1, end);

                if (names != null)
                    names.add(name);

                if (binds.containsKey(name)) {
                    values.add(binds.get(name));
                    ret.append('?');
                } else
                    ret.append(sql, i, end);

                i = end;
            } else {
                ret.append(c);
                i++;
            }
        }

        return ret.toString();
    }
}
