package com.solnolix.etl.common;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.connector.ConnectorResource;
import com.solnolix.etl.driver.Driver;
import com.solnolix.io.FileResource;
import com.solnolix.io.IoProcessor;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.LinkedCaseInsensitiveMap;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.UrlUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the ETL engine and its connectors: running work over the files of a connection,
 * running SQL over a data set, and joining, subtracting and uniting data sets.
 */
public final class CommonEtlUtils {
    /**
     * The alias param naming the folder files are moved to after processing (instead of being
     * deleted) when processFiles is asked to clear them.
     */
    public static final String MOVE_TO_PARAM = "moveto";

    /**
     * "from" followed by an object name: "quoted", [bracketed], `quoted`, 'quoted' or plain.
     */
    private static final Pattern FROM = Pattern.compile(
            "(?is)\\bfrom\\s+(\"[^\"]+\"|\\[[^\\]]+\\]|`[^`]+`|'[^']+'|[^\\s,;()]+)");

    private CommonEtlUtils() {
    }

    // ------------------------------------------------------------------ files

    /**
     * Same as processFiles(alias, callable, test, false, false, null, driver): one call with the
     * location of the connection (e.g. to write a file there).
     */
    public static boolean processFiles(final Alias alias, final IoProcessorCallable callable, final boolean test,
                                       final Driver driver) throws Exception {
        return processFiles(alias, callable, test, false, false, null, driver);
    }

    /**
     * Runs the callable over the files of the connection: connects the alias's processor (URL -
     * only its server part when the processor truncates URLs -, user, password and params of the
     * alias, and the alias's query - the query of a source - as the request, e.g. the keywords of an
     * API search), then configures the callable with the alias, the location (the URL of the server
     * as key, the path of the file as value) and the connected processor, and calls it per file
     * until it returns false.
     * <p>
     * When reading (or testing) through a processor of files, a file name with wildcards (in the
     * URL, or else the owner) is matched against the folder's list, in the order of the
     * processor's wildcard algorithm, and the callable is called for each match; no match is an
     * error (ConnectorResource.NO_FILES_FOUND). Otherwise the callable is called once with the
     * path of the URL (plus the owner when the URL names a folder and reading).
     * <p>
     * The processor stays connected for the caller (the callable's getIoProcessor()) unless the
     * work fails or it is a test.
     *
     * @param alias       the connection
     * @param callable    the work
     * @param test        true to only check the connection: the files must exist (first match
     *                    is enough) and the processor is disconnected after
     * @param read        true to read existing files (wildcards are resolved)
     * @param deleteAfter true to delete each file after its call, or move it to the folder of the
     *                    alias param "moveto"
     * @param owner       the file (or pattern) asked for when the URL names a folder; text after
     *                    '|' (a worksheet) is left out; may be null
     * @param driver      the driver of the data (not needed to reach the files)
     * @return true if the callable was called.
     */
    public static boolean processFiles(final Alias alias, final IoProcessorCallable callable, final boolean test,
                                       final boolean read, final boolean deleteAfter, final String owner,
                                       final Driver driver) throws Exception {
        final IoProcessor processor = alias.getIoProcessor();

        if (processor == null)
            throw new Exception("Unknown transport " + alias.getTransport());

        final String url = Utils.makeString(alias.getUrl()).trim();
        final TypedKeyValue<String, String> urlPath = getUrlPath(url, processor);
        final String path = Utils.makeString(urlPath.getValue());
        final String folder = FilenameUtils.getFullPath(path);
        final String name = FilenameUtils.getName(path);

        boolean done = false;

        try {
            processor.connect(processor.isTruncateUrl() && !Utils.isNothing(urlPath.getKey()) ? urlPath.getKey() : url,
                    alias.getUserId(), alias.getPassword(), true, alias.getParams(), alias.getQuery());

            final List<String> paths = new ArrayList<String>();

            String pattern = name;

            if (Utils.isNothing(pattern) && read && !Utils.isNothing(owner))
                pattern = owner.contains("|") ? owner.substring(0, owner.indexOf('|')) : owner;

            if ((test || read) && processor.supportsFiles() && !processor.isDirect()
                    && (FileUtils.hasWildCard(pattern) || (test && !Utils.isNothing(pattern)))) {
                final List<FileResource> files = processor.getList(folder, pattern, false, test ? 0 : -1);

                if (files != null)
                    for (FileResource file : files)
                        if (!file.isDirectory())
                            paths.add(folder + file.getName());

                if (paths.isEmpty())
                    throw new Exception(ConnectorResource.NO_FILES_FOUND.getValue() + " " + folder + pattern);

                if (test)
                    paths.subList(1, paths.size()).clear();
            } else
                paths.add(folder + Utils.makeString(pattern));

            for (String file : paths) {
                callable.configure(alias, new TypedKeyValue<String, String>(urlPath.getKey(), file), processor);

                final Boolean next = callable.call();

                if (deleteAfter)
                    clearFile(alias, processor, file);

                if (!Boolean.TRUE.equals(next))
                    break;
            }

            done = true;

            return true;
        } finally {
            if (!done || test)
                processor.disconnect();
        }
    }

