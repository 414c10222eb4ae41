package com.solnolix.etl.connector.text;

import com.solnolix.cache.CacheProvider;
import com.solnolix.config.SystemConfig;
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
import java.util.concurrent.atomic.AtomicInteger;

/**
 * KeyValueConnectorParams extends FileConnectorParams and holds all params
 * required to read and write KeyValue formatted files.
 * <p>
 * Field or attribute delimiter is used to extract raw data for the column. Line
 * separator is used as a row delimiter
 */
public class KeyValueConnectorParams extends FileConnectorParams {
    /**
     * Property keys below are read by the init methods. The ObjectStorage variant prefixes each
     * key with PREFIX, so "delimiter" is looked up as "keyvaluedelimiter".
     */
    public static final String TEXT_ENCODING_PROP = "charencoding";
    /**
     * Maps delimiter names to characters for getRealDelimiter. A delimiter not listed here is used
     * literally.
     */
    private static final Map<String, String> DELIMS = new HashMap<String, String>();
    /**
     * setLineSeparator stores only one of these three codes, and getLineSeparator turns the code
     * into the actual characters.
     */
    public static final String UNIX_LINE_SEPARATOR = "u";
    public static final String WINDOWS_LINE_SEPARATOR = "w";
    public static final String SYSTEM_LINE_SEPARATOR = "s";
    public static final String PREFIX = "keyvalue";
    public static final String LINESEPARATOR_PROP = "lineseparator";
    public static final String DELIMETER_PROP = "delimiter";
    public static final String SKIP_EMPTY_PROP = "skipempty";
    public static final String SKIP_BAD_PROP = "skipbad";
    public static final String SKIP_DATASET_ROW_PROP = "skipdatasetrow";
    public static final String SKIP_DATASET_COLUMN_PROP = "skipdatasetcolumn";
    public static final String MAX_ROWS_IN_FILE_PROP = "maxrowsinfile";
    public static final String TRANSFORMATION_TYPE_PROP = "transformation";
    public static final String START_ROW_PROP = "startrow";
    public static final String END_ROW_PROP = "endrow";
    public static final String NONAME_COLUMN_NAME_PROP = "nonamecolumnname";
    public static final String EXTENSION_PROP = "extension";
    public static final String IGNORE_BOM_PROP = "ignorebom";

    static {
        DELIMS.put("tab", "\t");
        DELIMS.put("amp", "&");
        DELIMS.put("less", "<");
        DELIMS.put("space", " ");
    }

    private String _delimiter;

    private String _ext;

    private boolean _skipEmpty;

    private boolean skipBad;

    private boolean _skipDataSetRow;

    private boolean _skipDataSetField;

    private String _lineSeparator;

    private Writer _output;

    /**
     * init falls back to -1 when the property is absent.
     */
    private int maxRowsInFile = -1;

    /**
     * The batch counters are handed out as live AtomicInteger instances. setCleanUpPersistOccurred
     * resets them to 0, and copy does not carry them over.
     */
    private AtomicInteger batchNumber = new AtomicInteger(0);

    private AtomicInteger currentBatchRow = new AtomicInteger(0);

    public static final String FILTER_TRANSFORMATION = "filter";

    public static final String PREPROCESSOR_TRANSFORMATION  = "preprocessor";

    private String filter;

    private String transformationType;

    /**
     * init falls back to -1 for both start and end row when the property is absent.
     */
    private int startRow = -1;

    private int endRow = -1;

    /**
     * getNonameColumnName also returns "column" whenever this value is null or blank.
     */
    private String nonameColumnName = "column";

    private boolean ignoreBom = true;


    /**
     * No cache provider, silent, log step -1 and a null delimiter. The delimiter stays null until
     * an init method or setDelimiter assigns one.
     */
    public KeyValueConnectorParams() {
        this(null, true, -1, null, false);
    }

    /**
     * KeyValueConnectorParams constructor.
     *
     * @param silent         silent
     * @param cacheProvider   the cache provider.
     * @param logStep        logging step
     */
    public KeyValueConnectorParams(
            final CacheProvider<String, Object> cacheProvider, final boolean silent,
            final int logStep) {
        // The delimiter is left null here. init or setDelimiter must supply it before
        // getRealDelimiter is useful.
        this(cacheProvider, silent, logStep, null, true);
    }

