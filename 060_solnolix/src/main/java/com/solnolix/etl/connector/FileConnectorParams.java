package com.solnolix.etl.connector;

import com.solnolix.cache.CacheProvider;
import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.IoProcessorCallable;
import com.solnolix.io.IoProcessor;
import com.solnolix.io.StreamingProcessor;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.log.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Settings shared by the connectors that read and write files (through a transport): the file
 * name, the transport and its credentials, the character encoding, how values are parsed and
 * written, plus the streams, processor and flags of the current call.
 * <p>
 * Property names read from the connection's properties (init(Alias)) and from name/value pairs
 * (init(Map)): charencoding, date, time, datetime, parsedates, trim, convertnull, allstrings,
 * nullifempty, booleanasnumber, encodeclob, cdata, suffix, splitby, forsql, ignoreempty,
 * ignorenorecords, maxrows; init(Map) also reads filename.
 */
public abstract class FileConnectorParams extends DataSetConnectorParams {
    public static final String FILE_NAME_PROP = "filename";
    public static final String ENCODING_PROP = "charencoding";
    public static final String DATE_FORMAT_PROP = "date";
    public static final String TIME_FORMAT_PROP = "time";
    public static final String DATE_TIME_FORMAT_PROP = "datetime";
    public static final String PARSE_DATES_PROP = "parsedates";
    public static final String TRIM_PROP = "trim";
    public static final String CONVERT_NULL_PROP = "convertnull";
    public static final String ALL_STRINGS_PROP = "allstrings";
    public static final String NULL_IF_EMPTY_PROP = "nullifempty";
    public static final String BOOLEAN_AS_NUMBER_PROP = "booleanasnumber";
    public static final String ENCODE_CLOB_PROP = "encodeclob";
    public static final String CDATA_PROP = "cdata";
    public static final String SUFFIX_PROP = "suffix";
    public static final String SPLIT_BY_PROP = "splitby";
    public static final String FOR_SQL_PROP = "forsql";
    public static final String IGNORE_EMPTY_PROP = "ignoreempty";
    public static final String IGNORE_NO_RECORDS_PROP = "ignorenorecords";
    public static final String MAX_ROWS_PROP = "maxrows";

    private Alias _alias;
    private Alias _originalAlias;

    private IoProcessor _ioProcessor;
    private OutputStream _outputStream;
    private boolean _closeInput;
    private boolean _closeOutput;

    private String _fileName;
    private String _realFileName;
    private boolean _fileNameRequired;
    private String _encoding;

    private String _transport;
    private String _userId;
    private String _password;
    private String _properties;

    private String _dateFormat;
    private String _timeFormat;
    private String _dateTimeFormat;
    private boolean _parseDates;
    private boolean _trimValue;
    private boolean _convertNull;
    private boolean _allStrings;
    private boolean _nullIfEmpty;
    private boolean _booleanAsNumber;
    private boolean _encodeClob;
    private boolean _convertNameToSqlName;

    private String _cdata;
    private String _splitBy;
    private String _suffix;

    private TransactionMonitor _transactionMonitor;

    private boolean _disableStreaming;
    private boolean _prePersistOccured;
    private boolean _postPersistOccured;
    private boolean _cleanUpPersistOccurred;

    /**
     * @param cacheProvider cache to use when data is loaded into memory; not used by the file
     *                      connectors, which keep the data in the data set
     * @param silent        true to print no messages while the connector runs
     * @param logStep       print a progress message every logStep records; -1 or less for none
     */
    protected FileConnectorParams(final CacheProvider<String, Object> cacheProvider, final boolean silent,
                                  final int logStep) {
        super(silent, logStep);
    }

    /**
     * The connection is used as it is.
     */
    @Override
    public Alias alias2alias(final Alias source) throws Exception {
        return source;
    }

    /**
     * @return the connection given to init(Alias) (through alias2alias); without one, a connection
     * made once from the file name, transport, credentials and properties.
     */
    @Override
    public Alias getAlias() {
        if (_alias == null) {
            final Alias alias = new Alias();

            alias.setUrl(getFileName());
            alias.setUserId(getUserId());
            alias.setPassword(getPassword());
            alias.setTransport(getTransport());
            alias.setParams(getProperties());

            _alias = alias;
        }

        return _alias;
    }

