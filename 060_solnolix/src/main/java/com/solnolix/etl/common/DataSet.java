package com.solnolix.etl.common;

import com.solnolix.etl.driver.Driver;
import com.solnolix.util.DataSetRowSorter;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.Script;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.io.Reader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.JDBCType;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;

/**
 * A table of data in memory: a name (and the owner, e.g. the file or schema it comes from), the
 * fields ({@link DataSetFields}), the rows ({@link DataSetData} of {@link DataSetRecord}) and the
 * {@link Driver} of the SQL dialect the data goes with. A value of a row may itself be a data set
 * (nested data).
 * <p>
 * Values are converted to text with {@link #encode(FieldDef, Object, Driver, String, boolean,
 * boolean)} and back with {@link #decode(FieldDef, String, Driver, String)}; the params string
 * given to both holds the formats as "date=...;time=...;datetime=..." (java.text.SimpleDateFormat
 * patterns; ISO forms when absent).
 */
public class DataSet implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Told of each row added with listeners fired.
     */
    public interface RecordListener {
        /**
         * Called after the row was added to the data set.
         */
        void onAddRecord(DataSet dataSet, DataSetRecord record) throws Exception;
    }

    /**
     * Names of the formats in the params string of encode/decode.
     */
    public static final String DATE_FORMAT_PARAM = "date";
    public static final String TIME_FORMAT_PARAM = "time";
    public static final String DATE_TIME_FORMAT_PARAM = "datetime";

    private static final String DEF_DATE_FORMAT = "yyyy-MM-dd";
    private static final String DEF_TIME_FORMAT = "HH:mm:ss";
    private static final String DEF_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DEF_DATE_TIME_MS_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String FILTER_SCRIPT = "filter";
    private static final String JS = "JavaScript";

    private String _name;
    private String _ownerName;
    private String _objectName;
    private transient Driver _driver;
    private DataSetFields _fields = new DataSetFields();
    private DataSetData _data = new DataSetData();
    private String _keyFields;
    private String _displayKeyField;
    private String _fileNameToRead;
    private String _fileNameToWrite;
    private transient Object _actualData;
    private boolean _innerDataSet;
    private transient DataSet _parentDataSet;
    private long _addedRecords;
    private String _filter;
    private transient Script _filterScript;
    private transient DataSetRowSorter _rowSorter;
    private transient List<RecordListener> _listeners;

    /**
     * Creates an empty data set.
     */
    public DataSet() {
    }

    /**
     * Creates an empty data set of the name.
     */
    public DataSet(final String name) {
        _name = name;
    }

    // ------------------------------------------------------------------ names

    public String getName() {
        return _name;
    }

    public void setName(final String value) {
        _name = value;
    }

    /**
     * @return the owner of the data (schema, file, worksheet...), or null.
     */
    public String getOwnerName() {
        return _ownerName;
    }

    public void setOwnerName(final String value) {
        _ownerName = value;
    }

    /**
     * @return the name of the object (table, element) the data is read from or written to, or
     * null when none was set.
     */
    public String getObjectName() {
        return _objectName;
    }

    public void setObjectName(final String value) {
        _objectName = value;
    }

    /**
     * @return the object name when one is set, else the name.
     */
    public String getTableName() {
        return !Utils.isNothing(_objectName) ? _objectName : _name;
    }

    public Driver getDriver() {
        return _driver;
    }

    public void setDriver(final Driver value) {
        _driver = value;
    }

    /**
     * @return the key field(s), comma separated, or null.
     */
    public String getKeyFields() {
        return _keyFields;
    }

    public void setKeyFields(final String value) {
        _keyFields = value;
    }

    /**
     * @return the field whose value names a row for display, or null.
     */
    public String getDisplayKeyField() {
        return _displayKeyField;
    }

    public void setDisplayKeyField(final String value) {
        _displayKeyField = value;
    }

    /**
     * @return the file the data was last read from, or null.
     */
    public String getFileNameToRead() {
        return _fileNameToRead;
    }

    public void setFileNameToRead(final String value) {
        _fileNameToRead = value;
    }

    /**
     * @return the file the data was last written to, or null.
     */
    public String getFileNameToWrite() {
        return _fileNameToWrite;
    }

    public void setFileNameToWrite(final String value) {
        _fileNameToWrite = value;
    }

    /**
     * @return the object the data was parsed from (e.g. a message), or null.
     */
    public Object getActualData() {
        return _actualData;
    }

    public void setActualData(final Object value) {
        _actualData = value;
    }

    /**
     * Marks the data set as nested in a value of the parent data set.
     */
    public void setInnerDataSet(final boolean inner, final DataSet parent) {
        _innerDataSet = inner;
        _parentDataSet = inner ? parent : null;
    }

    public boolean isInnerDataSet() {
        return _innerDataSet;
    }

    /**
     * @return the data set this one is nested in, or null.
     */
    public DataSet getParentDataSet() {
        return _parentDataSet;
    }

    // ----------------------------------------------------------------- fields

    public DataSetFields getFields() {
        return _fields;
    }

    /**
     * Sets the fields; a map that is not a DataSetFields is copied into one (same definitions,
     * same order).
     */
    public void setFields(final ListHashMap<String, FieldDef> fields) {
        _fields = fields == null ? new DataSetFields() :
                fields instanceof DataSetFields ? (DataSetFields) fields : new DataSetFields(fields);
    }

    public int getFieldCount() {
        return _fields.size();
    }

    /**
     * @return the field at the position, null when out of range.
     */
    public FieldDef getFieldDef(final int index) {
        return index >= 0 && index < _fields.size() ? _fields.get(index) : null;
    }

    /**
     * @return the field of the name: by name as written, then ignoring case, then by the name
     * held on the field or its real name (ignoring case); null if none.
     */
    public FieldDef getFieldDef(final String name) {
        if (name == null)
            return null;

        final FieldDef field = _fields.get(name);

        if (field != null)
            return field;

        for (FieldDef fieldDef : _fields.getList())
            if (name.equalsIgnoreCase(fieldDef.getName()) || name.equalsIgnoreCase(fieldDef.getRealName()))
                return fieldDef;

        return null;
    }

    /**
     * @return the position of the field, -1 if it is not in the data set.
     */
    public int getFieldIndex(final FieldDef field) {
        return _fields.indexOf(field);
    }

    /**
     * @return the position of the field of the name (see getFieldDef(String)), -1 if none.
     */
    public int getFieldIndex(final String name) {
        final FieldDef field = getFieldDef(name);

        return field != null ? _fields.indexOf(field) : -1;
    }

    /**
     * Adds the field at the end; a field of the same name is replaced in its position.
     */
    public void addField(final FieldDef field) {
        _fields.put(field.getName(), field);
    }

    /**
     * Inserts the field at the position (at the end when out of range). The values of the rows
     * are not moved.
     */
    public void addField(final FieldDef field, final int index) {
        if (index < 0 || index >= _fields.size()) {
            addField(field);

            return;
        }

        final List<FieldDef> list = new ArrayList<FieldDef>(_fields.getList());

        list.remove(field);
        list.add(Math.min(index, list.size()), field);

        _fields.clear();

        for (FieldDef fieldDef : list)
            _fields.put(fieldDef.getName(), fieldDef);
    }

    /**
     * Inserts the field at the position, renamed NAME_1, NAME_2... when the name is taken, and
     * moves the values of the rows at and after the position one place on, so they stay under
     * their fields.
     */
    public void addUniqueField(final FieldDef field, final int index) {
        final String name = field.getName();

        for (int i = 1; _fields.getKey(field.getName()) != null; i++)
            field.setName(name + "_" + i);

        final boolean insert = index >= 0 && index < _fields.size();

        addField(field, index);

        if (insert && _data != null)
            for (DataSetRecord record : _data)
                if (record.size() > index)
                    record.add(index, null);
    }

    /**
     * Puts a value under the field of the name, adding the field (of the type) when the data set
     * has none of that name. The value goes to the last row; when that row already holds a value
     * for the field, or there is no row, a new row is added first.
     *
     * @return the field, and the value when it is a data set (else this data set).
     */
    public TypedKeyValue<FieldDef, DataSet> addField(final String name, final int sqlType,
                                                     final String nativeType, final Object value) {
        FieldDef field = getFieldDef(name);

        if (field == null) {
            field = new FieldDef(sqlType, nativeType);
            field.setName(name);

            addField(field);
        }

        final int index = getFieldIndex(field);

        if (_data == null)
            _data = new DataSetData();

        DataSetRecord record = _data.isEmpty() ? null : _data.get(_data.size() - 1);

        if (record == null || record.size() > index) {
            record = new DataSetRecord();
            _data.add(record);
            _addedRecords++;
        }

        record.normalize(index + 1);
        record.set(index, value);

        return new TypedKeyValue<FieldDef, DataSet>(field, value instanceof DataSet ? (DataSet) value : this);
    }

    /**
     * Puts a value under a field as addField(String, int, String, Object) does, the field named
     * by the name without the strings to remove and typed by the value: CLOB for text, BLOB for
     * bytes, NUMERIC, BOOLEAN, TIMESTAMP, else VARCHAR.
     *
     * @param remove strings taken out of the name, may be null
     */
    public TypedKeyValue<FieldDef, DataSet> addField(final String name, final Object value, final String[] remove) {
        String theName = Utils.makeString(name);

        if (remove != null)
            for (String text : remove)
                if (!Utils.isEmpty(text))
                    theName = theName.replace(text, "");

        final int type = value instanceof String ? Types.CLOB : value instanceof byte[] ? Types.BLOB
                : value instanceof Number ? Types.NUMERIC : value instanceof Boolean ? Types.BOOLEAN
                : value instanceof Date ? Types.TIMESTAMP : Types.VARCHAR;

        return addField(theName, type, JDBCType.valueOf(type).getName(), value);
    }

    // ------------------------------------------------------------------- rows

    /**
     * @return the rows; null only after setData(null).
     */
    public DataSetData getData() {
        return _data;
    }

    public void setData(final DataSetData value) {
        _data = value;
    }

    public int getRecordCount() {
        return _data != null ? _data.size() : 0;
    }

    /**
     * @return true if there are no rows.
     */
    public boolean isEmpty() {
        return getRecordCount() == 0;
    }

    public DataSetRecord getRecord(final int row) {
        return _data.get(row);
    }

    /**
     * @return the number of rows added since the data set was made or cleared.
     */
    public long getAddedRecords() {
        return _addedRecords;
    }

    /**
     * Adds the row (see addRecord(DataSetRecord, boolean)), telling the listeners.
     */
    public boolean addRecord(final DataSetRecord record) {
        return addRecord(record, true);
    }

    /**
     * Adds the row when it passes the filter.
     *
     * @param fireListeners true to tell the record listeners
     * @return true if the row was added.
     */
    public boolean addRecord(final DataSetRecord record, final boolean fireListeners) {
        if (!Utils.isNothing(_filter) && !accept(record))
            return false;

        if (_data == null)
            _data = new DataSetData();

        _data.add(record);
        _addedRecords++;

        if (fireListeners && _listeners != null)
            for (RecordListener listener : _listeners)
                try {
                    listener.onAddRecord(this, record);
                } catch (RuntimeException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.getMessage(), ex);
                }

        return true;
    }

    public void addRecordListener(final RecordListener listener) {
        if (_listeners == null)
            _listeners = new ArrayList<RecordListener>();

        _listeners.add(listener);
    }

    public void removeRecordListener(final RecordListener listener) {
        if (_listeners != null)
            _listeners.remove(listener);
    }

    /**
     * Removes the rows and the fields, and what was read with them; name, owner, driver, keys,
     * filter and the object the data was parsed from stay (a message connector keeps the parsed
     * message before its inner connector reads the rows).
     */
    public void clear() {
        _fields = new DataSetFields();
        _data = new DataSetData();
        _addedRecords = 0;
        _fileNameToRead = null;
    }

    /**
     * @return a data set of the same name, owner, driver, keys and fields (the same definitions)
     * holding the same rows in a list of its own, and the object they were parsed from.
     */
    public DataSet copy() {
        final DataSet dataSet = new DataSet(_name);

        dataSet._ownerName = _ownerName;
        dataSet._objectName = _objectName;
        dataSet._driver = _driver;
        dataSet._keyFields = _keyFields;
        dataSet._displayKeyField = _displayKeyField;
        dataSet._fileNameToRead = _fileNameToRead;
        dataSet._innerDataSet = _innerDataSet;
        dataSet._parentDataSet = _parentDataSet;
        dataSet._fields = new DataSetFields(_fields);
        dataSet._data = _data != null ? new DataSetData(_data) : null;
        dataSet._actualData = _actualData;

        return dataSet;
    }

    /**
     * Takes the name, owner, object name, driver, keys and display key of the other data set
     * (not its fields or rows).
     */
    public void copyPropertiesFrom(final DataSet dataSet) {
        _name = dataSet._name;
        _ownerName = dataSet._ownerName;
        _objectName = dataSet._objectName;
        _driver = dataSet._driver;
        _keyFields = dataSet._keyFields;
        _displayKeyField = dataSet._displayKeyField;
    }

    // ----------------------------------------------------------------- values

    /**
     * @return the value of the field of the name in the row, null if there is no such field.
     */
    public Object getFieldValue(final DataSetRecord record, final String name) {
        return getFieldValue(record, getFieldIndex(name));
    }

    /**
     * @return the value of the field in the row, null if the field is not in the data set.
     */
    public Object getFieldValue(final DataSetRecord record, final FieldDef field) {
        return getFieldValue(record, getFieldIndex(field));
    }

    /**
     * @return the value at the position in the row, null when the row is shorter.
     */
    public Object getFieldValue(final DataSetRecord record, final int col) {
        return record != null && col >= 0 && col < record.size() ? record.get(col) : null;
    }

    /**
     * @return the value of the column in the row.
     */
    public Object getFieldValue(final int row, final int col) {
        return getFieldValue(getRecord(row), col);
    }

    /**
     * @return the value of the field of the name in the row.
     */
    public Object getFieldValue(final int row, final String name) {
        return getFieldValue(getRecord(row), name);
    }

    /**
     * @return the text shown for a value of the column: the field's display value for it when
     * it has one, else the value.
     */
    public Object getDisplayFieldValue(final Object value, final int col) {
        final FieldDef field = getFieldDef(col);
        final Map<Object, Object> display = field != null ? field.getDisplayValues() : null;

        if (display == null || value == null)
            return value;

        Object ret = display.get(value);

        if (ret == null)
            ret = display.get(value.toString());

        return ret != null ? ret : value;
    }

    /**
     * @return the text shown for a value of the field of the name (see getDisplayFieldValue(Object,
     * int)); the row is not needed to find it.
     */
    public Object getDisplayFieldValue(final Object value, final String name, final int row) {
        return getDisplayFieldValue(value, getFieldIndex(name));
    }

    /**
     * @return true if values of the field are written Base64-encoded (binary fields).
     */
    public boolean isFieldEncoded(final FieldDef field) {
        return field != null && field.isBlob();
    }

    /**
     * Turns a value of the field into text: dates in the formats of the params, booleans as
     * true/false (or 1/0), numbers in plain notation, binary data and (when encode is set) text
     * Base64-encoded, LOBs read out.
     *
     * @param field           the field (may be null)
     * @param value           the value
     * @param driver          the driver (not needed by the conversion)
     * @param params          "date=...;time=...;datetime=..." formats, or null
     * @param encode          true to Base64-encode text values too
     * @param booleanAsNumber true to write booleans as 1 and 0
     * @return the text, null for null.
     */
    public String encode(final FieldDef field, final Object value, final Driver driver, final String params,
                         final boolean encode, final boolean booleanAsNumber) throws Exception {
        if (value == null)
            return null;

        if (value instanceof byte[])
            return Base64.getEncoder().encodeToString((byte[]) value);

        if (value instanceof Blob) {
            final Blob blob = (Blob) value;

            return Base64.getEncoder().encodeToString(blob.getBytes(1, (int) blob.length()));
        }

        if (value instanceof Boolean)
            return booleanAsNumber ? (((Boolean) value) ? "1" : "0") : value.toString();

        if (value instanceof Date)
            return formatDate(field, (Date) value, params);

        if (value instanceof BigDecimal)
            return ((BigDecimal) value).toPlainString();

        if ((value instanceof Double || value instanceof Float) && Double.isFinite(((Number) value).doubleValue()))
            return new BigDecimal(value.toString()).toPlainString();

        String text;

        if (value instanceof Clob) {
            final StringBuilder buf = new StringBuilder();

            try (Reader reader = ((Clob) value).getCharacterStream()) {
                final char[] chars = new char[8192];

                for (int n = reader.read(chars); n >= 0; n = reader.read(chars))
                    buf.append(chars, 0, n);
            }

            text = buf.toString();
        } else
            text = value.toString();

        return encode ? Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) : text;
    }

    /**
     * Turns a text into a value to store in a column of the type: the text itself, Base64 of its
     * UTF-8 bytes for binary types.
     */
    public String encode(final String value, final int sqlType) {
        if (value == null)
            return null;

        switch (sqlType) {
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
            default:
                return value;
        }
    }

    /**
     * Turns text into a value of the field's type (the reverse of encode): numbers, booleans,
     * java.sql dates in the formats of the params (ISO forms also accepted), byte[] for binary
     * fields. Text that does not parse stays text; an empty text of a non-character type is null.
     */
    public Object decode(final FieldDef field, final String value, final Driver driver, final String params) {
        if (value == null || field == null)
            return value;

        if (value.isEmpty())
            return field.isChar() || field.isClob() ? value : null;

        final String text = value.trim();

        try {
            switch (field.getSqlDataType()) {
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER: {
                    final long number = Long.parseLong(text);

                    return number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE ? (Object) (int) number : number;
                }
                case Types.BIGINT: {
                    final BigInteger number = new BigInteger(text);

                    return number.bitLength() < 64 ? (Object) number.longValue() : number;
                }
                case Types.NUMERIC:
                case Types.DECIMAL:
                    return new BigDecimal(text);
                case Types.REAL:
                case Types.FLOAT:
                case Types.DOUBLE:
                    return Double.valueOf(text);
                case Types.BIT:
                case Types.BOOLEAN: {
                    final Boolean bool = Utils.str2Boolean(text, null);

                    return bool != null ? bool : value;
                }
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                case Types.TIME_WITH_TIMEZONE:
                case Types.TIMESTAMP_WITH_TIMEZONE: {
                    final Date date = parseDate(field, text, params);

                    return date != null ? date : value;
                }
                case Types.BLOB:
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                    return Base64.getMimeDecoder().decode(text);
                default:
                    return value;
            }
        } catch (IllegalArgumentException ex) {
            return value;
        }
    }

    // ---------------------------------------------------------- sort, filter

    /**
     * Sorts the rows by an order-by list such as "NAME desc, 2": field names (or 1-based column
     * numbers), each optionally followed by asc or desc. Nulls come first; equal rows keep their
     * order.
     */
    public void sortByString(final String orderBy) {
        if (Utils.isNothing(orderBy) || _data == null || _data.size() < 2)
            return;

        Comparator<DataSetRecord> comparator = null;

        for (String part : orderBy.split(",")) {
            final String[] words = part.trim().split("\\s+");

            if (words.length == 0 || words[0].isEmpty())
                continue;

            final String name = words[0].replaceAll("^[\"'`\\[]|[\"'`\\]]$", "");
            int col = getFieldIndex(name);

            if (col < 0 && name.matches("\\d+"))
                col = Integer.parseInt(name) - 1;

            if (col < 0 || col >= getFieldCount())
                continue;

            final int theCol = col;
            Comparator<DataSetRecord> next = (r1, r2) ->
                    Utils.compareTo(getFieldValue(r1, theCol), getFieldValue(r2, theCol));

            if (words.length > 1 && "desc".equalsIgnoreCase(words[1]))
                next = next.reversed();

            comparator = comparator == null ? next : comparator.thenComparing(next);
        }

        if (comparator != null)
            _data.sort(comparator);
    }

    /**
     * @return the condition rows must meet to be added, or null.
     */
    public String getFilter() {
        return _filter;
    }

    /**
     * Sets a condition rows must meet to be added (later rows only). The condition is written as
     * in a SQL WHERE clause over the field names (=, &lt;&gt;, and, or, not, is [not] null,
     * quoted text) or as a JavaScript expression.
     */
    public void setFilter(final String value) {
        _filter = value;
        _filterScript = null;
    }

    /**
     * @return the sorter of the rows for a grid showing this data set.
     */
    public DataSetRowSorter getRowSorter() {
        if (_rowSorter == null)
            _rowSorter = new DataSetRowSorter(this);

        return _rowSorter;
    }

    private boolean accept(final DataSetRecord record) {
        try {
            if (_filterScript == null) {
                final Script script = new Script();

                script.compile(this, FILTER_SCRIPT, sql2Js(_filter), JS);

                _filterScript = script;
            }

            final Bindings bindings = _filterScript.getBindings(this, JS);

            for (int col = 0; col < getFieldCount(); col++) {
                final FieldDef field = getFieldDef(col);
                Object value = getFieldValue(record, col);

                if (value instanceof BigDecimal || value instanceof BigInteger)
                    value = ((Number) value).doubleValue();

                bindings.put(field.getName(), value);
                bindings.put(field.getName().toUpperCase(Locale.ROOT), value);
                bindings.put(field.getName().toLowerCase(Locale.ROOT), value);
            }

            final Object ret = _filterScript.eval(this, bindings, FILTER_SCRIPT, JS);

            return ret instanceof Boolean ? (Boolean) ret : Utils.str2Bool(Utils.makeString(ret), false);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Cannot evaluate filter \"" + _filter + "\": " + ex.getMessage(), ex);
        }
    }

    /**
     * Rewrites the SQL operators of a condition as JavaScript ones, leaving quoted text alone.
     */
    private static String sql2Js(final String condition) {
        final StringBuilder buf = new StringBuilder();
        final Matcher m = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|[^'\"]+").matcher(condition);

        while (m.find()) {
            String part = m.group();

            if (part.startsWith("'")) {
                part = "'" + part.substring(1, part.length() - 1).replace("''", "\\'") + "'";
            } else if (!part.startsWith("\"")) {
                part = part.replaceAll("(?i)\\bis\\s+not\\s+null\\b", " != null")
                        .replaceAll("(?i)\\bis\\s+null\\b", " == null")
                        .replaceAll("(?i)\\band\\b", "&&")
                        .replaceAll("(?i)\\bor\\b", "||")
                        .replaceAll("(?i)\\bnot\\b", "!")
                        .replace("<>", "!=")
                        .replaceAll("(?<![<>!=])=(?!=)", "==");
            }

            buf.append(part);
        }

        return buf.toString();
    }

    private static String getFormat(final FieldDef field, final String params, final Date value) {
        final Map<String, String> formats = Utils.getPropertiesMap(params, true);
        final int type = field != null ? field.getSqlDataType() :
                value instanceof java.sql.Date ? Types.DATE : value instanceof Time ? Types.TIME : Types.TIMESTAMP;

        switch (type) {
            case Types.DATE:
                return Utils.str2Str(formats.get(DATE_FORMAT_PARAM), DEF_DATE_FORMAT);
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return Utils.str2Str(formats.get(TIME_FORMAT_PARAM), DEF_TIME_FORMAT);
            default:
                return Utils.str2Str(formats.get(DATE_TIME_FORMAT_PARAM),
                        value != null && value.getTime() % 1000 != 0 ? DEF_DATE_TIME_MS_FORMAT : DEF_DATE_TIME_FORMAT);
        }
    }

    private static String formatDate(final FieldDef field, final Date value, final String params) {
        final FieldDef theField = field != null && field.isDate() ? field : null;

        return new SimpleDateFormat(getFormat(theField, params, value)).format(value);
    }

    private static Date parseDate(final FieldDef field, final String text, final String params) {
        final Date date = Utils.str2Date(text, new String[]{getFormat(field, params, null),
                DEF_DATE_TIME_MS_FORMAT, DEF_DATE_TIME_FORMAT, "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss",
                DEF_DATE_FORMAT, DEF_TIME_FORMAT});

        if (date == null)
            return null;

        switch (field.getSqlDataType()) {
            case Types.DATE:
                return new java.sql.Date(date.getTime());
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return new Time(date.getTime());
            default:
                return new Timestamp(date.getTime());
        }
    }

    /**
     * @return the name.
     */
    @Override
    public String toString() {
        return _name;
    }
}