    public KeyValueConnectorParams(
            final CacheProvider<String, Object> cacheProvider,
            final boolean silent, final int logStep, final String delimiter,
            final boolean persistMetaData) {
        super(cacheProvider, silent, logStep);

        _ext = null;
        _delimiter = delimiter;
        _skipEmpty = true;
        skipBad = false;
        _output = null;
        // Holds the code "s", not a separator. getLineSeparator resolves it to the JVM line
        // separator.
        _lineSeparator = SYSTEM_LINE_SEPARATOR;
        _skipDataSetRow = false;
        _skipDataSetField = false;
        filter = null;
        transformationType = FILTER_TRANSFORMATION;

        setIgnoreBom(true);
    }

    /**
     * Copies configuration only. The writer, the batch counters and the constructor arguments are
     * not copied, so the copy has no cache provider and is silent.
     */
    public DataSetConnectorParams copy() {
        KeyValueConnectorParams params = new KeyValueConnectorParams();

        params.setFileNameRequired(isFileNameRequired());
        params.setFileName(getFileName());
        params.setDelimiter(getDelimiter());
        // Passes the raw code rather than getLineSeparator(). A resolved value such as "\r\n" is
        // not one of the three codes, so the setter would replace it with "s".
        params.setLineSeparator(_lineSeparator);
        params.setSkipEmpty(isSkipEmpty());
        params.setSkipBad(isSkipBad());
        params.setSkipDataSetRow(isSkipDataSetRow());
        params.setSkipDataSetField(isSkipDataSetField());
        params.setDateFormat(getDateFormat());
        params.setDateTimeFormat(getDateTimeFormat());
        params.setTimeFormat(getTimeFormat());
        params.setUseSelectedDataSet(useSelectedDataSet());
        params.setSplitBy(getSplitBy());
        params.setSuffix(getSuffix());
        params.setEncoding(getEncoding());
        params.setTransport(getTransport());
        params.setUserId(getUserId());
        params.setPassword(getPassword());
        params.setParseDates(isParseDates());
        params.setConvertNull(isConvertNull());
        params.setTrimValue(isTrimValue());
        params.setCdata(getCdata());
        params.setMaxRowsInFile(getMaxRowsInFile());

        params.setFilter(getFilter());
        params.setTransformationType(getTransformationType());
        params.setStartRow(getStartRow());
        params.setEndRow(getEndRow());
        params.setNonameColumnName(getNonameColumnName());
        params.setExt(getExt());
        params.setIgnoreBom(isIgnoreBom());

        return params;
    }

    public AtomicInteger getBatchNumber() {
        return batchNumber;
    }

    public AtomicInteger getCurrentBatchRow() {
        return currentBatchRow;
    }

    /**
     * Null or blank becomes "&", but a single space or tab is kept as is. For example, "" gives
     * "&" and "\t" stays "\t".
     */
    private String getDelim(final String delimiter) {
        if (!" ".equals(delimiter) && !"\t".equals(delimiter)
                && Utils.isNothing(delimiter))
            return "&";

        return delimiter;
    }

    /**
     * Gets field or attribute delimiter. Delimiter is used to extract raw data
     * for the column.
     *
     * @return the field or attribute delimiter.
     */
    public String getDelimiter() {
        return _delimiter;
    }

    /**
     * Gets the default file extension.
     *
     * @return the default file extension.
     */
    public String getExt() {
        // Null or blank gives ".txt", and a leading dot is added when missing. For example, "csv"
        // gives ".csv" and " .log " gives ".log".
        if (Utils.isNothing(_ext))
            return ".txt";

        String ext = _ext.trim();
        if (ext.startsWith(".")) {
            return ext;
        }

        return "." + ext;
    }