    /**
     * @return the connection given to init(Alias) before alias2alias, else getAlias(). A direct
     * transport hands what is written to it.
     */
    public Alias getOriginalAlias() {
        return _originalAlias != null ? _originalAlias : getAlias();
    }

    /**
     * @return the properties of the connection as attributes of a reader or writer element.
     */
    @Override
    public String getInitStr(final String name, final Alias alias) {
        return toInitStr(alias != null ? alias.getParams() : getProperties());
    }

    /**
     * Takes the file name (URL), transport, credentials and properties of the connection, and the
     * base settings from its properties.
     */
    @Override
    public void init(final Alias alias) {
        if (alias == null)
            return;

        _originalAlias = alias;

        try {
            _alias = alias2alias(alias);
        } catch (Exception ex) {
            Logger.log(3, this, "Cannot convert connection " + alias.getName(), ex);
            _alias = alias;
        }

        setFileName(alias.getUrl());
        setUserId(alias.getUserId());
        setPassword(alias.getPassword());
        setTransport(alias.getTransport());
        setProperties(alias.getParams());

        final Properties props = Utils.getProperties(alias.getParams());

        setEncoding(props.getProperty(ENCODING_PROP));
        setDateFormat(props.getProperty(DATE_FORMAT_PROP));
        setTimeFormat(props.getProperty(TIME_FORMAT_PROP));
        setDateTimeFormat(props.getProperty(DATE_TIME_FORMAT_PROP));
        setParseDates(Utils.str2Bool(props.getProperty(PARSE_DATES_PROP), false));
        setTrimValue(Utils.str2Bool(props.getProperty(TRIM_PROP), false));
        setConvertNull(Utils.str2Bool(props.getProperty(CONVERT_NULL_PROP), false));
        setAllStrings(Utils.str2Bool(props.getProperty(ALL_STRINGS_PROP), false));
        setNullIfEmpty(Utils.str2Bool(props.getProperty(NULL_IF_EMPTY_PROP), false));
        setBooleanAsNumber(Utils.str2Bool(props.getProperty(BOOLEAN_AS_NUMBER_PROP), false));
        setEncodeClob(Utils.str2Bool(props.getProperty(ENCODE_CLOB_PROP), false));
        setCdata(props.getProperty(CDATA_PROP));
        setSuffix(props.getProperty(SUFFIX_PROP));
        setSplitBy(props.getProperty(SPLIT_BY_PROP));
        setConvertNameToSqlName(Utils.str2Bool(props.getProperty(FOR_SQL_PROP), false));
        setIgnoreEmpty(Utils.str2Bool(props.getProperty(IGNORE_EMPTY_PROP), isIgnoreEmpty()));
        setIgnoreNoRecords(Utils.str2Bool(props.getProperty(IGNORE_NO_RECORDS_PROP), isIgnoreNoRecords()));
        setMaxRows(Utils.str2Int(props.getProperty(MAX_ROWS_PROP), getMaxRows()));
    }