    /**
     * @return where the URL points for the processor (key; null for local files; the whole URL when
     * the processor preserves it) and the path there (value; for local files the whole name, found
     * in the application folders when relative, ending with a separator when it is a folder; empty
     * when the processor preserves the URL, so its objects are named by the file names alone).
     */
    private static TypedKeyValue<String, String> getUrlPath(final String url, final IoProcessor processor) {
        if (processor.isFileSystem()) {
            final String path = SystemConfig.instance().getPathUsingAppFolders(url);

            return new TypedKeyValue<String, String>(null, !Utils.isNothing(path) && new File(path).isDirectory() ?
                    FileUtils.addLastSeparator(path) : path);
        }

        if (processor.preserveUrl())
            return new TypedKeyValue<String, String>(url, "");

        final TypedKeyValue<String, String> urlPath = UrlUtils.getUrlAndPath(url, false);
        String path = Utils.makeString(urlPath.getValue());
        final String prefix = processor.appendPrefix();

        if (!Utils.isNothing(prefix) && !path.startsWith(prefix))
            path = prefix + path;

        return new TypedKeyValue<String, String>(urlPath.getKey(), path);
    }

    private static void clearFile(final Alias alias, final IoProcessor processor, final String file) throws Exception {
        final String moveTo = Utils.getProperties(alias.getParams()).getProperty(MOVE_TO_PARAM);
        final String folder = FilenameUtils.getFullPath(file);
        final String name = FilenameUtils.getName(file);

        final boolean ok = Utils.isNothing(moveTo) ? processor.delete(folder, name) :
                processor.rename(folder, FileUtils.addLastSeparator(moveTo), name, name);

        if (!ok)
            Logger.log(2, EtlLogger.class, "Cannot " + (Utils.isNothing(moveTo) ? "delete " : "move ") + file);
    }

    // -------------------------------------------------------------------- SQL

    /**
     * Finds the object a query selects from.
     *
     * @return the object name without its quotes (key) and the query with the object written as
     * a double-quoted name (value); null when the query has no "from".
     */
    public static TypedKeyValue<String, String> getFrom(final String sql) {
        if (Utils.isNothing(sql))
            return null;

        final Matcher m = FROM.matcher(sql);

        if (!m.find())
            return null;

        String name = m.group(1);

        if (name.length() > 1 && "\"[`'".indexOf(name.charAt(0)) >= 0)
            name = name.substring(1, name.length() - 1);

        final String theSql = sql.substring(0, m.start(1)) + "\"" + name.replace("\"", "\"\"") + "\""
                + sql.substring(m.end(1));

        return new TypedKeyValue<String, String>(name, theSql);
    }