    /**
     * Gets line separator. Line separator is used as a row delimiter.
     * <p>
     * If the value set in {@link com.solnolix.etl.connector.text.KeyValueConnectorParams#_lineSeparator}
     * is {@link com.solnolix.etl.connector.text.KeyValueConnectorParams#SYSTEM_LINE_SEPARATOR}, returns
     * JVM default line separator. If the value set in {@link com.solnolix.etl.connector.text.KeyValueConnectorParams#_lineSeparator} is
     * {@link com.solnolix.etl.connector.text.KeyValueConnectorParams#WINDOWS_LINE_SEPARATOR} returns
     * Windows line separator. If the value set in {@link com.solnolix.etl.connector.text.KeyValueConnectorParams#_lineSeparator} is
     * {@link com.solnolix.etl.connector.text.KeyValueConnectorParams#UNIX_LINE_SEPARATOR},  returns
     * UNIX line separator. If the value set in {@link com.solnolix.etl.connector.text.KeyValueConnectorParams#_lineSeparator} does not match
     * any of the 3 values above, just returns the value of {@link com.solnolix.etl.connector.text.KeyValueConnectorParams#_lineSeparator}
     *
     * @return the line separator.
     */
    public String getLineSeparator() {
        // The stored code is matched ignoring case, so "W" also yields "\r\n".
        if (SYSTEM_LINE_SEPARATOR.equalsIgnoreCase(_lineSeparator)) {
            return Utils.NEWLINE;
        }

        if (WINDOWS_LINE_SEPARATOR.equalsIgnoreCase(_lineSeparator)) {
            return "\r\n";
        }

        if (UNIX_LINE_SEPARATOR.equalsIgnoreCase(_lineSeparator)) {
            return "\n";
        }

        return _lineSeparator;
    }

    public int getMaxRowsInFile() {
        return maxRowsInFile;
    }

    public String getPropsHint() {
        return "Use this field to set delimiter and other properties. Click on [...] button to open properties editor";
    }

    public String getPropsWizardResource(Driver srcDriver, String srcDataSetName) {
        return "com/solnolix/etl/connector/text/keyvalue_props.xml";
    }

    /**
     * Gets the real delimiter. Replaces the names tab, amp, less and space
     * with the tab, ampersand, less-than and space characters.
     *
     * @return the real delimiter.
     */
    public String getRealDelimiter() {
        // A null or unlisted delimiter is returned unchanged, so a null delimiter yields null.
        String delim = DELIMS.get(_delimiter);

        if (delim == null)
            return _delimiter;

        return delim;
    }

    /**
     * Gets text writer.
     *
     * @return the text writer.
     */
    public Writer getWriter() {
        return _output;
    }

    public void init(final Alias alis) {
        super.init(alis);

        // The filter comes from the alias before the properties are checked, so it is set even
        // when the alias has no params.
        setFilter(alis.getInitSql());

        Properties props = Utils.getProperties(alis.getParams());

        // With no properties only the delimiter is set to "&". Every other field keeps its current
        // value.
        if (props == null || props.size() == 0) {
            setDelimiter("&");
            return;
        }

        String delimiter = props.getProperty(DELIMETER_PROP);
        // A missing or blank delimiter property becomes "&" through getDelim.
        setDelimiter(getDelim(delimiter));

        // A missing or unknown separator falls back to "s" in setLineSeparator.
        setLineSeparator(props.getProperty(LINESEPARATOR_PROP));

        setSkipEmpty(Utils.str2Boolean(props.getProperty(SKIP_EMPTY_PROP),
                true));
        setSkipBad(Utils.str2Boolean(props.getProperty(SKIP_BAD_PROP),
                false));
        setSkipDataSetRow(Utils.str2Boolean(
                props.getProperty(SKIP_DATASET_ROW_PROP), false));
        setSkipDataSetField(Utils.str2Boolean(props
                .getProperty(SKIP_DATASET_COLUMN_PROP), false));
        setEncoding(props.getProperty(TEXT_ENCODING_PROP));
        setMaxRowsInFile(Utils.str2Int(props.getProperty(MAX_ROWS_IN_FILE_PROP), -1));
        setTransformationType(props.getProperty(TRANSFORMATION_TYPE_PROP));
        setStartRow(Utils.str2Int(props.getProperty(START_ROW_PROP), -1));
        setEndRow(Utils.str2Int(props.getProperty(END_ROW_PROP), -1));
        setNonameColumnName(props.getProperty(NONAME_COLUMN_NAME_PROP));
        setExt(props.getProperty(EXTENSION_PROP));
        setIgnoreBom(Utils.str2Boolean(props.getProperty(IGNORE_BOM_PROP), true));
    }