    /**
     * Takes the base settings present in the pairs; settings without a pair keep their value.
     */
    @Override
    public void init(final Map<String, String> props) {
        if (props == null)
            return;

        if (props.containsKey(FILE_NAME_PROP))
            setFileName(props.get(FILE_NAME_PROP));
        if (props.containsKey(ENCODING_PROP))
            setEncoding(props.get(ENCODING_PROP));
        if (props.containsKey(DATE_FORMAT_PROP))
            setDateFormat(props.get(DATE_FORMAT_PROP));
        if (props.containsKey(TIME_FORMAT_PROP))
            setTimeFormat(props.get(TIME_FORMAT_PROP));
        if (props.containsKey(DATE_TIME_FORMAT_PROP))
            setDateTimeFormat(props.get(DATE_TIME_FORMAT_PROP));
        if (props.containsKey(CDATA_PROP))
            setCdata(props.get(CDATA_PROP));
        if (props.containsKey(SUFFIX_PROP))
            setSuffix(props.get(SUFFIX_PROP));
        if (props.containsKey(SPLIT_BY_PROP))
            setSplitBy(props.get(SPLIT_BY_PROP));

        setParseDates(Utils.str2Bool(props.get(PARSE_DATES_PROP), isParseDates()));
        setTrimValue(Utils.str2Bool(props.get(TRIM_PROP), isTrimValue()));
        setConvertNull(Utils.str2Bool(props.get(CONVERT_NULL_PROP), isConvertNull()));
        setAllStrings(Utils.str2Bool(props.get(ALL_STRINGS_PROP), isAllStrings()));
        setNullIfEmpty(Utils.str2Bool(props.get(NULL_IF_EMPTY_PROP), isNullIfEmpty()));
        setBooleanAsNumber(Utils.str2Bool(props.get(BOOLEAN_AS_NUMBER_PROP), isBooleanAsNumber()));
        setEncodeClob(Utils.str2Bool(props.get(ENCODE_CLOB_PROP), isEncodeClob()));
        setConvertNameToSqlName(Utils.str2Bool(props.get(FOR_SQL_PROP), isConvertNameToSqlName()));
        setIgnoreEmpty(Utils.str2Bool(props.get(IGNORE_EMPTY_PROP), isIgnoreEmpty()));
        setIgnoreNoRecords(Utils.str2Bool(props.get(IGNORE_NO_RECORDS_PROP), isIgnoreNoRecords()));
        setMaxRows(Utils.str2Int(props.get(MAX_ROWS_PROP), getMaxRows()));
    }

    /**
     * Builds the name of the file to read or write.
     * <p>
     * When the file name of these parameters names a file, that file is used. When it names a
     * folder (ends with a separator or is an existing folder) or is empty, the file is the folder
     * plus the name; when writing, the name of the file read before (fileNameToRead) takes the
     * place of the name. The extension is added when the name has none. When writing, the suffix
     * and then "_" plus the batch number (0 or more) go before the extension.
     *
     * @param name           name of the data (the data set's owner or name)
     * @param ext            default extension, with or without the dot; null for none
     * @param ignoreFileName true to leave the file name of these parameters out
     * @param forRead        true when the file is read
     * @param fileNameToRead file the data was read from, or null
     * @param batchNumber    optional number of the file when the output is split
     * @return the file name (application folders not resolved yet)
     */
    public String getFileName(final String name, final String ext, final boolean ignoreFileName,
                              final boolean forRead, final String fileNameToRead, final Integer... batchNumber) {
        final String configured = ignoreFileName ? null : getFileName();

        String ret;

        if (!Utils.isNothing(configured) && !isFolder(configured))
            ret = configured;
        else {
            String theName = !forRead && !Utils.isNothing(fileNameToRead) ? FilenameUtils.getName(fileNameToRead) : name;

            if (Utils.isNothing(theName))
                return configured;

            if (!Utils.isNothing(ext) && Utils.isNothing(FilenameUtils.getExtension(theName)))
                theName = theName + (ext.startsWith(".") ? ext : "." + ext);

            ret = Utils.isNothing(configured) || new File(theName).isAbsolute() ? theName :
                    FileUtils.addLastSeparator(configured) + theName;
        }

        if (forRead)
            return ret;

        final Integer batch = batchNumber != null && batchNumber.length > 0 ? batchNumber[0] : null;
        final String suffix = Utils.makeString(getSuffix()) + (batch != null && batch >= 0 ? "_" + batch : "");

        if (suffix.isEmpty())
            return ret;

        final String fileExt = FilenameUtils.getExtension(ret);

        return FilenameUtils.getFullPath(ret) + FilenameUtils.getBaseName(ret) + suffix
                + (Utils.isNothing(fileExt) ? "" : "." + fileExt);
    }

    private static boolean isFolder(final String name) {
        return name.endsWith("/") || name.endsWith("\\") ||
                new File(SystemConfig.instance().getPathUsingAppFolders(name)).isDirectory();
    }

