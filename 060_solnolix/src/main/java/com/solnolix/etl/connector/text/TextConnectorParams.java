package com.solnolix.etl.connector.text;

import com.solnolix.cache.CacheProvider;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.connector.DataSetConnectorParams;
import com.solnolix.etl.connector.FileConnectorParams;
import com.solnolix.etl.driver.Driver;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Settings of the text connector: delimited text (CSV and the like) or, when field lengths are
 * set, fixed width text.
 * <p>
 * Properties of the connection (init(Alias), init(Map)): delimiter (a character or tab, comma,
 * semicolon, pipe, space), charseparator (quote character; empty for none), firstrow (the first
 * row holds the field names), lineseparator (s, u or w), skipempty, skipbad, fieldlengths (widths
 * of the fixed width fields, e.g. "10,5,20"), startrow, endrow (one based), nonamecolumnname,
 * extension, charencoding, plus those of FileConnectorParams. init(ObjectStorage) reads the same
 * names with the prefix "text".
 */
public class TextConnectorParams extends FileConnectorParams {
    public static final String PREFIX = "text";
    public static final String DELIMITER_PROP = "delimiter";
    public static final String CHAR_SEPARATOR_PROP = "charseparator";
    public static final String FIRST_ROW_PROP = "firstrow";
    public static final String LINE_SEPARATOR_PROP = "lineseparator";
    public static final String SKIP_EMPTY_PROP = "skipempty";
    public static final String SKIP_BAD_PROP = "skipbad";
    public static final String FIELD_LENGTHS_PROP = "fieldlengths";
    public static final String START_ROW_PROP = "startrow";
    public static final String END_ROW_PROP = "endrow";
    public static final String NONAME_COLUMN_NAME_PROP = "nonamecolumnname";
    public static final String EXTENSION_PROP = "extension";

    /**
     * Codes of the line separator: system, UNIX, Windows.
     */
    public static final String SYSTEM_LINE_SEPARATOR = "s";
    public static final String UNIX_LINE_SEPARATOR = "u";
    public static final String WINDOWS_LINE_SEPARATOR = "w";

    public static final String DEFAULT_DELIMITER = ",";
    public static final String DEFAULT_CHAR_SEPARATOR = "\"";

    private static final Map<String, String> DELIMS = new HashMap<String, String>();

    static {
        DELIMS.put("tab", "\t");
        DELIMS.put("comma", ",");
        DELIMS.put("semicolon", ";");
        DELIMS.put("pipe", "|");
        DELIMS.put("space", " ");
    }

    private String _delimiter = DEFAULT_DELIMITER;
    private String _charSeparator = DEFAULT_CHAR_SEPARATOR;
    private boolean _firstRow = true;
    private String _lineSeparator = SYSTEM_LINE_SEPARATOR;
    private boolean _skipEmpty = true;
    private boolean _skipBad;
    private String _fieldLengths;
    private int _startRow = -1;
    private int _endRow = -1;
    private String _nonameColumnName;
    private String _ext;
    private String _preprocessor;

    private Writer _writer;

    /**
     * No cache, silent, no progress messages.
     */
    public TextConnectorParams() {
        this(null, true, -1);
    }

    /**
     * @param cacheProvider cache to use when data is loaded into memory, or null
     * @param silent        true to print no messages while the connector runs
     * @param logStep       print a progress message every logStep records; -1 or less for none
     */
    public TextConnectorParams(final CacheProvider<String, Object> cacheProvider, final boolean silent,
                               final int logStep) {
        super(cacheProvider, silent, logStep);
    }

    @Override
    public DataSetConnectorParams copy() {
        final TextConnectorParams params = copyTo(new TextConnectorParams());

        params.setEncoding(getEncoding());
        params.setBooleanAsNumber(isBooleanAsNumber());
        params.setEncodeClob(isEncodeClob());
        params.setSplitBy(getSplitBy());
        params.setCdata(getCdata());

        params.setDelimiter(_delimiter);
        params.setCharSeparator(getCharSeparator());
        params.setFirstRow(isFirstRow());
        params.setLineSeparator(_lineSeparator);
        params.setSkipEmpty(isSkipEmpty());
        params.setSkipBad(isSkipBad());
        params.setFieldLengths(getFieldLengths());
        params.setStartRow(getStartRow());
        params.setEndRow(getEndRow());
        params.setNonameColumnName(_nonameColumnName);
        params.setExt(_ext);
        params.setPreprocessor(getPreprocessor());

        return params;
    }