    /**
     * Unlike the Alias variant, super.init is skipped when the map is null or empty, and only the
     * delimiter is reset to "&".
     */
    public void init(final Map<String, String> props) {
        if (props == null || props.size() == 0) {
            setDelimiter("&");
            return;
        }

        super.init(props);

        String delimiter = props.get(DELIMETER_PROP);
        setDelimiter(getDelim(delimiter));

        setLineSeparator(props.get(LINESEPARATOR_PROP));

        setSkipEmpty(Utils.str2Boolean(props.get(SKIP_EMPTY_PROP),
                true));
        setSkipBad(Utils.str2Boolean(props.get(SKIP_BAD_PROP),
                false));
        setSkipDataSetRow(Utils.str2Boolean(
                props.get(SKIP_DATASET_ROW_PROP), false));
        setSkipDataSetField(Utils.str2Boolean(props
                .get(SKIP_DATASET_COLUMN_PROP), false));
        setEncoding(props.get(TEXT_ENCODING_PROP));
        setMaxRowsInFile(Utils.str2Int(props.get(MAX_ROWS_IN_FILE_PROP), -1));
        setTransformationType(props.get(TRANSFORMATION_TYPE_PROP));
        setStartRow(Utils.str2Int(props.get(START_ROW_PROP), -1));
        setEndRow(Utils.str2Int(props.get(END_ROW_PROP), -1));
        setNonameColumnName(props.get(NONAME_COLUMN_NAME_PROP));
        setExt(props.get(EXTENSION_PROP));
        setIgnoreBom(Utils.str2Boolean(props.get(IGNORE_BOM_PROP), true));
    }

    /**
     * A null cache leaves every field unchanged. Keys are PREFIX plus a name, except "forsql",
     * which is read without the prefix.
     */
    public void init(final ObjectStorage cache) {
        if (cache == null)
            return;

        setFileNameRequired(true);

        // The stored file name is resolved through the application folders before it is set.
        setFileName(SystemConfig.instance().getPathUsingAppFolders(
                cache.getString(PREFIX + "filename")));
        setUserId(cache.getString(PREFIX + "userid"));
        setPassword(cache.getString(PREFIX + "password"));
        setTransport(cache.getString(PREFIX + "transport"));
        setParseDates(Utils.str2Boolean(cache.getString(PREFIX
                + "parsedates"), false));
        setTrimValue(Utils.str2Boolean(cache.getString(PREFIX + "trim"),
                false));
        setConvertNull(Utils.str2Boolean(cache.getString(PREFIX
                + "convertnull"), false));
        setAllStrings(Utils.str2Boolean(cache.getString(PREFIX
                + "allstrings"), false));
        String delimiter = cache.getString(PREFIX + "delimiter");
        setDelimiter(getDelim(delimiter));
        setLineSeparator(cache.getString(PREFIX + "lineseparator"));
        setSkipEmpty(Utils.str2Boolean(cache.getString(PREFIX
                + "skipempty"), true));
        setSkipBad(Utils.str2Boolean(cache.getString(PREFIX
                + "skipbad"), false));
        setSkipDataSetRow(Utils.str2Boolean(cache.getString(PREFIX
                + "skipdatasetrow"), false));
        setSkipDataSetField(Utils.str2Boolean(cache.getString(PREFIX
                + "skipdatasetcolumn"), false));
        setDateFormat(cache.getString(PREFIX + "date"));
        setTimeFormat(cache.getString(PREFIX + "time"));
        setDateTimeFormat(cache.getString(PREFIX + "datetime"));
        setUseSelectedDataSet(Utils.str2Boolean(cache.getString(PREFIX
                + "useselected"), false));
        setSplitBy(cache.getString(PREFIX + "splitby"));
        setEncoding(cache.getString(PREFIX + TEXT_ENCODING_PROP));
        setMaxRowsInFile(Utils.str2Int(cache.getString(PREFIX + MAX_ROWS_IN_FILE_PROP), -1));
        setSuffix(cache.getString(PREFIX + "suffix"));
        setTransformationType(cache.getString(PREFIX + TRANSFORMATION_TYPE_PROP));
        setStartRow(Utils.str2Int(cache.getString(PREFIX + START_ROW_PROP), -1));
        setEndRow(Utils.str2Int(cache.getString(PREFIX + END_ROW_PROP), -1));
        setConvertNameToSqlName(Utils.str2Boolean(cache.getString("forsql"), false));
        setNonameColumnName(cache.getString(PREFIX + NONAME_COLUMN_NAME_PROP));
        setExt(cache.getString(PREFIX + EXTENSION_PROP));
        setIgnoreBom(Utils.str2Boolean(cache.getString(PREFIX + IGNORE_BOM_PROP), true));
    }