    /**
     * Finds the local file to read when fileName does not name an existing file: a name with
     * wildcards gives the first matching file (in name order) not read yet through these
     * parameters, which is then marked as read; otherwise the file name of the connection, if it
     * names an existing file.
     *
     * @param fileName    the file name built for the data
     * @param ownerName   owner (file name) of the data set, or null
     * @param alias       the connection
     * @param ioProcessor the transport, or null
     * @return true and the file found, or false and fileName
     */
    public TypedKeyValue<Boolean, String> getFileNameIfFileSystem(final String fileName, final String ownerName,
                                                                  final Alias alias, final IoProcessor ioProcessor) {
        if (!Utils.isNothing(fileName) && FileUtils.hasWildCard(FilenameUtils.getName(fileName))) {
            final File[] files = FileUtils.getFilesInFolder(FilenameUtils.getFullPath(fileName),
                    FilenameUtils.getName(fileName));

            if (files != null) {
                for (File file : files) {
                    final String path = file.getPath();

                    if (file.isFile() && (getReadTracker() == null || !getReadTracker().contains(path))) {
                        if (getReadTracker() != null)
                            getReadTracker().add(path);

                        return new TypedKeyValue<Boolean, String>(true, path);
                    }
                }
            }

            return new TypedKeyValue<Boolean, String>(false, fileName);
        }

        if (alias != null && !Utils.isNothing(alias.getUrl())) {
            final String url = SystemConfig.instance().getPathUsingAppFolders(alias.getUrl());

            if (FileUtils.fileExistsAndNotDir(url))
                return new TypedKeyValue<Boolean, String>(true, url);
        }

        return new TypedKeyValue<Boolean, String>(false, fileName);
    }

    /**
     * Body of a callable handed to CommonEtlUtils.processFiles when the data is read through a
     * transport: opens the stream of the file in the folder of the callable's current URL (a name
     * with wildcards resolves to the next file not read yet) and keeps it as the input stream.
     *
     * @param callable       the callable that runs
     * @param fileName       the file name built for the data
     * @param alias          the connection
     * @param fileNameToRead receives (as key) the file that is read
     * @return false (stop) when the stream was opened, true to go on with the next URL
     */
    public Boolean deserializeToInputStream(final IoProcessorCallable callable, final String fileName,
                                            final Alias alias, final TypedKeyValue<String, String> fileNameToRead)
            throws Exception {
        final IoProcessor ioProcessor = callable.getIoProcessor();
        final TypedKeyValue<String, String> urlPath = callable.getUrlPath();
        final String path = FilenameUtils.getFullPath(urlPath != null ? urlPath.getValue() : null);

        String name = FilenameUtils.getName(fileName);

        if (FileUtils.hasWildCard(name)) {
            // processFiles has resolved the wildcards to the file of this call
            final String resolved = FilenameUtils.getName(urlPath != null ? urlPath.getValue() : null);

            if (!Utils.isNothing(resolved) && !FileUtils.hasWildCard(resolved)) {
                if (getReadTracker() != null && !getReadTracker().add(Utils.makeString(path) + resolved))
                    return true;

                name = resolved;
            } else
                name = callable.getFileName(alias != null ? alias.getUrl() : fileName, name, getReadTracker());
        }

        if (Utils.isNothing(name) || FileUtils.hasWildCard(name))
            return true;

        final InputStream is = ioProcessor.get(path, name);

        if (is == null)
            return true;

        setIoProcessor(ioProcessor);
        setInputStream(is);
        setCloseInput(true);

        if (fileNameToRead != null)
            fileNameToRead.setKey(Utils.makeString(path) + name);

        return false;
    }

    /**
     * @return the formats and flags used to parse and write values, as name=value pairs separated
     * by ';' (date, time, datetime, parsedates), or null when none is set.
     */
    public String getParams() {
        final StringBuilder ret = new StringBuilder();

        append(ret, DATE_FORMAT_PROP, getDateFormat());
        append(ret, TIME_FORMAT_PROP, getTimeFormat());
        append(ret, DATE_TIME_FORMAT_PROP, getDateTimeFormat());

        if (isParseDates())
            append(ret, PARSE_DATES_PROP, "true");

        return ret.length() > 0 ? ret.toString() : null;
    }

    private static void append(final StringBuilder builder, final String name, final String value) {
        if (Utils.isNothing(value))
            return;

        if (builder.length() > 0)
            builder.append(';');

        builder.append(name).append('=').append(value);
    }

    /**
     * @return true if an encoding other than UTF-8 is set.
     */
    public boolean needToEncode() {
        return !Utils.isNothing(getEncoding()) && !"UTF-8".equalsIgnoreCase(getEncoding());
    }

