/*
 * Reads text into data sets and writes data sets as text, either delimited (parsed with Commons
 * CSV) or fixed width when field lengths are set. Reading turns each row into a String array
 * through one of two row iterators; the first row can supply the field names. addRecord types each
 * column from the values seen so far, tracked per column in a map, and setUntypedFields settles
 * the types at the end. Writing runs prePersist, then inlinePersist per record, then postPersist
 * or cleanUp, all sharing the writer held in the parameters. The streaming methods parse messages
 * into records, or give each written record its own output.
 */
package com.solnolix.etl.connector.text;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetData;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.connector.BaseDataSetConnector;
import com.solnolix.etl.connector.ConnectorResult;
import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.connector.json.JsonConnector;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.resource.EtlResource;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.etl.sql.util.TypeAndValue;
import com.solnolix.io.StreamingConnector;
import com.solnolix.io.StreamingProcessor;
import com.solnolix.resource.Resource;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Reads and writes text files: delimited text (CSV and the like, with an optional quote character
 * and a row of field names) or, when the parameters give field lengths, fixed width text. The
 * type of a field read is taken from its values.
 */
public class TextConnector extends BaseDataSetConnector
        implements DataSetConnector<TextConnectorParams, ConnectorResult>,
        StreamingConnector<TextStreamingPackage, TextProducerPackage> {

    /**
     * The widths of the fixed width fields.
     *
     * @param params         the parameters
     * @param numberOfFields number of fields, used when one width is given for all of them; 0 or
     *                       less to take the widths as they are
     * @return the widths, or null for delimited text.
     */
    public static int[] getLengthArray(final TextConnectorParams params, final int numberOfFields) {
        if (params == null || Utils.isNothing(params.getFieldLengths()))
            return null;

        final List<Integer> lengths = new ArrayList<Integer>();

        // Widths may be separated by commas, semicolons or whitespace, and tokens that give no
        // positive number are dropped. For example, "10,x,0,5" yields [10, 5].
        for (String token : params.getFieldLengths().split("[,;\\s]+")) {
            final int length = Utils.str2Int(token.trim(), -1);

            if (length > 0)
                lengths.add(length);
        }

        if (lengths.isEmpty())
            return null;

        // A single width is repeated numberOfFields times, so "8" with 3 fields gives [8, 8, 8].
        // With several widths, or numberOfFields 0 or less, the list is kept as it is.
        final int count = lengths.size() == 1 && numberOfFields > 0 ? numberOfFields : lengths.size();
        final int[] ret = new int[count];

        for (int i = 0; i < count; i++)
            ret[i] = lengths.get(Math.min(i, lengths.size() - 1));

        return ret;
    }

    @Override
    public TextConnectorParams getDataSetConnectorParams() {
        return new TextConnectorParams();
    }

    public String getName() {
        return "Text (delimited and fixed width)";
    }

    public String getDisplayName() {
        return getName();
    }

    public String getVendor() {
        return "Solnolix";
    }

    public String getVersion() {
        return "5.0";
    }

    public String getXmlConfigFileName() {
        return "com/solnolix/etl/connector/text/text_config.xml";
    }

    public String getExt() {
        return "csv";
    }

    public String initQueryLabel() {
        return "Preprocessor";
    }

    public boolean canRead() {
        return true;
    }

    public boolean canWrite() {
        return true;
    }

    public boolean isFileConnector() {
        return true;
    }

    public boolean isTextFormat() {
        return true;
    }

    public boolean supportsNested() {
        return false;
    }

    public boolean supportsReadStreaming() {
        return true;
    }

    public boolean supportsWriteStreaming() {
        return true;
    }

    // ------------------------------------------------------------------ reading

    @Override
    public ConnectorResult populate(final TextConnectorParams params, final DataSet dataSet, final Driver driver)
            throws Exception {
        // Two callbacks go to populateFile. The first passes the data set to stream in a
        // TextStreamingPackage handled by this connector. The second opens a reader over the file
        // or the caller's input stream and reads it all.
        return populateFile(params, dataSet, driver,
                (input, theDriver) -> stream(new TextStreamingPackage(dataSet, theDriver, params), params.getAlias(), this),
                (input, theDriver) -> {
                    BufferedReader reader = null;

                    try {
                        reader = getReader(input.getFile(), params.getInputStream(), params.getEncoding(),
                                params.getPreprocessor(), params);

                        read(reader, dataSet, theDriver, params);
                    } finally {
                        // The reader and the input are closed even when reading fails. A failure
                        // to close the reader is only logged, so it does not replace the reading
                        // error.
                        if (reader != null)
                            try {
                                reader.close();
                            } catch (IOException ex) {
                                Logger.log(0, this, Resource.ERROR_GENERAL.getValue(), ex);
                            }

                        closeInput(params);
                    }

                    return null;
                });
    }

    /**
     * Reads every row of the text into the data set: the row of names (if any) gives the fields,
     * every other row a record, until max rows or the end row.
     */
    private void read(final Reader input, final DataSet dataSet, final Driver driver,
                      final TextConnectorParams params) throws Exception {
        // Holds the columns that have received a non-empty value. A column missing from the map
        // has no type yet; setUntypedFields makes it VARCHAR at the end.
        final Map<Integer, Boolean> types = new HashMap<Integer, Boolean>();
        // Passing -1 keeps the widths as written, so a single width stays a one-element array,
        // which split applies to every field of the line.
        final int[] lengths = getLengthArray(params, -1);
        final Iterator<String[]> rows = lengths != null && lengths.length > 0 ?
                new FixedWidthRows(input, lengths) : new DelimitedRows(input, getFormat(params, params.isSkipEmpty()));

        int row = 0;
        int index = 0;
        // With firstRow off no row of names is expected, and fields get generated names as records
        // arrive.
        boolean namesRead = !params.isFirstRow();

        while (rows.hasNext()) {
            final String[] values = rows.next();

            // row counts every row the iterator returns, skipped ones included, so start and end
            // rows are 1-based. For delimited text, empty lines may already have been dropped by
            // the parser when skipEmpty is set, since it becomes ignoreEmptyLines.
            row++;

            // Example: startRow 3 and endRow 5 read rows 3 to 5. The row of names, when expected,
            // is the first of these that is not skipped as empty.
            if (params.getStartRow() > 0 && row < params.getStartRow())
                continue;

            if (params.getEndRow() > 0 && row > params.getEndRow())
                break;

            if (params.isSkipEmpty() && isEmpty(values))
                continue;

            if (!namesRead) {
                addFields(dataSet, params, values, true);
                namesRead = true;

                continue;
            }

            // The limit is checked before a record is added, so maxRows 0 reads no records and a
            // negative maxRows means no limit.
            if (params.getMaxRows() >= 0 && dataSet.getAddedRecords() >= params.getMaxRows())
                break;

            // index counts every record passed to addRecord, including ones that then fail and are
            // skipped.
            index++;

            try {
                addRecord(dataSet, driver, params, types, values, index);
            } catch (Exception ex) {
                // With skipBad the row is logged with its values joined by the delimiter, and
                // reading goes on. Fields or types that addRecord set before the failure stay in
                // place.
                if (!params.isSkipBad())
                    throw ex;

                Logger.log(3, this, Utils.format(TextConnectorResource.PARSING_LINE_ERROR_TEXT_FILE.getValue(),
                        String.valueOf(row), String.join(params.getDelimiter(), values), ex.getMessage()), ex);
            }
        }

        // fromRow 0 applies the final typing to every record read.
        setUntypedFields(dataSet, driver, types, 0);
    }

    /**
     * A row with no values at all also counts as empty.
     */
    private static boolean isEmpty(final String[] values) {
        for (String value : values) {
            if (!Utils.isNothing(value))
                return false;
        }

        return true;
    }

    /**
     * The format of delimited text: the delimiter, the quote character (none when not set).
     */
    private static CSVFormat getFormat(final TextConnectorParams params, final boolean ignoreEmptyLines) {
        // Only the first character of the quote setting is used. A blank setting turns quoting
        // off, so quote characters are read as data.
        final String quote = params.getCharSeparator();

        // No header is set, so every line, including the row of names, comes back as a plain
        // record. With trailing delimiters not ignored, "a,b," yields three values, the last one
        // empty.
        return CSVFormat.Builder.create(CSVFormat.DEFAULT)
                .setDelimiter(params.getDelimiter())
                .setQuote(Utils.isNothing(quote) ? null : quote.charAt(0))
                .setIgnoreEmptyLines(ignoreEmptyLines)
                .setAllowMissingColumnNames(true)
                .setTrailingDelimiter(false)
                .build();
    }

    /**
     * Adds the fields named by the values (or generated names), from the current field count on.
     */
    private static void addFields(final DataSet dataSet, final TextConnectorParams params, final String[] names,
                                  final boolean fromNames) {
        // Starting at the current field count lets a longer row add only the missing columns: with
        // 3 fields and a 5-value row, fields 4 and 5 are added.
        for (int col = dataSet.getFieldCount(); col < names.length; col++) {
            String name = fromNames ? Utils.makeString(names[col]).trim() : null;

            // Blank names, and every name when fromNames is false, become the no-name prefix plus
            // the 1-based column number.
            if (Utils.isNothing(name))
                name = params.getNonameColumnName() + (col + 1);

            if (params.isConvertNameToSqlName())
                name = SqlUtils.getValidSqlName(name, "", true, new String[]{"\n", "\r"});

            // duplicate names get a number
            String theName = name;

            // Lookups use the upper-case name, so names that differ only in case collide. A second
            // "Id" becomes "Id1", and a third becomes "Id2".
            for (int ind = 1; dataSet.getFieldDef(theName.toUpperCase()) != null; ind++)
                theName = name + ind;

            final FieldDef fieldDef = new FieldDef();
            fieldDef.setName(theName.toUpperCase());
            // The upper-case form is the key used for lookups, while the real name keeps the
            // spelling that was read.
            fieldDef.setRealName(theName);

            dataSet.addField(fieldDef);
        }
    }

    /**
     * Turns the values of one row into a record: each value is typed (the field's type follows its
     * values) and added; fields are added for values beyond the last field.
     */
    private void addRecord(final DataSet dataSet, final Driver driver, final TextConnectorParams params,
                           final Map<Integer, Boolean> types, final String[] values, final int index)
            throws Exception {
        // A row with more values than fields adds fields, with generated names because these
        // values are data, not names.
        if (dataSet.getFieldCount() < values.length)
            addFields(dataSet, params, values, false);

        final DataSetRecord record = new DataSetRecord();
        final int count = dataSet.getFieldCount();

        for (int col = 0; col < count; col++) {
            final FieldDef fieldDef = dataSet.getFieldDef(col);

            // In a row shorter than the field list, the missing columns get null.
            String value = col < values.length ? values[col] : null;

            if (value != null && params.isTrimValue())
                value = value.trim();

            // With convertNull, the text null in any letter case becomes a null value.
            if (value != null && params.isConvertNull() && "null".equalsIgnoreCase(value))
                value = null;

            Object fldValue = null;

            // An empty string becomes null when nullIfEmpty is set or the column already has a
            // non-text type. Otherwise it stays "" until setUntypedFields clears it in columns
            // that end up non-text.
            if (value != null && value.isEmpty())
                fldValue = params.isNullIfEmpty() || (types.containsKey(col) && !fieldDef.isChar() && !fieldDef.isClob()) ?
                        null : "";
            else if (value != null) {
                // The text is converted using the parameters' settings, and allStrings keeps it as
                // text. getFieldType then picks the column type from the value's type, the field's
                // current type and whether the column had a type before.
                final TypeAndValue typeAndValue = SqlUtils.getTypeAndValue(value, params.getParams(),
                        params.isAllStrings());

                fldValue = typeAndValue.getValue();

                final int type = SqlUtils.getFieldType(typeAndValue.getType(), fieldDef.getSqlDataType(),
                        types.containsKey(col));

                // The driver's native type is looked up only when the SQL type is new or has
                // changed, so the first non-empty value of a column always sets it.
                if (!types.containsKey(col) || type != fieldDef.getSqlDataType()) {
                    fieldDef.setSqlDataType(type);
                    fieldDef.setNativeDataType(driver.getType(new FieldDef(type, null), null, null));
                }

                if (typeAndValue.isDecimal())
                    fieldDef.setHasDecimal(true);

                // The field size becomes the longest text seen, measured after trimming but before
                // conversion.
                if (value.length() > fieldDef.getFieldSize())
                    fieldDef.setFieldSize(value.length());

                types.put(col, true);
            }

            addValue(fldValue, record, dataSet);

            // The callback sees each field right after its value is added, before the record goes
            // to addRecordRead.
            if (params.getAddFieldValueCallback() != null)
                params.getAddFieldValueCallback().onAddFieldValue(dataSet, driver, record, fieldDef);
        }

        addRecordRead(params, dataSet, driver, record, index);
    }

    /**
     * Fields that got no value are text; in fields of other types empty values (of the records
     * from fromRow on) are null.
     */
    private static void setUntypedFields(final DataSet dataSet, final Driver driver, final Map<Integer, Boolean> types,
                                         final int fromRow) {
        for (int col = 0; col < dataSet.getFieldCount(); col++) {
            final FieldDef fieldDef = dataSet.getFieldDef(col);

            // Columns that never got a non-empty value become VARCHAR, even if all their values
            // were empty or missing.
            if (!types.containsKey(col)) {
                fieldDef.setSqlDataType(Types.VARCHAR);
                fieldDef.setNativeDataType(driver.getType(new FieldDef(Types.VARCHAR, null), null, null));
            } else if (!fieldDef.isChar() && !fieldDef.isClob()) {
                // Empty strings kept while a column's type was unknown become null once the column
                // is known to be non-text. fromRow limits this to the records a stream message has
                // just added.
                for (int row = fromRow; row < dataSet.getRecordCount(); row++) {
                    final DataSetRecord record = dataSet.getRecord(row);

                    if (col < record.size() && "".equals(record.get(col)))
                        record.set(col, null);
                }
            }
        }
    }

    /**
     * Rows of delimited text.
     */
    private static final class DelimitedRows implements Iterator<String[]> {
        private final Iterator<CSVRecord> _records;

        private DelimitedRows(final Reader input, final CSVFormat format) throws IOException {
            // The whole reader goes to one CSVParser, whose iterator parses records as it
            // advances.
            _records = CSVParser.parse(input, format).iterator();
        }

        @Override
        public boolean hasNext() {
            return _records.hasNext();
        }

        @Override
        public String[] next() {
            return _records.next().values();
        }
    }

    /**
     * Rows of fixed width text: each line is cut at the widths; the rest of a line beyond the last
     * width is dropped, except that a single width applies to every field of the line.
     */
    private static final class FixedWidthRows implements Iterator<String[]> {
        private final BufferedReader _input;
        private final int[] _lengths;
        /**
         * Holds a line that hasNext read and next has not yet returned, so repeated hasNext calls
         * read nothing further.
         */
        private String _line;

        private FixedWidthRows(final Reader input, final int[] lengths) {
            _input = input instanceof BufferedReader ? (BufferedReader) input : new BufferedReader(input);
            _lengths = lengths;
        }

        @Override
        public boolean hasNext() {
            if (_line == null) {
                try {
                    _line = _input.readLine();
                } catch (IOException ex) {
                    // Iterator methods cannot throw IOException, so a read failure is wrapped in
                    // IllegalStateException.
                    throw new IllegalStateException(ex);
                }
            }

            return _line != null;
        }

        @Override
        public String[] next() {
            // Fetches the line through hasNext when the caller has not called it first.
            hasNext();

            final String line = _line;
            _line = null;

            return split(line, _lengths);
        }
    }

    private static String[] split(final String line, final int[] lengths) {
        // An empty line gives no values, which both readers then treat as an empty row.
        if (line.isEmpty())
            return new String[0];

        final List<String> values = new ArrayList<String>();
        int pos = 0;

        // With one width, the loop runs until the line is used up: width 3 on "abcdefgh" gives
        // "abc", "def", "gh". With several widths, text past their sum is dropped.
        for (int col = 0; col < lengths.length || lengths.length == 1; col++) {
            if (pos >= line.length())
                break;

            final int end = Math.min(pos + lengths[Math.min(col, lengths.length - 1)], line.length());

            // Each piece is trimmed, so padding spaces are lost and a blank piece becomes an empty
            // string.
            values.add(line.substring(pos, end).trim());
            pos = end;
        }

        return values.toArray(new String[0]);
    }

    // ------------------------------------------------------------------ streaming

    /**
     * Parses one message (one or more rows of text, no row of names) into records.
     */
    @Override
    public boolean consume(final TextStreamingPackage streamingPackage, final Object message, final AtomicLong row)
            throws Exception {
        final DataSet dataSet = streamingPackage.getDataSet();
        final TextConnectorParams params = streamingPackage.getParams();

        // The data is created on the first call, even for a null message, which adds no records.
        if (dataSet.getData() == null)
            dataSet.setData(new DataSetData());

        if (message == null)
            return true;

        // Marks where this message's records start, so the empty-to-null pass touches only them.
        // The types map in the package is shared across messages, so column types keep changing as
        // messages arrive.
        final int fromRow = dataSet.getRecordCount();
        // Byte messages are decoded with the parameters' encoding (UTF-8 when blank); other
        // objects are read through toString.
        final Reader input = new StringReader(message instanceof byte[] ?
                new String((byte[]) message, charset(params)) : message.toString());

        final int[] lengths = streamingPackage.getLengthArray();
        // The package may carry a prepared format. Otherwise empty lines are always ignored.
        final Iterator<String[]> rows = lengths != null && lengths.length > 0 ? new FixedWidthRows(input, lengths) :
                new DelimitedRows(input, streamingPackage.getFormat() != null ? streamingPackage.getFormat() :
                        getFormat(params, true));

        while (rows.hasNext()) {
            final String[] values = rows.next();

            // Rows whose values are all blank are skipped here whatever skipEmpty says, and no row
            // is taken as names.
            if (isEmpty(values))
                continue;

            // Going past maxRows ends the stream with an exception instead of skipping records. A
            // negative maxRows means no limit.
            if (params.getMaxRows() >= 0 && dataSet.getAddedRecords() >= params.getMaxRows())
                throw new Exception(TextConnectorParams.MAX_ROWS_EXCEEDED_MSG);

            // The record index is one more than the counter passed in. The counter itself is not
            // advanced here.
            addRecord(dataSet, streamingPackage.getDriver(), params, streamingPackage.getTypes(), values,
                    (int) row.get() + 1);
        }

        setUntypedFields(dataSet, streamingPackage.getDriver(), streamingPackage.getTypes(), fromRow);

        return true;
    }

    @Override
    public void closeStream(final TextStreamingPackage streamingPackage) {
    }

    /**
     * Each record written gets its own output from the streaming transport.
     */
    @Override
    public void startStream(final TextProducerPackage producerPackage) throws Exception {
        final TextConnectorParams params = producerPackage.getParams();

        // The stream and writer set here are the ones writeLine writes to and endStream closes.
        params.setOutputStream(params.getIoProcessor().getOutputStream(null));
        params.setWriter(new BufferedWriter(new OutputStreamWriter(params.getOutputStream(), charset(params))));
    }

    @Override
    public void beforeStream(final TextProducerPackage producerPackage) throws Exception {
        final TextConnectorParams params = producerPackage.getParams();

        // Pushes any buffered text into the output stream.
        if (params.getWriter() != null)
            params.getWriter().flush();
    }

    @Override
    public void endStream(final TextProducerPackage producerPackage) throws Exception {
        final TextConnectorParams params = producerPackage.getParams();

        // The writer is closed before the stream so its buffer reaches the stream first. Both are
        // cleared so the next record starts with no output.
        if (params.getWriter() != null) {
            params.getWriter().close();
            params.setWriter(null);
        }

        if (params.getOutputStream() != null) {
            params.getOutputStream().close();
            params.setOutputStream(null);
        }
    }

    // ------------------------------------------------------------------ writing

    @Override
    public ConnectorResult persist(final TextConnectorParams params, final DataSet dataSet, final Driver driver)
            throws Exception {
        return persistFile(params, dataSet, driver);
    }

    /**
     * Opens the output (the caller's stream, a local file, a direct or another transport) and
     * writes the row of names. A streaming transport is only prepared: each record gets its own
     * output.
     */
    @Override
    public void prePersist(final TextConnectorParams params, final DataSet dataSet, final Driver driver)
            throws Exception {
        // When openOutput returns false, no writer is made and no row of names is written, but the
        // pre-persist step is still marked as done.
        if (!openOutput(params, dataSet, driver, params.getExt())) {
            params.setPrePersistOccured(true);

            return;
        }

        params.setWriter(new BufferedWriter(new OutputStreamWriter(params.getOutputStream(), charset(params))));

        // Names and values both skip hidden fields, so they line up. Fixed widths are therefore
        // indexed by position among the visible fields, not by field index.
        if (params.isFirstRow()) {
            final int[] lengths = getLengthArray(params, dataSet.getFieldCount());
            final List<String> names = new ArrayList<String>();

            for (int col = 0; col < dataSet.getFieldCount(); col++) {
                if (dataSet.getFieldDef(col).isVisible())
                    names.add(dataSet.getFieldDef(col).getNameToPersist());
            }

            writeLine(params, names, lengths);
        }

        params.setPrePersistOccured(true);
    }

    private static Charset charset(final TextConnectorParams params) {
        // A blank encoding means UTF-8. An unknown name makes Charset.forName throw.
        return Utils.isNothing(params.getEncoding()) ? StandardCharsets.UTF_8 : Charset.forName(params.getEncoding().trim());
    }

    @Override
    public void inlinePersist(final TextConnectorParams params, final DataSet dataSet, final Driver driver,
                              final DataSetRecord record, final int row, final int records) throws Exception {
        if (record == null)
            return;

        final boolean isStreaming = params.isCurrentStreaming();
        TextProducerPackage producerPackage = null;

        if (isStreaming) {
            // Each record gets a package keyed by its unique id, with the record's target or else
            // the data set's owner name. startStream then opens a new output for it.
            producerPackage = new TextProducerPackage(params, record.getUniqueId(),
                    record.getTarget() != null ? record.getTarget() : dataSet.getOwnerName());

            startStream(producerPackage);
        }

        final int[] lengths = getLengthArray(params, dataSet.getFieldCount());
        final List<String> values = new ArrayList<String>();

        for (int col = 0; col < dataSet.getFieldCount(); col++) {
            final FieldDef fieldDef = dataSet.getFieldDef(col);

            if (!fieldDef.isVisible())
                continue;

            // A record shorter than the field list writes null for the missing columns.
            final Object fieldValue = col < record.size() ? record.get(col) : null;
            final String value;

            // Nested data sets are written as their JSON text. Other values go through the data
            // set's encoding, with the encode flag set for blobs, or for everything when
            // encodeClob is on.
            if (fieldValue instanceof DataSet)
                value = JsonConnector.asString((DataSet) fieldValue, driver);
            else
                value = fieldValue == null ? null : dataSet.encode(fieldDef, fieldValue, driver, params.getParams(),
                        params.isEncodeClob() || SqlUtils.isBlob(fieldDef.getSqlDataType()), params.isBooleanAsNumber());

            values.add(value);
        }

        writeLine(params, values, lengths);

        // The written line is handed on through the IO processor cast to StreamingProcessor, which
        // the current streaming setting requires it to be.
        if (isStreaming)
            ((StreamingProcessor) params.getIoProcessor()).stream(this, producerPackage);

        // Progress is logged every logStep rows, so logStep 100 logs rows 0, 100 and 200. A
        // negative row or record count turns logging off.
        if (row >= 0 && records >= 0 && !params.isSilent() && params.getLogStep() > 0 && row % params.getLogStep() == 0)
            Logger.log(0, EtlLogger.class, dataSet.getName() + ": " + EtlResource.PERSITING_RECORD.getValue() + row
                    + " out of " + records);
    }

    /**
     * Writes one line: the values padded (or cut) to the widths of fixed width text, else joined by
     * the delimiter, quoted when they hold the delimiter, the quote character or a line break.
     */
    private static void writeLine(final TextConnectorParams params, final List<String> values, final int[] lengths)
            throws IOException {
        final Writer writer = params.getWriter();
        final StringBuilder line = new StringBuilder();

        // Fixed width values are padded with spaces or cut to their width, and line breaks become
        // spaces so a record stays on one line. With width 5, "ab" gives "ab   " and "abcdefg"
        // gives "abcde".
        if (lengths != null && lengths.length > 0) {
            for (int col = 0; col < values.size(); col++) {
                final String value = Utils.makeString(values.get(col)).replaceAll("[\\r\\n]", " ");
                final int length = lengths[Math.min(col, lengths.length - 1)];

                line.append(value.length() > length ? value.substring(0, length) : value);

                for (int i = value.length(); i < length; i++)
                    line.append(' ');
            }
        } else {
            final String delimiter = params.getDelimiter();
            final String quote = params.getCharSeparator();

            for (int col = 0; col < values.size(); col++) {
                if (col > 0)
                    line.append(delimiter);

                final String value = Utils.makeString(values.get(col));

                // Quoting needs a quote character and doubles the quotes inside: with quote " and
                // delimiter ",", the value a,"b is written as "a,""b".
                if (!Utils.isNothing(quote) && (value.contains(delimiter) || value.contains(quote.substring(0, 1))
                        || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)) {
                    final String q = quote.substring(0, 1);

                    line.append(q).append(value.replace(q, q + q)).append(q);
                } else
                    line.append(value);
            }
        }

        writer.write(line.toString());
        // The line separator from the parameters follows every line, the last one included.
        writer.write(params.getLineSeparator());
    }

    @Override
    public void postPersist(final TextConnectorParams params, final DataSet dataSet, final Driver driver)
            throws Exception {
        // The writer is closed or flushed before basePostPersist runs, so all text has been
        // written by then.
        closeWriter(params);

        basePostPersist(params, dataSet, driver);
    }

    /**
     * Closes the writer; a stream the connector does not close (the caller's) is only flushed.
     */
    private static void closeWriter(final TextConnectorParams params) throws IOException {
        final Writer writer = params.getWriter();

        if (writer == null)
            return;

        // The writer is cleared first, so a second call, as when postPersist is followed by
        // cleanUp, does nothing.
        params.setWriter(null);

        // When the output is not to be closed, as with a caller's stream, it is only flushed and
        // stays open.
        if (params.isCloseOutput())
            writer.close();
        else
            writer.flush();
    }

    @Override
    public void cleanUp(final TextConnectorParams params, final DataSet dataSet, final Driver driver)
            throws Exception {
        // closeOutput runs even if closing the writer throws.
        try {
            closeWriter(params);
        } finally {
            closeOutput(params);
        }
    }

    @Override
    public ConnectorResult writeMetaData(final TextConnectorParams params, final DataSet dataSet, final Driver driver)
            throws Exception {
        return new ConnectorResult();
    }
}