    /**
     * Returns true if empty dataset fields should be skipped.
     *
     * @return <code> true </code> if empty dataset fields should be skipped.
     */
    public boolean isSkipDataSetField() {
        return _skipDataSetField;
    }

    /**
     * Returns <code> true </code> if empty dataset rows should be skipped.
     *
     * @return <code> true </code> if empty dataset rows should be skipped.
     */
    public boolean isSkipDataSetRow() {
        return _skipDataSetRow;
    }

    /**
     * Returns <code> true </code> if empty lines should be skipped.
     *
     * @return <code> true </code> if empty lines should be skipped.
     */
    public boolean isSkipEmpty() {
        return _skipEmpty;
    }

    /**
     * Counters are reset before delegating, so batch numbering starts again at 0 after a cleanup.
     */
    public void setCleanUpPersistOccurred(boolean value) {
        batchNumber.set(0);
        currentBatchRow.set(0);

        super.setCleanUpPersistOccurred(value);
    }

    /**
     * Sets field or attribute delimiter. Delimiter is used to extract raw data
     * for the column.
     *
     * @param value field or attribute delimiter.
     */
    public void setDelimiter(final String value) {
        _delimiter = value;
    }

    /**
     * Sets the default file extension.
     *
     * @param value the default file extension.
     */
    public void setExt(String value) {
        _ext = value;
    }

    /**
     * Sets line separator. Line separator is used as a row delimiter.
     *
     * @param value line separator.
     */
    public void setLineSeparator(final String value) {
        // Null or blank input means "s". Otherwise the value is trimmed and kept only if it is one
        // of the three codes. For example, " w " gives "w", while a literal "\r\n" trims to empty
        // and becomes "s".
        if (Utils.isNothing(value)) {
            _lineSeparator = SYSTEM_LINE_SEPARATOR;
            return;
        }
        _lineSeparator = value.trim();

        if (!Utils.belongsTo(new String[]{SYSTEM_LINE_SEPARATOR, UNIX_LINE_SEPARATOR, WINDOWS_LINE_SEPARATOR}, _lineSeparator)) {
            _lineSeparator = SYSTEM_LINE_SEPARATOR;
        }
    }

    public void setMaxRowsInFile(int maxRowsInFile) {
        this.maxRowsInFile = maxRowsInFile;
    }

    /**
     * Method used to set flag to skip empty dataset fields.
     *
     * @param value <code> true </code> to skip empty dataset fields ,
     *              <code> false </code> otherwise.
     */
    public void setSkipDataSetField(final boolean value) {
        _skipDataSetField = value;
    }

    /**
     * Method used to set flag to skip empty dataset rows.
     *
     * @param value <code> true </code> to skip empty dataset rows ,
     *              <code> false </code> otherwise.
     */
    public void setSkipDataSetRow(final boolean value) {
        _skipDataSetRow = value;
    }

    /**
     * Method used to set flag to skip empty lines.
     *
     * @param value <code> true </code> to skip empty lines , <code> false </code>
     *              otherwise.
     */
    public void setSkipEmpty(final boolean value) {
        _skipEmpty = value;
    }

    /**
     * Sets text writer.
     *
     * @param value the text writer.
     */
    public void setWriter(final Writer value) {
        _output = value;
    }

    public boolean isSkipBad() {
        return skipBad;
    }

    public void setSkipBad(boolean skipBad) {
        this.skipBad = skipBad;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getTransformationType() {
        // A null or blank type reads as FILTER_TRANSFORMATION, so init with a missing property
        // yields "filter".
        return !Utils.isNothing(transformationType) ? transformationType : FILTER_TRANSFORMATION;
    }

    public void setTransformationType(String transformationType) {
        this.transformationType = transformationType;
    }

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public int getEndRow() {
        return endRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public String getNonameColumnName() {
        return Utils.isNothing(nonameColumnName) ? "column" : nonameColumnName;
    }

    public void setNonameColumnName(String nonameColumnName) {
        this.nonameColumnName = nonameColumnName;
    }

    public boolean isIgnoreBom() {
        return ignoreBom;
    }

    public void setIgnoreBom(boolean ignoreBom) {
        this.ignoreBom = ignoreBom;
    }
}