    /**
     * @return true if the transport of the current call streams records (each record is sent as
     * a message).
     */
    public boolean isStreaming() {
        return _ioProcessor instanceof StreamingProcessor;
    }

    /**
     * @return true if streaming and not disabled for the moment (while one record is written).
     */
    public boolean isCurrentStreaming() {
        return isStreaming() && !_disableStreaming;
    }

    public void setDisableStreaming(final boolean value) {
        _disableStreaming = value;
    }

    public IoProcessor getIoProcessor() {
        return _ioProcessor;
    }

    public void setIoProcessor(final IoProcessor value) {
        _ioProcessor = value;
    }

    public OutputStream getOutputStream() {
        return _outputStream;
    }

    public void setOutputStream(final OutputStream value) {
        _outputStream = value;
    }

    /**
     * @return true if the connector closes the input stream when done.
     */
    public boolean isCloseInput() {
        return _closeInput;
    }

    public void setCloseInput(final boolean value) {
        _closeInput = value;
    }

    /**
     * @return true if the connector closes the output stream when done.
     */
    public boolean isCloseOutput() {
        return _closeOutput;
    }

    public void setCloseOutput(final boolean value) {
        _closeOutput = value;
    }

    /**
     * @return the file name (or URL, or folder) of the data.
     */
    public String getFileName() {
        return _fileName;
    }

    public void setFileName(final String value) {
        _fileName = value;
    }

    /**
     * @return the file actually read or written by the last call.
     */
    public String getRealFileName() {
        return _realFileName;
    }

    public void setRealFileName(final String value) {
        _realFileName = value;
    }

    /**
     * Copies the settings every file connector has to other parameters: the start of a copy.
     *
     * @return the other parameters
     */
    protected <P extends FileConnectorParams> P copyTo(final P params) {
        params.setFileNameRequired(isFileNameRequired());
        params.setFileName(getFileName());
        params.setTransport(getTransport());
        params.setUserId(getUserId());
        params.setPassword(getPassword());
        params.setProperties(getProperties());
        params.setDateFormat(getDateFormat());
        params.setTimeFormat(getTimeFormat());
        params.setDateTimeFormat(getDateTimeFormat());
        params.setParseDates(isParseDates());
        params.setTrimValue(isTrimValue());
        params.setConvertNull(isConvertNull());
        params.setAllStrings(isAllStrings());
        params.setNullIfEmpty(isNullIfEmpty());
        params.setConvertNameToSqlName(isConvertNameToSqlName());
        params.setUseSelectedDataSet(useSelectedDataSet());
        params.setSuffix(getSuffix());
        params.setMaxRows(getMaxRows());

        return params;
    }

    /**
     * Takes the settings every file connector has from the settings of a dialog, whose names
     * carry the prefix (except "forsql"); the file name is required.
     */
    protected void initFile(final ObjectStorage storage, final String prefix) {
        setFileNameRequired(true);
        setFileName(SystemConfig.instance().getPathUsingAppFolders(storage.getString(prefix + FILE_NAME_PROP)));
        setUserId(storage.getString(prefix + "userid"));
        setPassword(storage.getString(prefix + "password"));
        setTransport(storage.getString(prefix + "transport"));
        setDateFormat(storage.getString(prefix + DATE_FORMAT_PROP));
        setTimeFormat(storage.getString(prefix + TIME_FORMAT_PROP));
        setDateTimeFormat(storage.getString(prefix + DATE_TIME_FORMAT_PROP));
        setTrimValue(Utils.str2Bool(storage.getString(prefix + TRIM_PROP), false));
        setConvertNull(Utils.str2Bool(storage.getString(prefix + CONVERT_NULL_PROP), false));
        setUseSelectedDataSet(Utils.str2Bool(storage.getString(prefix + "useselected"), false));
        setSuffix(storage.getString(prefix + SUFFIX_PROP));
        setConvertNameToSqlName(Utils.str2Bool(storage.getString(FOR_SQL_PROP), false));
    }

    /**
     * @return the extension the files of the format get; null by default
     */
    public String getExt() {
        return null;
    }

    public boolean isFileNameRequired() {
        return _fileNameRequired;
    }