    @Override
    public String getPropsHint() {
        return "Use this field to set delimiter, quote character, field lengths and other properties. " +
                "Click on [...] button to open properties editor";
    }

    @Override
    public String getPropsWizardResource(final Driver driver, final String connectionDriver) {
        return "com/solnolix/etl/connector/text/text_props.xml";
    }

    /**
     * Takes the settings of the connection; its initial query is the preprocessor.
     */
    @Override
    public void init(final Alias alias) {
        if (alias == null)
            return;

        super.init(alias);

        setPreprocessor(alias.getInitSql());

        final Properties props = Utils.getProperties(alias.getParams());

        setDelimiter(props.getProperty(DELIMITER_PROP, DEFAULT_DELIMITER));
        setCharSeparator(props.getProperty(CHAR_SEPARATOR_PROP, DEFAULT_CHAR_SEPARATOR));
        setFirstRow(Utils.str2Bool(props.getProperty(FIRST_ROW_PROP), true));
        setLineSeparator(props.getProperty(LINE_SEPARATOR_PROP));
        setSkipEmpty(Utils.str2Bool(props.getProperty(SKIP_EMPTY_PROP), true));
        setSkipBad(Utils.str2Bool(props.getProperty(SKIP_BAD_PROP), false));
        setFieldLengths(props.getProperty(FIELD_LENGTHS_PROP));
        setStartRow(Utils.str2Int(props.getProperty(START_ROW_PROP), -1));
        setEndRow(Utils.str2Int(props.getProperty(END_ROW_PROP), -1));
        setNonameColumnName(props.getProperty(NONAME_COLUMN_NAME_PROP));
        setExt(props.getProperty(EXTENSION_PROP));
    }

    /**
     * Takes the settings present in the pairs; settings without a pair keep their value.
     */
    @Override
    public void init(final Map<String, String> props) {
        if (props == null || props.isEmpty())
            return;

        super.init(props);

        if (props.containsKey(DELIMITER_PROP))
            setDelimiter(props.get(DELIMITER_PROP));
        if (props.containsKey(CHAR_SEPARATOR_PROP))
            setCharSeparator(props.get(CHAR_SEPARATOR_PROP));
        if (props.containsKey(LINE_SEPARATOR_PROP))
            setLineSeparator(props.get(LINE_SEPARATOR_PROP));
        if (props.containsKey(FIELD_LENGTHS_PROP))
            setFieldLengths(props.get(FIELD_LENGTHS_PROP));
        if (props.containsKey(NONAME_COLUMN_NAME_PROP))
            setNonameColumnName(props.get(NONAME_COLUMN_NAME_PROP));
        if (props.containsKey(EXTENSION_PROP))
            setExt(props.get(EXTENSION_PROP));

        setFirstRow(Utils.str2Bool(props.get(FIRST_ROW_PROP), isFirstRow()));
        setSkipEmpty(Utils.str2Bool(props.get(SKIP_EMPTY_PROP), isSkipEmpty()));
        setSkipBad(Utils.str2Bool(props.get(SKIP_BAD_PROP), isSkipBad()));
        setStartRow(Utils.str2Int(props.get(START_ROW_PROP), getStartRow()));
        setEndRow(Utils.str2Int(props.get(END_ROW_PROP), getEndRow()));
    }

    /**
     * Takes the settings of a dialog; the names carry the prefix "text" (e.g. "textdelimiter"),
     * except "forsql".
     */
    @Override
    public void init(final ObjectStorage storage) {
        if (storage == null)
            return;

        initFile(storage, PREFIX);
        setEncoding(storage.getString(PREFIX + ENCODING_PROP));
        setParseDates(Utils.str2Bool(storage.getString(PREFIX + PARSE_DATES_PROP), false));
        setAllStrings(Utils.str2Bool(storage.getString(PREFIX + ALL_STRINGS_PROP), false));

        final String delimiter = storage.getString(PREFIX + DELIMITER_PROP);
        setDelimiter(Utils.isNothing(delimiter) && !" ".equals(delimiter) && !"\t".equals(delimiter) ?
                DEFAULT_DELIMITER : delimiter);
        setCharSeparator(storage.getString(PREFIX + CHAR_SEPARATOR_PROP));
        setFirstRow(Utils.str2Bool(storage.getString(PREFIX + FIRST_ROW_PROP), true));
        setLineSeparator(storage.getString(PREFIX + LINE_SEPARATOR_PROP));
        setSkipEmpty(Utils.str2Bool(storage.getString(PREFIX + SKIP_EMPTY_PROP), true));
        setSkipBad(Utils.str2Bool(storage.getString(PREFIX + SKIP_BAD_PROP), false));
        setStartRow(Utils.str2Int(storage.getString(PREFIX + START_ROW_PROP), -1));
        setEndRow(Utils.str2Int(storage.getString(PREFIX + END_ROW_PROP), -1));
        setNonameColumnName(storage.getString(PREFIX + NONAME_COLUMN_NAME_PROP));
        setFieldLengths(storage.getString(PREFIX + FIELD_LENGTHS_PROP));
        setExt(storage.getString(PREFIX + EXTENSION_PROP));
    }

