package com.solnolix.etl.connector;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.ConnectionParams;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetData;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.DefaultIoProcessorCallable;
import com.solnolix.etl.common.IoProcessorCallable;
import com.solnolix.etl.common.StreamingCommitPolicy;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.resource.EtlResource;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.io.DirectProcessor;
import com.solnolix.io.IoProcessor;
import com.solnolix.io.StreamingConnector;
import com.solnolix.io.StreamingProcessor;
import com.solnolix.resource.Resource;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.Script;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.script.Bindings;

/**
 * Base of the connectors: what every connector shares (extension module defaults, the transport
 * of a connection, readers with an optional preprocessor, reading from a streaming transport and
 * the common end of persisting). A connector extends this class and implements
 * DataSetConnector with its own parameters.
 */
public abstract class BaseDataSetConnector implements ExtensionModule {
    private static final char BOM = '\uFEFF';

    private StreamingCommitPolicy _commitPolicy;

    /**
     * @return the transport of the connection (null when the connection names none: local files).
     */
    protected IoProcessor getIoProcessor(final Alias alias, final Driver driver) {
        return alias != null ? alias.getIoProcessor() : null;
    }

    /**
     * Opens a reader over the file or, when the file is null, over the stream. A byte order mark
     * at the start is skipped. With a preprocessor (JavaScript) the whole text is read first and
     * handed to the script as "message"; what the script returns is read instead (null gives an
     * empty text).
     *
     * @param file         the file to read, or null
     * @param inputStream  the stream to read when there is no file
     * @param encoding     character encoding; null or empty for UTF-8
     * @param preprocessor JavaScript code, or null
     * @param params       the parameters of the call
     */
    protected BufferedReader getReader(final File file, final InputStream inputStream, final String encoding,
                                       final String preprocessor, final DataSetConnectorParams params)
            throws Exception {
        final Charset charset = Utils.isNothing(encoding) ? StandardCharsets.UTF_8 : Charset.forName(encoding.trim());
        final InputStream in = file != null ? new FileInputStream(file) : inputStream;

        if (Utils.isNothing(preprocessor)) {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));

            reader.mark(1);

            if (reader.read() != BOM)
                reader.reset();