    public void setFileNameRequired(final boolean value) {
        _fileNameRequired = value;
    }

    public String getEncoding() {
        return _encoding;
    }

    public void setEncoding(final String value) {
        _encoding = value;
    }

    public String getTransport() {
        return _transport;
    }

    public void setTransport(final String value) {
        _transport = value;
    }

    public String getUserId() {
        return _userId;
    }

    public void setUserId(final String value) {
        _userId = value;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(final String value) {
        _password = value;
    }

    /**
     * @return the properties of the connection (name=value pairs).
     */
    public String getProperties() {
        return _properties;
    }

    public void setProperties(final String value) {
        _properties = value;
    }

    public String getDateFormat() {
        return _dateFormat;
    }

    public void setDateFormat(final String value) {
        _dateFormat = value;
    }

    public String getTimeFormat() {
        return _timeFormat;
    }

    public void setTimeFormat(final String value) {
        _timeFormat = value;
    }

    public String getDateTimeFormat() {
        return _dateTimeFormat;
    }

    public void setDateTimeFormat(final String value) {
        _dateTimeFormat = value;
    }

    /**
     * @return true if text that looks like a date is read as a date.
     */
    public boolean isParseDates() {
        return _parseDates;
    }

    public void setParseDates(final boolean value) {
        _parseDates = value;
    }

    public boolean isTrimValue() {
        return _trimValue;
    }

    public void setTrimValue(final boolean value) {
        _trimValue = value;
    }

    /**
     * @return true if the text "null" is read as a null value.
     */
    public boolean isConvertNull() {
        return _convertNull;
    }

    public void setConvertNull(final boolean value) {
        _convertNull = value;
    }

    /**
     * @return true if every value is read as text.
     */
    public boolean isAllStrings() {
        return _allStrings;
    }

    public void setAllStrings(final boolean value) {
        _allStrings = value;
    }

    /**
     * @return true if an empty value is read as null.
     */
    public boolean isNullIfEmpty() {
        return _nullIfEmpty;
    }

    public void setNullIfEmpty(final boolean value) {
        _nullIfEmpty = value;
    }

    /**
     * @return true if booleans are written as 1 and 0.
     */
    public boolean isBooleanAsNumber() {
        return _booleanAsNumber;
    }

    public void setBooleanAsNumber(final boolean value) {
        _booleanAsNumber = value;
    }

    /**
     * @return true if large text values are written encoded.
     */
    public boolean isEncodeClob() {
        return _encodeClob;
    }

    public void setEncodeClob(final boolean value) {
        _encodeClob = value;
    }

    /**
     * @return true if field names read are turned into valid SQL names.
     */
    public boolean isConvertNameToSqlName() {
        return _convertNameToSqlName;
    }

    public void setConvertNameToSqlName(final boolean value) {
        _convertNameToSqlName = value;
    }

    /**
     * @return the names of the fields written as CDATA (comma separated), or null.
     */
    public String getCdata() {
        return _cdata;
    }

    public void setCdata(final String value) {
        _cdata = value;
    }

    public String getSplitBy() {
        return _splitBy;
    }

    public void setSplitBy(final String value) {
        _splitBy = value;
    }

    /**
     * @return text added to the base name of the files written, or null.
     */
    public String getSuffix() {
        return _suffix;
    }

    public void setSuffix(final String value) {
        _suffix = value;
    }

    /**
     * @return the monitor told of every local file created, or null.
     */
    public TransactionMonitor getTransactionMonitor() {
        return _transactionMonitor;
    }

    public void setTransactionMonitor(final TransactionMonitor value) {
        _transactionMonitor = value;
    }

    public boolean isPrePersistOccured() {
        return _prePersistOccured;
    }

    public void setPrePersistOccured(final boolean value) {
        _prePersistOccured = value;
    }

    public boolean isPostPersistOccured() {
        return _postPersistOccured;
    }

    public void setPostPersistOccured(final boolean value) {
        _postPersistOccured = value;
    }

    public boolean isCleanUpPersistOccurred() {
        return _cleanUpPersistOccurred;
    }

    public void setCleanUpPersistOccurred(final boolean value) {
        _cleanUpPersistOccurred = value;
    }
}