    /**
     * Runs a query over the data set: the data set becomes a table in a private in-memory
     * database (named as the query's "from" names it, else as the data set; names of tables and
     * columns ignore case) and the result is returned as a new data set of the same name, owner
     * and driver.
     */
    public static DataSet executeSql(final DataSet dataSet, final String sql) throws Exception {
        final TypedKeyValue<String, String> from = getFrom(sql);
        final String table = from != null ? from.getKey() : Utils.str2Str(dataSet.getName(), "DATASET");
        final String theSql = from != null ? from.getValue() : sql;

        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:" + Utils.getUUIDName()
                + ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE")) {
            final StringBuilder create = new StringBuilder("create table ").append(quote(table)).append(" (");
            final StringBuilder insert = new StringBuilder("insert into ").append(quote(table)).append(" values (");
            final int count = dataSet.getFieldCount();

            for (int col = 0; col < count; col++) {
                final FieldDef field = dataSet.getFieldDef(col);

                create.append(col > 0 ? ", " : "").append(quote(field.getName())).append(' ').append(getH2Type(field));
                insert.append(col > 0 ? ", ?" : "?");
            }

            try (Statement statement = con.createStatement()) {
                statement.execute(create.append(')').toString());
            }

            try (PreparedStatement statement = con.prepareStatement(insert.append(')').toString())) {
                for (int row = 0; row < dataSet.getRecordCount(); row++) {
                    final DataSetRecord record = dataSet.getRecord(row);

                    for (int col = 0; col < count; col++) {
                        final Object value = dataSet.getFieldValue(record, col);

                        statement.setObject(col + 1, value instanceof DataSet ? value.toString() : value);
                    }

                    statement.addBatch();
                }

                statement.executeBatch();
            }

            try (Statement statement = con.createStatement();
                 ResultSet rs = statement.executeQuery(theSql)) {
                return toDataSet(dataSet, rs);
            }
        }
    }

    private static DataSet toDataSet(final DataSet source, final ResultSet rs) throws Exception {
        final DataSet dataSet = new DataSet(source.getName());

        dataSet.setOwnerName(source.getOwnerName());
        dataSet.setObjectName(source.getObjectName());
        dataSet.setDriver(source.getDriver());

        final ResultSetMetaData meta = rs.getMetaData();
        final int count = meta.getColumnCount();

        for (int col = 1; col <= count; col++) {
            final String name = meta.getColumnLabel(col);
            final FieldDef original = source.getFieldDef(name);
            final FieldDef field = original != null && original.getSqlDataType() == meta.getColumnType(col) ?
                    original.copy() : new FieldDef(meta.getColumnType(col), meta.getColumnTypeName(col));

            field.setName(name);
            field.setNullable(meta.isNullable(col) != ResultSetMetaData.columnNoNulls);

            if (original == null) {
                field.setFieldSize(meta.getPrecision(col));
                field.setPrecision(meta.getPrecision(col));
                field.setScale(meta.getScale(col));
            }

            dataSet.addUniqueField(field, count);
        }

        while (rs.next()) {
            final DataSetRecord record = new DataSetRecord();

            for (int col = 1; col <= count; col++) {
                Object value = rs.getObject(col);

                if (value instanceof Clob)
                    value = ((Clob) value).getSubString(1, (int) ((Clob) value).length());
                else if (value instanceof Blob)
                    value = ((Blob) value).getBytes(1, (int) ((Blob) value).length());

                record.add(value);
            }

            dataSet.addRecord(record, false);
        }

        return dataSet;
    }

    private static String quote(final String name) {
        return "\"" + Utils.makeString(name).replace("\"", "\"\"") + "\"";
    }

    private static String getH2Type(final FieldDef field) {
        switch (field.getSqlDataType()) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return "INTEGER";
            case Types.BIGINT:
                return "BIGINT";
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "DECFLOAT";
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return "DOUBLE PRECISION";
            case Types.BIT:
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.DATE:
                return "DATE";
            case Types.TIME:
                return "TIME";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.TIME_WITH_TIMEZONE:
                return "TIME WITH TIME ZONE";
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "TIMESTAMP WITH TIME ZONE";
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return "VARBINARY";
            default:
                return "VARCHAR";
        }
    }

    // ------------------------------------------------------------------ keys

    /**
     * @return the fields named in the comma separated list (names ignore case; quotes removed), by
     * field name in the order of the list; names that match no field are left out.
     */
    public static Map<String, FieldDef> getKeyFields(final String keys, final Map<String, FieldDef> fields) {
        final Map<String, FieldDef> ret = new LinkedHashMap<String, FieldDef>();

        if (Utils.isNothing(keys) || fields == null)
            return ret;

        for (String key : Utils.splitWithCommaAndQuoteRemoveSpaces(keys)) {
            FieldDef field = fields.get(key);

            if (field == null)
                for (FieldDef fieldDef : fields.values())
                    if (key.equalsIgnoreCase(fieldDef.getName())) {
                        field = fieldDef;
                        break;
                    }

            if (field != null)
                ret.put(field.getName(), field);
        }

        return ret;
    }

    /**
     * @return the names of the comma separated list as keys of a map that ignores their case
     * (each mapped to itself).
     */
    public static Map<String, String> getCaseInsensitiveKeys(final String keys) {
        final Map<String, String> ret = new LinkedCaseInsensitiveMap<String>();

        for (String key : Utils.splitWithCommaAndQuoteRemoveSpaces(keys))
            ret.put(key, key);

        return ret;
    }

    // --------------------------------------------------------- data set sets

    /**
     * @return a data set of the selected rows (key; all rows when none) and columns (value; all
     * when none) of the data set, in order, with the same field definitions; null for null.
     */
    public static DataSet getSelectedDataSet(final DataSet dataSet, final TypedKeyValue<int[], int[]> selected) {
        if (dataSet == null)
            return null;

        final int[] rows = selected != null && selected.getKey() != null && selected.getKey().length > 0 ?
                sortedUnique(selected.getKey()) : range(dataSet.getRecordCount());
        final int[] cols = selected != null && selected.getValue() != null && selected.getValue().length > 0 ?
                sortedUnique(selected.getValue()) : range(dataSet.getFieldCount());

        final DataSet ret = newDataSet(dataSet);

        for (int col : cols)
            ret.addField(dataSet.getFieldDef(col));

        for (int row : rows) {
            final DataSetRecord record = dataSet.getRecord(row);
            final DataSetRecord newRecord = new DataSetRecord();

            for (int col : cols)
                newRecord.add(dataSet.getFieldValue(record, col));

            ret.addRecord(newRecord, false);
        }

        return ret;
    }

    /**
     * Joins the rows of two data sets on key fields found by name in both (like SQL "join ...
     * using"): each row of the first is followed by the fields of each row of the second with the
     * same key values (numbers compared by value; null keys match nothing). With outer, a row of
     * the first without a match is kept, the fields of the second left null.
     *
     * @param include the fields of the second data set to take (all but the keys when empty)
     * @param exclude the fields of the second data set to leave out
     * @return a new data set named as the first: the first's fields, then the second's taken
     * fields (renamed NAME_1... when the name is taken).
     */
    public static DataSet join(final DataSet first, final DataSet second, final String keys, final boolean outer,
                               final String include, final String exclude) throws Exception {
        final int[] firstKeys = getKeyIndexes(first, keys, true);
        final int[] secondKeys = getKeyIndexes(second, keys, true);

        final Set<String> included = names(include);
        final Set<String> excluded = names(exclude);
        final Set<Integer> keyCols = new HashSet<Integer>();

        for (int col : secondKeys)
            keyCols.add(col);

        final DataSet ret = newDataSet(first);

        for (FieldDef field : first.getFields().getList())
            ret.addField(field);

        final List<Integer> secondCols = new ArrayList<Integer>();

        for (int col = 0; col < second.getFieldCount(); col++) {
            final String name = second.getFieldDef(col).getName().toUpperCase();

            if ((included.isEmpty() ? !keyCols.contains(col) : included.contains(name)) && !excluded.contains(name)) {
                secondCols.add(col);
                ret.addUniqueField(second.getFieldDef(col).copy(), ret.getFieldCount());
            }
        }

        final Map<List<Object>, List<DataSetRecord>> index = new HashMap<List<Object>, List<DataSetRecord>>();

        for (int row = 0; row < second.getRecordCount(); row++) {
            final DataSetRecord record = second.getRecord(row);
            final List<Object> key = getKey(second, record, secondKeys);

            if (key != null)
                index.computeIfAbsent(key, k -> new ArrayList<DataSetRecord>()).add(record);
        }

        for (int row = 0; row < first.getRecordCount(); row++) {
            final DataSetRecord record = first.getRecord(row);
            final List<Object> key = getKey(first, record, firstKeys);
            final List<DataSetRecord> matches = key != null ? index.get(key) : null;

            if (matches != null) {
                for (DataSetRecord match : matches) {
                    final DataSetRecord newRecord = values(first, record, range(first.getFieldCount()));

                    for (int col : secondCols)
                        newRecord.add(second.getFieldValue(match, col));

                    ret.addRecord(newRecord, false);
                }
            } else if (outer) {
                final DataSetRecord newRecord = values(first, record, range(first.getFieldCount()));

                newRecord.normalize(ret.getFieldCount());
                ret.addRecord(newRecord, false);
            }
        }

        return ret;
    }

    /**
     * @return a new data set of the rows of the first data set whose key values (fields found by
     * name in both; all fields of the first when no keys are given) are in no row of the second.
     */
    public static DataSet minus(final DataSet first, final DataSet second, final String keys) throws Exception {
        final String theKeys = Utils.isNothing(keys) ? fieldNames(first) : keys;
        final int[] firstKeys = getKeyIndexes(first, theKeys, true);
        final int[] secondKeys = getKeyIndexes(second, theKeys, true);

        final Set<List<Object>> found = new HashSet<List<Object>>();

        for (int row = 0; row < second.getRecordCount(); row++)
            found.add(getKeyWithNulls(second, second.getRecord(row), secondKeys));

        final DataSet ret = newDataSet(first);

        for (FieldDef field : first.getFields().getList())
            ret.addField(field);

        for (int row = 0; row < first.getRecordCount(); row++) {
            final DataSetRecord record = first.getRecord(row);

            if (!found.contains(getKeyWithNulls(first, record, firstKeys)))
                ret.addRecord(record, false);
        }

        return ret;
    }

    /**
     * Unites the rows of two data sets. The fields are those of the first, then those of the
     * second the first has not (by name, case ignored), cut down to the included ones (when any)
     * and without the excluded ones; values go to the field of their name. Without all, a row
     * whose key values (all fields when no keys) equal those of an earlier row is left out.
     *
     * @return a new data set named as the first.
     */
    public static DataSet union(final DataSet first, final DataSet second, final String keys, final boolean all,
                                final String include, final String exclude) throws Exception {
        final Set<String> included = names(include);
        final Set<String> excluded = names(exclude);

        final DataSet ret = newDataSet(first);

        for (DataSet dataSet : Arrays.asList(first, second))
            for (FieldDef field : dataSet.getFields().getList()) {
                final String name = field.getName().toUpperCase();

                if (ret.getFieldDef(field.getName()) == null && (included.isEmpty() || included.contains(name))
                        && !excluded.contains(name))
                    ret.addField(field);
            }

        final int[] keyCols = Utils.isNothing(keys) || all ? range(ret.getFieldCount()) : getKeyIndexes(ret, keys, true);
        final Set<List<Object>> found = new HashSet<List<Object>>();

        for (DataSet dataSet : Arrays.asList(first, second)) {
            final int[] map = new int[ret.getFieldCount()];

            for (int col = 0; col < map.length; col++)
                map[col] = dataSet.getFieldIndex(ret.getFieldDef(col).getName());

            for (int row = 0; row < dataSet.getRecordCount(); row++) {
                final DataSetRecord record = dataSet.getRecord(row);
                final DataSetRecord newRecord = new DataSetRecord();

                for (int col : map)
                    newRecord.add(col >= 0 ? dataSet.getFieldValue(record, col) : null);

                if (all || found.add(getKeyWithNulls(ret, newRecord, keyCols)))
                    ret.addRecord(newRecord, false);
            }
        }

        return ret;
    }

    private static DataSet newDataSet(final DataSet dataSet) {
        final DataSet ret = new DataSet(dataSet.getName());

        ret.setOwnerName(dataSet.getOwnerName());
        ret.setObjectName(dataSet.getObjectName());
        ret.setDriver(dataSet.getDriver());
        ret.setKeyFields(dataSet.getKeyFields());

        return ret;
    }

    private static int[] getKeyIndexes(final DataSet dataSet, final String keys, final boolean required) throws Exception {
        final String[] names = Utils.splitWithCommaAndQuoteRemoveSpaces(keys);
        final int[] ret = new int[names.length];

        for (int i = 0; i < names.length; i++) {
            ret[i] = dataSet.getFieldIndex(names[i]);

            if (ret[i] < 0 && required)
                throw new Exception("Key field " + names[i] + " is not in data set " + dataSet.getName());
        }

        return ret;
    }

    /**
     * @return the key values of the row (numbers as plain decimals), null if one is null.
     */
    private static List<Object> getKey(final DataSet dataSet, final DataSetRecord record, final int[] cols) {
        final List<Object> key = getKeyWithNulls(dataSet, record, cols);

        return key.contains(null) ? null : key;
    }

    private static List<Object> getKeyWithNulls(final DataSet dataSet, final DataSetRecord record, final int[] cols) {
        final List<Object> key = new ArrayList<Object>(cols.length);

        for (int col : cols) {
            Object value = dataSet.getFieldValue(record, col);

            if (value instanceof Number) {
                try {
                    value = new BigDecimal(value.toString()).stripTrailingZeros();
                } catch (NumberFormatException ex) {
                    value = value.toString();
                }
            } else if (value instanceof byte[])
                value = Arrays.toString((byte[]) value);

            key.add(value);
        }

        return key;
    }

    private static DataSetRecord values(final DataSet dataSet, final DataSetRecord record, final int[] cols) {
        final DataSetRecord ret = new DataSetRecord();

        for (int col : cols)
            ret.add(dataSet.getFieldValue(record, col));

        return ret;
    }

    private static String fieldNames(final DataSet dataSet) {
        final StringBuilder buf = new StringBuilder();

        for (FieldDef field : dataSet.getFields().getList())
            buf.append(buf.length() > 0 ? "," : "").append('"').append(field.getName()).append('"');

        return buf.toString();
    }

    private static Set<String> names(final String list) {
        final Set<String> ret = new HashSet<String>();

        for (String name : Utils.splitWithCommaAndQuoteRemoveSpaces(list))
            ret.add(name.toUpperCase());

        return ret;
    }

    private static int[] range(final int count) {
        final int[] ret = new int[count];

        for (int i = 0; i < count; i++)
            ret[i] = i;

        return ret;
    }

    private static int[] sortedUnique(final int[] values) {
        return Arrays.stream(values).distinct().sorted().toArray();
    }
}