            return reader;
        }

        String text = new String(Utils.readBytesFromInputStream(in, file != null), charset);

        if (!text.isEmpty() && text.charAt(0) == BOM)
            text = text.substring(1);

        final Script script = new Script();
        script.compile(null, "preprocessor", preprocessor.trim(), "JavaScript");

        final Bindings bindings = script.getBindings(null, "JavaScript");
        bindings.put("message", text);

        final Object ret = script.eval(null, bindings, "preprocessor", "JavaScript");

        return new BufferedReader(new StringReader(ret != null ? ret.toString() : ""));
    }

    /**
     * Where populate reads from: a local file, or the input stream of the parameters (set by the
     * caller, a direct transport or another transport), or a streaming transport; or why it
     * cannot read.
     */
    protected static final class FileInput {
        private File _file;
        private String _fileName;
        private IoProcessor _ioProcessor;
        private boolean _streaming;
        private ConnectorResult _failure;

        /**
         * @return the local file to read, or null to read the input stream of the parameters.
         */
        public File getFile() {
            return _file;
        }

        /**
         * @return the name of the file read.
         */
        public String getFileName() {
            return _fileName;
        }

        /**
         * @return the transport to disconnect when done, or null.
         */
        public IoProcessor getIoProcessor() {
            return _ioProcessor;
        }

        /**
         * @return true if the connection's transport streams (read with stream(...)).
         */
        public boolean isStreaming() {
            return _streaming;
        }

        /**
         * @return the result to return when there is nothing to read, else null.
         */
        public ConnectorResult getFailure() {
            return _failure;
        }
    }

    /**
     * Finds what populate reads: the input stream already set on the parameters, else the file
     * of the data (its owner or name with the default extension) through the transport of the
     * connection. A missing file or payload gives a failure (ACTION_FAILED_CODE, or
     * VALIDATION_FAILED_CODE when empty input is ignored).
     *
     * @param params  the parameters
     * @param dataSet the data set to populate
     * @param driver  the driver
     * @param ext     default extension of the file
     */
    protected FileInput openInput(final FileConnectorParams params, final DataSet dataSet, final Driver driver,
                                  final String ext) throws Exception {
        final FileInput ret = new FileInput();

        if (params.getInputStream() != null)
            return ret;

        String fileName = SystemConfig.instance().getPathUsingAppFolders(params.getFileName(
                dataSet.getOwnerName() != null ? dataSet.getOwnerName() : dataSet.getName(), ext, false, true, null));

        ret._fileName = fileName;

        final Alias alias = params.getAlias();
        final IoProcessor ioProcessor = alias.getIoProcessor();

        if (ioProcessor == null || ioProcessor.isFileSystem()) {
            if (!FileUtils.fileExistsAndNotDir(fileName)) {
                final TypedKeyValue<Boolean, String> checkAndFileName =
                        params.getFileNameIfFileSystem(fileName, dataSet.getOwnerName(), alias, ioProcessor);

                fileName = checkAndFileName.getValue();

                if (!checkAndFileName.getKey() || !FileUtils.fileExistsAndNotDir(fileName)) {
                    Logger.log(3, EtlLogger.class, Utils.format(EtlResource.FILE_NOT_EXIST.getValue(), fileName));

                    ret._failure = failure(params, FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST.getValue());

                    return ret;
                }
            }

            ret._fileName = fileName;
            ret._file = new File(fileName);
        } else if (ioProcessor.isDirect()) {
            ret._ioProcessor = ioProcessor;

            if (alias.getCData() == null) {
                Logger.log(3, EtlLogger.class, Utils.format(EtlResource.RESOURCE_NOT_EXIST.getValue(), dataSet.getName()));

                ret._failure = failure(params, FileConnectorResource.VALIDATION_ERROR_NO_DATA.getValue());

                return ret;
            }

            params.setInputStream(ioProcessor.get(alias.getCData()));
            params.setCloseInput(true);
        } else if (ioProcessor instanceof StreamingProcessor) {
            ret._streaming = true;
        } else {
            final String fName = fileName;
            final TypedKeyValue<String, String> fileNameToRead = new TypedKeyValue<String, String>(fileName, null);

            final IoProcessorCallable callable = new IoProcessorCallable() {
                @Override
                public Boolean call() throws Exception {
                    return params.deserializeToInputStream(this, fName, alias, fileNameToRead);
                }
            };

            try {
                CommonEtlUtils.processFiles(alias, callable, false, true, false, dataSet.getOwnerName(), driver);
            } catch (Exception ex) {
                if (!params.isIgnoreEmpty())
                    throw ex;
            } finally {
                ret._ioProcessor = callable.getIoProcessor();
            }

            ret._fileName = fileNameToRead.getKey();

            if (params.getInputStream() == null) {
                Logger.log(3, EtlLogger.class, EtlResource.RESOURCE_NOT_EXIST.getValue());

                ret._failure = failure(params, FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST.getValue());
            }
        }

        return ret;
    }

    /**
     * @return ACTION_FAILED_CODE with the message, or VALIDATION_FAILED_CODE when empty input is
     * ignored.
     */
    protected static ConnectorResult failure(final DataSetConnectorParams params, final String message) {
        final ConnectorResult result = new ConnectorResult();

        result.setRetCode(!params.isIgnoreEmpty() ? ConnectorResult.ACTION_FAILED_CODE :
                ConnectorResult.VALIDATION_FAILED_CODE);
        result.addResult(message);

        return result;
    }

    /**
     * Closes the input stream the connector opened (the caller's stays open) and takes it off
     * the parameters, so the next call opens its own.
     */
    protected void closeInput(final DataSetConnectorParams params) {
        if (params.getInputStream() == null || !(params instanceof FileConnectorParams) ||
                !((FileConnectorParams) params).isCloseInput())
            return;

        try {
            params.getInputStream().close();
        } catch (Exception ex) {
            Logger.log(0, this, Resource.ERROR_GENERAL.getValue(), ex);
        }

        params.setInputStream(null);
        ((FileConnectorParams) params).setCloseInput(false);
    }

    /**
     * Opens the output of persisting unless the parameters already have one (the caller's): a
     * local file, the buffer of a direct transport (handed to the connection when done) or the
     * stream of a file through another transport. A streaming transport is only prepared, since
     * each record gets its own output.
     *
     * @param params  the parameters, which get the output stream and transport
     * @param dataSet the data set to write
     * @param driver  the driver
     * @param ext     default extension of the file
     * @return false if the transport streams (no output was opened)
     */
    protected boolean openOutput(final FileConnectorParams params, final DataSet dataSet, final Driver driver,
                                 final String ext) throws Exception {
        if (params.getOutputStream() != null)
            return true;

        final Alias alias = params.getAlias();
        final IoProcessor ioProcessor = getIoProcessor(alias, driver);

        if (ioProcessor instanceof StreamingProcessor) {
            final IoProcessorCallable callable = new IoProcessorCallable() {
                @Override
                public Boolean call() throws Exception {
                    params.setIoProcessor(getIoProcessor());

                    ((StreamingProcessor) getIoProcessor()).prepareToStream();

                    return false;
                }
            };

            CommonEtlUtils.processFiles(alias, callable, false, driver);

            return false;
        }

        final String fileName = SystemConfig.instance().getPathUsingAppFolders(
                params.getFileName(dataSet.getOwnerName() != null ? dataSet.getOwnerName() : dataSet.getName(),
                        ext, false, false, dataSet.getFileNameToRead()));

        params.setCloseOutput(true);

        if (ioProcessor == null || ioProcessor.isFileSystem()) {
            dataSet.setFileNameToWrite(fileName);
            params.setRealFileName(fileName);
            params.setOutputStream(new FileOutputStream(fileName));

            if (params.getTransactionMonitor() != null)
                params.getTransactionMonitor().addFile(fileName);
        } else if (ioProcessor.isDirect()) {
            ((DirectProcessor) ioProcessor).setConsumer(params.getOriginalAlias());

            params.setIoProcessor(ioProcessor);
            params.setOutputStream(ioProcessor.getOutputStream(null));
        } else {
            final String fName = FilenameUtils.getName(fileName);

            dataSet.setFileNameToWrite(fileName);
            params.setRealFileName(fName);
            params.setIoProcessor(ioProcessor);

            final IoProcessorCallable callable = new IoProcessorCallable() {
                @Override
                public Boolean call() throws Exception {
                    final IoProcessor processor = getIoProcessor();
                    final TypedKeyValue<String, String> urlPath = getUrlPath();

                    params.setIoProcessor(processor);
                    params.setOutputStream(processor.getOutputStream(
                            FilenameUtils.getFullPath(urlPath != null ? urlPath.getValue() : null) + fName));

                    return false;
                }
            };

            CommonEtlUtils.processFiles(alias, callable, false, driver);
        }

        return true;
    }

    /**
     * The usual end of cleanUp: closes the output stream the connector opened, tells the
     * transport it is done and disconnects it, and marks the parameters as cleaned up.
     */
    protected void closeOutput(final FileConnectorParams params) throws Exception {
        try {
            if (params.getOutputStream() != null && params.isCloseOutput()) {
                final OutputStream out = params.getOutputStream();

                params.setOutputStream(null);
                out.close();
            }
        } finally {
            if (params.getIoProcessor() != null) {
                params.getIoProcessor().done();
                params.getIoProcessor().disconnect();
            }

            params.setCleanUpPersistOccurred(true);
        }
    }

    /**
     * Reads through a streaming transport: the transport of the connection hands every message
     * to the connector's consume until it stops (max rows, no more messages).
     *
     * @param streamingPackage the data set, driver and parameters to consume into
     * @param alias            the connection
     * @param connector        the connector that turns messages into records
     * @return the result
     */
    @SuppressWarnings({"rawtypes"})
    protected ConnectorResult stream(final BaseStreamingPackage<?> streamingPackage, final Alias alias,
                                     final StreamingConnector connector) throws Exception {
        final DataSet dataSet = streamingPackage.getDataSet();
        final DataSetConnectorParams params = streamingPackage.getParams();

        if (dataSet.getData() == null)
            dataSet.setData(new DataSetData());

        final IoProcessorCallable callable = new IoProcessorCallable() {
            @Override
            public Boolean call() throws Exception {
                ((StreamingProcessor) getIoProcessor()).consume(connector, streamingPackage);

                return false;
            }
        };

        try {
            CommonEtlUtils.processFiles(alias, callable, false, streamingPackage.getDriver());
        } catch (Exception ex) {
            if (params == null || !params.isMaxRowsExceededException(ex))
                throw ex;
        } finally {
            if (callable.getIoProcessor() != null)
                callable.getIoProcessor().disconnect();
        }

        final ConnectorResult result = new ConnectorResult();

        if (params != null && params.isIgnoreNoRecords() && dataSet.getAddedRecords() == 0) {
            result.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);
            result.addResult(FileConnectorResource.VALIDATION_ERROR_NO_RECORDS.getValue());
        } else
            result.addResult(Utils.format(ConnectorResource.DATA_SET_POPULATED.getValue(), dataSet.getName()));

        return result;
    }

    /**
     * Checks a request to read or write a data set: it needs parameters, a data set with a name
     * and a driver (its own or the one given); to write, fields and the file name where one is
     * required too.
     *
     * @return a result with a line for each failed check, null when none fails
     */
    private static ConnectorResult check(final FileConnectorParams params, final DataSet dataSet, final Driver driver,
                                         final boolean writing) {
        final List<String> failed = new ArrayList<String>();

        if (dataSet == null)
            failed.add(ConnectorResource.VALIDATION_ERROR_DATA_SET_NULL.getValue());

        if (driver == null && (dataSet == null || dataSet.getDriver() == null))
            failed.add(ConnectorResource.VALIDATION_ERROR_DRIVER_NULL.getValue());

        if (params == null)
            failed.add(ConnectorResource.VALIDATION_ERROR_PARAMS_NULL.getValue());

        if (writing && dataSet != null && dataSet.getFieldCount() == 0)
            failed.add(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_FIELDS.getValue());

        if (dataSet != null && Utils.isNothing(dataSet.getName()))
            failed.add(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_NAME.getValue());

        if (writing && params != null && params.isFileNameRequired() && Utils.isNothing(params.getFileName()))
            failed.add(FileConnectorResource.VALIDATION_ERROR_FILE_NAME_NOT_SPECIFIED.getValue());

        if (failed.isEmpty())
            return null;

        final ConnectorResult result = new ConnectorResult();
        result.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);

        for (String message : failed)
            result.addResult(message);

        return result;
    }

    /**
     * Adds the index-th record read (counted from 1) to the data set: a progress message every
     * log step, then the add-record callback when the data set took the record.
     */
    protected static void addRecordRead(final DataSetConnectorParams params, final DataSet dataSet, final Driver driver,
                                        final DataSetRecord record, final int index) throws Exception {
        if (!params.isSilent() && params.getLogStep() > 0 && index % params.getLogStep() == 0)
            Logger.log(0, EtlLogger.class, dataSet.getName() + ": " + index + EtlResource.READING_DATASET_MSG.getValue());

        final boolean added = dataSet.addRecord(record, params.isFireListenetersOnAddRecord());

        if (added && params.getAddRecordCallback() != null)
            params.getAddRecordCallback().onAddRecord(dataSet, driver, record, index - 1, params.getCrudAction(),
                    params.getTarget());
    }

    /**
     * Reads the input of a file connector into the data set.
     */
    protected interface InputReader {
        /**
         * @param input  the opened input
         * @param driver the driver to read with
         * @return a result that ends the reading (a failure), or null to go on
         */
        ConnectorResult read(FileInput input, Driver driver) throws Exception;
    }

    /**
     * Populating of a file connector: checks the request (each failed check is a line of the
     * result), clears the data set, opens the input and has it read, then tells what was read.
     * The before and after callbacks run around it; the driver defaults to the data set's.
     *
     * @param streaming reads from a streaming transport instead and returns its result; null where
     *                  the connector cannot read from one
     * @param reader    reads the opened input into the data set and closes it
     */
    protected ConnectorResult populateFile(final FileConnectorParams params, final DataSet dataSet, final Driver driver,
                                           final InputReader streaming, final InputReader reader) throws Exception {
        final ConnectorResult invalid = check(params, dataSet, driver, false);

        if (invalid != null)
            return invalid;

        dataSet.clear();

        final Driver theDriver = driver != null ? driver : dataSet.getDriver();

        if (!params.isSilent())
            Logger.log(0, EtlLogger.class, EtlResource.LOADING_DATASET_MSG.getValue() + dataSet.getName() + "...");

        IoProcessor ioProcessor = null;

        try {
            if (params.getBeforeCallback() != null)
                params.getBeforeCallback().onBefore(dataSet, theDriver);

            final FileInput fileInput = openInput(params, dataSet, theDriver, params.getExt());

            ioProcessor = fileInput.getIoProcessor();

            if (fileInput.getFailure() != null)
                return fileInput.getFailure();

            if (fileInput.isStreaming()) {
                if (streaming == null)
                    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());

                return streaming.read(fileInput, theDriver);
            }

            dataSet.setFileNameToRead(fileInput.getFileName());

            if (dataSet.getData() == null)
                dataSet.setData(new DataSetData());

            final ConnectorResult failure = reader.read(fileInput, theDriver);

            if (failure != null)
                return failure;

            params.setRealFileName(fileInput.getFileName());

            final ConnectorResult result = new ConnectorResult();

            if (dataSet.getAddedRecords() == 0 && params.isIgnoreNoRecords()) {
                result.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);
                result.addResult(FileConnectorResource.VALIDATION_ERROR_NO_RECORDS.getValue());
            } else {
                // no records: the structure still goes to the callback
                if (dataSet.getFieldCount() > 0 && dataSet.getRecordCount() == 0 && params.getAddRecordCallback() != null)
                    params.getAddRecordCallback().onAddRecord(dataSet, theDriver, null, 0, params.getCrudAction(),
                            params.getTarget());

                result.addResult(Utils.format(FileConnectorResource.FILE_POPULATED.getValue(),
                        FilenameUtils.getName(fileInput.getFileName())));
            }

            return result;
        } finally {
            if (ioProcessor != null)
                ioProcessor.disconnect();

            if (params.getAfterCallback() != null)
                params.getAfterCallback().onAfter(dataSet, theDriver);
        }
    }

    /**
     * Persisting of a file connector: checks the request (each failed check is a line of the
     * result), then writes the data set with the connector's prePersist, inlinePersist for every
     * record and postPersist, and cleanUp in any case. The driver defaults to the data set's.
     *
     * @return the result naming the file written, or the failed checks
     */
    @SuppressWarnings("unchecked")
    protected <P extends FileConnectorParams> ConnectorResult persistFile(final P params, final DataSet dataSet,
                                                                         final Driver driver) throws Exception {
        final ConnectorResult invalid = check(params, dataSet, driver, true);

        if (invalid != null)
            return invalid;

        final DataSetConnector<P, ?> connector = (DataSetConnector<P, ?>) this;
        final Driver theDriver = driver != null ? driver : dataSet.getDriver();

        if (!params.isSilent())
            Logger.log(0, EtlLogger.class, EtlResource.PERSISTING_DATASET_MSG.getValue() + dataSet.getName() + "...");

        try {
            connector.prePersist(params, dataSet, theDriver);

            final int records = dataSet.getRecordCount();

            for (int row = 0; row < records; row++)
                connector.inlinePersist(params, dataSet, theDriver, dataSet.getRecord(row), row, records);

            connector.postPersist(params, dataSet, theDriver);
        } finally {
            connector.cleanUp(params, dataSet, theDriver);
        }

        final ConnectorResult result = new ConnectorResult();
        result.addResult(Utils.format(FileConnectorResource.FILE_PERSISTED.getValue(),
                FilenameUtils.getName(params.getRealFileName())));

        return result;
    }

    /**
     * The common end of persisting: a transport that keeps the output in memory (direct, HTTP,
     * mail...) is handed the output, then the parameters are marked as post-persisted.
     */
    protected void basePostPersist(final FileConnectorParams params, final DataSet dataSet, final Driver driver)
            throws Exception {
        if (params.getIoProcessor() != null && params.getOutputStream() != null && !params.isStreaming())
            params.getIoProcessor().dumpOutput(params.getOutputStream(), dataSet != null ? dataSet.getName() : null);

        params.setPostPersistOccured(true);
    }

    /**
     * Adds the value to the end of the record.
     */
    protected void addValue(final Object value, final DataSetRecord record, final DataSet dataSet) {
        record.add(value);
    }

    /**
     * Checks a file connection: a local file, folder or file name with wildcards must exist; a
     * connection through another transport must connect and find its files.
     *
     * @return an empty string when the connection can be used, else the reason.
     */
    public String testConnection(final ConnectionParams connectionParams) throws Exception {
        if (!(connectionParams instanceof Alias) || connectionParams.isDbConnection())
            return ConnectorResource.UNKNOWN_CONNECTION_TYPE.getValue();

        final Alias alias = (Alias) connectionParams;

        if (Utils.isNothing(alias.getUrl()))
            return "";

        final IoProcessor ioProcessor = getIoProcessor(alias, null);

        if (ioProcessor != null && !ioProcessor.isFileSystem()) {
            final IoProcessorCallable callable = new DefaultIoProcessorCallable(alias, alias.getUrl());

            try {
                CommonEtlUtils.processFiles(alias, callable, true, null);
            } finally {
                if (callable.getIoProcessor() != null)
                    callable.getIoProcessor().disconnect();
            }

            return "";
        }

        final String url = SystemConfig.instance().getPathUsingAppFolders(alias.getUrl());

        if (FileUtils.hasWildCard(FilenameUtils.getName(url))) {
            final File[] files = FileUtils.getFilesInFolder(FilenameUtils.getFullPath(url), FilenameUtils.getName(url));

            return files != null && files.length > 0 ? "" : ConnectorResource.NO_FILES_FOUND.getValue();
        }

        return new File(url).exists() ? "" : ConnectorResource.NO_FILES_FOUND.getValue() + " " + url;
    }

    /**
     * @return the default file extension, none here.
     */
    public String getExt() {
        return null;
    }

    public boolean supportsReadStreaming() {
        return false;
    }

    public boolean supportsWorksheets() {
        return false;
    }

    public boolean supportsStreaming() {
        return false;
    }

    public StreamingCommitPolicy getCommitPolicy() {
        return _commitPolicy;
    }

    public void setCommitPolicy(final StreamingCommitPolicy value) {
        _commitPolicy = value;
    }

    @Override
    public String getConfigFileName() {
        return null;
    }

    @Override
    public String getIconPath() {
        return null;
    }

    @Override
    public String getLicensePropertyName() {
        return null;
    }

    @Override
    public String getLocalUnitClassPath() {
        return null;
    }

    @Override
    public String getType() {
        return "connector";
    }

    /**
     * Orders connectors by display name.
     */
    @Override
    public int compareTo(final ExtensionModule other) {
        return Utils.makeString(getDisplayName()).compareToIgnoreCase(Utils.makeString(other.getDisplayName()));
    }
}