    /**
     * @return the field delimiter: the character(s) set, the names tab, comma, semicolon, pipe and
     * space turned into their characters; "," when none is set.
     */
    public String getDelimiter() {
        if (_delimiter == null || _delimiter.isEmpty())
            return DEFAULT_DELIMITER;

        final String delim = DELIMS.get(_delimiter.trim().toLowerCase());

        return delim != null ? delim : _delimiter;
    }

    public void setDelimiter(final String value) {
        _delimiter = value;
    }

    /**
     * @return the quote character of the values, or null/empty for none.
     */
    public String getCharSeparator() {
        return _charSeparator;
    }

    public void setCharSeparator(final String value) {
        _charSeparator = value;
    }

    /**
     * @return true if the first row holds the field names (read and written).
     */
    public boolean isFirstRow() {
        return _firstRow;
    }

    public void setFirstRow(final boolean value) {
        _firstRow = value;
    }

    /**
     * @return the characters that end a written line.
     */
    public String getLineSeparator() {
        if (WINDOWS_LINE_SEPARATOR.equalsIgnoreCase(_lineSeparator))
            return "\r\n";

        if (UNIX_LINE_SEPARATOR.equalsIgnoreCase(_lineSeparator))
            return "\n";

        return Utils.NEWLINE;
    }

    /**
     * @param value s (system), u (UNIX) or w (Windows); anything else means system
     */
    public void setLineSeparator(final String value) {
        _lineSeparator = Utils.isNothing(value) ? SYSTEM_LINE_SEPARATOR : value.trim();
    }

    /**
     * @return true if empty lines are skipped when reading.
     */
    public boolean isSkipEmpty() {
        return _skipEmpty;
    }

    public void setSkipEmpty(final boolean value) {
        _skipEmpty = value;
    }

    /**
     * @return true if a line that cannot be read is logged and skipped instead of failing.
     */
    public boolean isSkipBad() {
        return _skipBad;
    }

    public void setSkipBad(final boolean value) {
        _skipBad = value;
    }

    /**
     * @return the widths of the fixed width fields ("10,5,20"), or null for delimited text.
     */
    public String getFieldLengths() {
        return _fieldLengths;
    }

    public void setFieldLengths(final String value) {
        _fieldLengths = value;
    }

    /**
     * @return the first row read (one based, counting the names row); 0 or less from the start.
     */
    public int getStartRow() {
        return _startRow;
    }

    public void setStartRow(final int value) {
        _startRow = value;
    }

    /**
     * @return the last row read (one based); 0 or less to the end.
     */
    public int getEndRow() {
        return _endRow;
    }

    public void setEndRow(final int value) {
        _endRow = value;
    }

    /**
     * @return the base of the names of fields without a name ("column" unless set).
     */
    public String getNonameColumnName() {
        return Utils.isNothing(_nonameColumnName) ? "column" : _nonameColumnName;
    }

    public void setNonameColumnName(final String value) {
        _nonameColumnName = value;
    }

    /**
     * @return the extension of the files, with the dot; ".csv" for delimited text without one set,
     * ".txt" for fixed width text.
     */
    public String getExt() {
        if (Utils.isNothing(_ext))
            return Utils.isNothing(_fieldLengths) ? ".csv" : ".txt";

        final String ext = _ext.trim();

        return ext.startsWith(".") ? ext : "." + ext;
    }

    public void setExt(final String value) {
        _ext = value;
    }

    /**
     * @return JavaScript that gets the text read as "message" and returns the text to parse, or
     * null.
     */
    public String getPreprocessor() {
        return _preprocessor;
    }

    public void setPreprocessor(final String value) {
        _preprocessor = value;
    }

    public Writer getWriter() {
        return _writer;
    }

    public void setWriter(final Writer value) {
        _writer = value;
    }
}
