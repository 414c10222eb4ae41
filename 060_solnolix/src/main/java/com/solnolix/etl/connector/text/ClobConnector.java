package com.solnolix.etl.connector.text;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetData;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.common.IoProcessorCallable;
import com.solnolix.etl.connector.BaseDataSetConnector;
import com.solnolix.etl.connector.ConnectorResource;
import com.solnolix.etl.connector.ConnectorResult;
import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.connector.FileConnectorResource;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.resource.EtlResource;
import com.solnolix.io.DirectProcessor;
import com.solnolix.io.IoProcessor;
import com.solnolix.io.StreamingProcessor;
import com.solnolix.resource.Resource;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.IOUtils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Any Text File (CLOB) connector.
 * <p>
 * When reading, the whole content of the file is loaded into a single cell.
 * When writing, the visible values of all records are concatenated into a
 * single output file.
 */
public class ClobConnector extends BaseDataSetConnector
        implements
        DataSetConnector<ClobConnectorParams, ConnectorResult> {

    /**
     * Indicates whether this connector can serve as a data source.
     *
     * @return <code>true</code> if this connector can serve as a data source;
     * otherwise, <code>false</code>.
     */
    public boolean canRead() {
        return true;
    }

    /**
     * Indicates whether this connector can write data.
     *
     * @return <code>true</code> if this connector can write data; otherwise,
     * <code>false</code>.
     */
    public boolean canWrite() {
        return true;
    }

    /**
     * Performs cleanup on the connector using the provided parameters,
     * dataset, and driver.
     *
     * @param params  the connector parameters
     * @param dataSet the dataset
     * @param driver  the driver
     * @throws Exception if an error occurs during cleanup
     */
    @Override
    public void cleanUp(final ClobConnectorParams params,
                        final DataSet dataSet,
                        final Driver driver) throws Exception {
        // Runs from the finally block in persist, so it also runs after a failure in prePersist or
        // in a record. postPersist may already have closed the writer and cleared it, in which
        // case only the stream and the processor are handled here.
        dump(params, dataSet, false);

        // Set only if dump completed without throwing.
        params.setCleanUpPersistOccurred(true);
    }

    /**
     * Optionally dumps the output stream to the IoProcessor, then closes all
     * streams and connections.
     *
     * @param params       the connector parameters
     * @param dataSet      the dataset
     * @param isDumpOutput true if the data can be dumped to the IoProcessor
     * @return 1
     * @throws Exception if an error occurs during the dump
     */
    private int dump(final ClobConnectorParams params,
                     final DataSet dataSet,
                     final boolean isDumpOutput) throws Exception {
        // Closes the writer before the output stream so buffered characters reach the stream
        // before it is dumped or closed. In the reverse order, text still in the buffer would be
        // lost.
        if (params.getWriter() != null) {
            params.getWriter().close();
            params.setWriter(null);
        }

        // Dumping happens only when isDumpOutput is true. cleanUp passes false, so the persist
        // path never dumps.
        if (isDumpOutput && params.getIoProcessor() != null
                && params.getOutputStream() != null) {
            params.getIoProcessor().dumpOutput(params.getOutputStream(),
                    dataSet != null ? dataSet.getName() : null);
        }

        // The stream is closed only when the connector opened it itself (closeOutput set in
        // getWriter). A caller-supplied stream stays open and stays set in params.
        if (params.getOutputStream() != null && params.isCloseOutput()) {
            params.getOutputStream().close();
            params.setOutputStream(null);
        }

        // Calls done() and then disconnect() on the same processor. The processor stays set in
        // params afterwards.
        if (params.getIoProcessor() != null) {
            params.getIoProcessor().done();
        }

        if (params.getIoProcessor() != null) {
            params.getIoProcessor().disconnect();
        }

        // Always returns 1, so callers get no status from it.
        return 1;
    }

    /**
     * Creates an instance of the default
     * {@link com.solnolix.etl.connector.DataSetConnectorParams} for this
     * connector.
     *
     * @return New connector parameters.
     */
    @Override
    public ClobConnectorParams getDataSetConnectorParams() {
        return new ClobConnectorParams();
    }

    /**
     * Get the display name of this connector. The display name is used for UI
     * purposes.
     *
     * @return Display name of this connector.
     */
    public String getDisplayName() {
        return getName();
    }

    /**
     * Get name of this connector.
     *
     * @return Unique name of this connector.
     */
    public String getName() {
        return "Any Text File";
    }

    /**
     * Get vendor name of this connector.
     *
     * @return Vendor name of this connector.
     */
    public String getVendor() {
        return "Solnolix";
    }

    /**
     * Get version of this connector.
     *
     * @return Version of this connector.
     */
    public String getVersion() {
        return "5.0";
    }

    /**
     * Gets the writer to a dataset.
     *
     * @param params      the connector parameters
     * @param dataSet     the dataset
     * @param batchNumber the batch number to optionally include into resulted name
     * @param driver      the driver
     * @return the writer
     * @throws Exception if an error occurs
     */
    private Writer getWriter(final ClobConnectorParams params,
                             final DataSet dataSet,
                             final int batchNumber,
                             final Driver driver) throws Exception {
        // There are three outcomes: a non-file-system processor (streamed or direct), a local
        // file, or an output stream already set in params. The configured encoding is applied only
        // in the streamed and local-file branches. The direct and caller-stream branches use the
        // platform default charset.
        Writer output = null;

        if (params.getOutputStream() == null) {
            // The base name is the owner name when one is set, otherwise the dataset name.
            // batchNumber is passed through, and prePersist always passes -1.
            String fileName =
                    SystemConfig.instance().getPathUsingAppFolders(
                            params.getFileName(
                                    dataSet.getOwnerName() != null
                                            ? dataSet.getOwnerName() : dataSet.getName(),
                                    params.getExt(), false, false,
                                    dataSet.getFileNameToRead(), batchNumber));

            final Alias alias = params.getAlias();
            IoProcessor ioProcessor = getIoProcessor(alias, driver);

            // A null processor or a file-system processor falls through to the local-file branch.
            if (ioProcessor != null && !ioProcessor.isFileSystem()) {
                if (!ioProcessor.isDirect()) {
                    dataSet.setFileNameToWrite(fileName);
                    final String fName = FilenameUtils.getName(fileName);
                    params.setCloseOutput(true);
                    params.setIoProcessor(ioProcessor);

                    // Runs inside processFiles, which supplies the processor and URL path. Only
                    // the directory part of that path is kept, and the file name computed above is
                    // appended to it.
                    final IoProcessorCallable callable = new IoProcessorCallable() {
                        @Override
                        public Boolean call() throws Exception {
                            final TypedKeyValue<String, String> urlPath = getUrlPath();
                            final IoProcessor ioProcessor = getIoProcessor();

                            params.setIoProcessor(ioProcessor);

                            String fullpath = urlPath.getValue();

                            String path = FilenameUtils.getFullPath(fullpath);

                            // The stream is set only as a side effect of this callback. The writer
                            // built below wraps it, so processFiles must have invoked the callback
                            // before the writer is created.
                            params.setOutputStream(ioProcessor.getOutputStream(path + fName));
                            return false;
                        }
                    };

                    CommonEtlUtils.processFiles(alias, callable, false, driver);

                    // An unknown encoding falls back to the platform default charset instead of
                    // failing.
                    if (params.needToEncode()) {
                        try {
                            output = new BufferedWriter(
                                    new OutputStreamWriter(params.getOutputStream(), params.getEncoding()));
                        } catch (UnsupportedEncodingException e) {
                            output = new BufferedWriter(
                                    new OutputStreamWriter(params.getOutputStream()));
                        }
                    } else {
                        output = new BufferedWriter(
                                new OutputStreamWriter(params.getOutputStream()));
                    }
                } else {
                    ((DirectProcessor) ioProcessor).setConsumer(params.getOriginalAlias());
                    params.setIoProcessor(ioProcessor);
                    params.setCloseOutput(true);

                    params.setOutputStream(ioProcessor.getOutputStream(null));
                    output = new BufferedWriter(
                            new OutputStreamWriter(params.getOutputStream()));
                }
            } else {
                // realFileName is set only here, and persist uses it in its result message.
                // FileOutputStream truncates an existing file.
                dataSet.setFileNameToWrite(fileName);
                params.setRealFileName(fileName);

                File file = new File(fileName);

                if (params.needToEncode()) {
                    FileOutputStream fileStream = new FileOutputStream(file);
                    try {
                        output = new BufferedWriter(new OutputStreamWriter(
                                fileStream, params.getEncoding()));
                    } catch (UnsupportedEncodingException e) {
                        output = new BufferedWriter(new OutputStreamWriter(
                                fileStream));
                    }
                } else {
                    output = new BufferedWriter(new OutputStreamWriter(
                            new FileOutputStream(file)));
                }

                // start monitoring
                if (params.getTransactionMonitor() != null) {
                    // Only local files are registered with the transaction monitor.
                    params.getTransactionMonitor().addFile(fileName);
                }
            }
        } else {
            // A caller-supplied stream ignores the encoding and does not change closeOutput.
            output = new BufferedWriter(new OutputStreamWriter(
                    params.getOutputStream()));
        }

        return output;
    }

    /**
     * Get the name of the xml file with metadata.
     *
     * @return Name of the xml file with metadata.
     */
    public String getXmlConfigFileName() {
        return null;
    }

    /**
     * Writes a single record: either the output template or the concatenated
     * values of all visible fields.
     */
    @Override
    public void inlinePersist(final ClobConnectorParams params,
                              final DataSet dataSet, final Driver driver, final DataSetRecord record,
                              final int row, final int records) throws Exception {

        // Null records are skipped and nothing is written for them.
        if (record == null)
            return;

        StringBuilder recordS = new StringBuilder("");

        // A non-empty template wins: the same text is written for every record and the record
        // values are not read.
        if (!Utils.isNothing(params.getOutputTemplate())) {
            recordS = recordS.append(SystemConfig.instance()
                    .getPathUsingAppFolders(params.getOutputTemplate()));
        } else {
            int colCount = dataSet.getFieldCount();

            // Visible fields are concatenated with no separator and no line break between records,
            // and null becomes an empty string. For example, visible values "ab", null and "7"
            // write "ab7".
            for (int col = 0; col < colCount; col++) {
                FieldDef fieldDef = dataSet.getFieldDef(col);

                if (fieldDef.isVisible()) {
                    Object fieldValue = record.get(col);
                    String value = fieldValue != null ? fieldValue.toString()
                            : "";
                    recordS = recordS.append(value);
                }
            }
        }

        // Requires the writer installed by prePersist. On the StreamingProcessor path no writer is
        // set: this connector does not stream, so writing records there is not supported.
        if (params.getWriter() == null)
            throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());

        params.getWriter().write(recordS.toString());
    }

    public boolean isFileConnector() {
        return true;
    }

    /**
     * Indicates whether the data is stored in a readable textual form (such as
     * CSV) or as a binary BLOB.
     *
     * @return <code>true</code> if this connector stores data in a readable
     * textual form; otherwise, <code>false</code>.
     */
    public boolean isTextFormat() {
        return true;
    }

    /**
     * Persists a single dataset.
     *
     * @param params  the connector parameters
     * @param dataSet the dataset
     * @param driver  the driver
     * @return the persist result
     * @throws Exception if an error occurs during persistence
     */
    @Override
    public ConnectorResult persist(final ClobConnectorParams params,
                                   final DataSet dataSet, final Driver driver) throws Exception {

        // The driver may come from the dataset instead of the argument. Every failing check adds
        // its own message, so all problems are reported together.
        if (dataSet == null || params == null
                || (driver == null && dataSet.getDriver() == null)
                || Utils.isNothing(dataSet.getName())
                || dataSet.getFieldCount() == 0
                || (params.isFileNameRequired() && Utils
                .isNothing(params.getFileName()))) {

            ConnectorResult result = new ConnectorResult();

            result.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);

            if (dataSet == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NULL
                        .getValue());

            if (driver == null && (dataSet == null || dataSet.getDriver() == null))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DRIVER_NULL
                        .getValue());

            if (params == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_PARAMS_NULL
                        .getValue());

            if (dataSet != null && dataSet.getFieldCount() == 0)
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_FIELDS
                        .getValue());

            if (dataSet != null && Utils.isNothing(dataSet.getName()))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_NAME
                        .getValue());

            if (params != null && params.isFileNameRequired() && Utils.isNothing(params.getFileName()))
                result.addResult(FileConnectorResource.VALIDATION_ERROR_FILE_NAME_NOT_SPECIFIED
                        .getValue());

            return result;
        }

        if (!params.isSilent())
            Logger.log(0, EtlLogger.class,
                    EtlResource.PERSISTING_DATASET_MSG.getValue()
                            + dataSet.getName() + "...");

        // cleanUp in the finally block closes the writer, stream and processor even when writing
        // fails. The exception still propagates.
        try {
            prePersist(params, dataSet, driver);

            int records = dataSet.getRecordCount();

            for (int row = 0; row < records; row++) {
                DataSetRecord record = dataSet.getRecord(row);
                inlinePersist(params, dataSet, driver, record, row, records);
            }

            postPersist(params, dataSet, driver);
        } finally {
            cleanUp(params, dataSet, driver);
        }

        ConnectorResult connectorResult = new ConnectorResult();

        // Reports realFileName, which getWriter sets only on the local-file branch.
        connectorResult.addResult(Utils.format(
                FileConnectorResource.FILE_PERSISTED.getValue(),
                FilenameUtils.getName(params.getRealFileName())));

        return connectorResult;
    }

    /**
     * Populates a single dataset.
     *
     * @param params  the connector parameters
     * @param dataSet the dataset
     * @param driver  the driver
     * @return the populate result
     * @throws Exception if an error occurs during population
     */
    @Override
    public ConnectorResult populate(final ClobConnectorParams params,
                                    final DataSet dataSet, Driver driver) throws Exception {

        if (params == null || dataSet == null
                || Utils.isNothing(dataSet.getName())
                || (driver == null && dataSet.getDriver() == null)) {

            ConnectorResult result = new ConnectorResult();

            result.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);

            if (dataSet == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NULL
                        .getValue());

            if (driver == null && (dataSet == null || dataSet.getDriver() == null))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DRIVER_NULL
                        .getValue());

            if (params == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_PARAMS_NULL
                        .getValue());

            if (dataSet != null && Utils.isNothing(dataSet.getName()))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_NAME
                        .getValue());

            return result;
        }

        // The dataset is cleared before the source is checked, so a missing file leaves it empty.
        dataSet.clear();

        // From here on the driver is never null.
        driver = driver != null ? driver : dataSet.getDriver();

        if (!params.isSilent())
            Logger.log(0, EtlLogger.class,
                    EtlResource.LOADING_DATASET_MSG.getValue()
                            + dataSet.getName() + "...");

        IoProcessor ioProcessor = null;

        try {
            if (params.getBeforeCallback() != null) {
                params.getBeforeCallback().onBefore(dataSet, driver);
            }

            String fileName = null;
            TypedKeyValue<String, String> fileNameToRead = new TypedKeyValue<>();

            File dataFile = null;

            if (params.getInputStream() == null) {
                fileName = SystemConfig.instance()
                        .getPathUsingAppFolders(
                                params.getFileName(
                                        dataSet.getOwnerName() != null
                                                ? dataSet.getOwnerName() : dataSet.getName(),
                                        params.getExt(), false, true, null));

                fileNameToRead.setKey(fileName);

                Alias alias = params.getAlias();

                // The processor comes straight from the alias here, unlike getWriter, which calls
                // getIoProcessor(alias, driver).
                ioProcessor = alias.getIoProcessor();

                if (ioProcessor != null && !ioProcessor.isFileSystem()) {
                    if (!ioProcessor.isDirect()) {
                        final String fName = fileName;

                        final IoProcessorCallable processorCallable = new IoProcessorCallable() {
                            @Override
                            public Boolean call() throws Exception {
                                return params.deserializeToInputStream(this, fName, alias, fileNameToRead);
                            }
                        };

                        // With ignoreEmpty set, errors from processFiles are swallowed. A stream
                        // that is still null then yields VALIDATION_FAILED instead of
                        // ACTION_FAILED.
                        try {
                            CommonEtlUtils.processFiles(alias, processorCallable, false, true, false, dataSet.getOwnerName(), driver);

                            ioProcessor = processorCallable.getIoProcessor();
                        } catch (Exception ex) {
                            if (!params.isIgnoreEmpty())
                                throw ex;
                        }

                        // deserializeToInputStream sets the input stream during the callback. Null
                        // here means nothing was read.
                        if (params.getInputStream() == null) {
                            ConnectorResult failResult = new ConnectorResult();

                            failResult
                                    .setRetCode(params.isIgnoreEmpty() ? ConnectorResult.VALIDATION_FAILED_CODE
                                            : ConnectorResult.ACTION_FAILED_CODE);
                            failResult
                                    .addResult(FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST
                                            .getValue());

                            Logger.log(3, EtlLogger.class,
                                    EtlResource.RESOURCE_NOT_EXIST.getValue());

                            // Cleared so the finally block does not disconnect it.
                            ioProcessor = null;

                            return failResult;
                        }
                    } else {
                        // A direct processor reads from the alias CData. The stream opened from it
                        // is marked to be closed after reading.
                        if (alias.getCData() == null) {
                            ConnectorResult failResult = new ConnectorResult();

                            failResult
                                    .setRetCode(params.isIgnoreEmpty() ? ConnectorResult.VALIDATION_FAILED_CODE
                                            : ConnectorResult.ACTION_FAILED_CODE);
                            failResult
                                    .addResult(FileConnectorResource.VALIDATION_ERROR_NO_DATA
                                            .getValue());

                            Logger.log(3, EtlLogger.class,
                                    Utils.format(
                                            EtlResource.RESOURCE_NOT_EXIST.getValue(),
                                            dataSet.getName()));

                            return failResult;
                        }

                        params.setInputStream(ioProcessor.get(alias.getCData()));
                        params.setCloseInput(true);
                    }
                } else {
                    // If the named file is missing, params may resolve another name. Both the
                    // returned flag and the existence check on that name must pass.
                    dataFile = new File(fileName);

                    if (!FileUtils.fileExistsAndNotDir(fileName)) {
                        TypedKeyValue<Boolean, String> checkAndFileName = params.getFileNameIfFileSystem(fileName, dataSet.getOwnerName(), alias, ioProcessor);

                        fileName = checkAndFileName.getValue();

                        if (!checkAndFileName.getKey() || !FileUtils.fileExistsAndNotDir(fileName)) {
                            ConnectorResult failResult = new ConnectorResult();

                            failResult
                                    .setRetCode(params.isIgnoreEmpty() ? ConnectorResult.VALIDATION_FAILED_CODE
                                            : ConnectorResult.ACTION_FAILED_CODE);
                            failResult
                                    .addResult(FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST
                                            .getValue());

                            Logger.log(3, EtlLogger.class,
                                    Utils.format(
                                            EtlResource.FILE_NOT_EXIST.getValue(),
                                            fileName));

                            return failResult;
                        }

                        fileNameToRead.setKey(fileName);

                        dataFile = new File(fileName);
                    }
                }
            }

            // The key stays null when the caller supplied an input stream, so the result messages
            // then name no file.
            dataSet.setFileNameToRead(fileNameToRead.getKey());

            if (dataSet.getData() == null) {
                dataSet.setData(new DataSetData());
            }

            BufferedReader input = null;

            try {
                input = getReader(dataFile, params.getInputStream(), params.getEncoding(), params.getPreprocessor(), params);

                // The whole content becomes one value in a single field named by getColumnName(),
                // which defaults to "content".
                dataSet.addField(params.getColumnName(), IOUtils.toString(input), new String[]{"."});
            } finally {
                // The reader is closed first, then the input stream if closeInput is set. Close
                // failures are logged, not thrown.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ex) {
                        Logger.log(0, this, Resource.ERROR_GENERAL.getValue(), ex);
                    }
                }

                if (params.getInputStream() != null && params.isCloseInput()) {
                    try {
                        params.getInputStream().close();
                    } catch (IOException ex) {
                        Logger.log(0, this, Resource.ERROR_GENERAL.getValue(), ex);
                    }
                }
            }

            ConnectorResult connectorResult = new ConnectorResult();

            params.setRealFileName(fileNameToRead.getKey());

            // Checked before the add-record callback, so with ignoreNoRecords set and nothing
            // added the callback never runs.
            if (dataSet.getAddedRecords() == 0 && params.isIgnoreNoRecords()) {
                connectorResult
                        .setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);
                connectorResult
                        .addResult(FileConnectorResource.VALIDATION_ERROR_NO_RECORDS
                                .getValue());

                return connectorResult;
            }

            if (dataSet.getFieldCount() > 0 && dataSet.getRecordCount() > 0) {
                // Called once for the whole dataset, with a null record and index 0.
                if (params.getAddRecordCallback() != null) {
                    params.getAddRecordCallback().onAddRecord(dataSet, driver,
                            null, 0, params.getCrudAction(), params.getTarget());
                }
            }

            connectorResult.addResult(Utils.format(
                    FileConnectorResource.FILE_POPULATED.getValue(),
                    FilenameUtils.getName(fileNameToRead.getKey())));

            return connectorResult;
        } finally {
            // Runs on every exit, including early returns. It disconnects whichever processor is
            // current, then calls the after-callback.
            if (ioProcessor != null) {
                ioProcessor.disconnect();
            }

            if (params.getAfterCallback() != null) {
                params.getAfterCallback().onAfter(dataSet, driver);
            }
        }
    }

    /**
     * Cleans up after persisting a single dataset.
     *
     * @param params  the connector parameters
     * @param dataSet the dataset
     * @param driver  the driver
     * @throws Exception if an error occurs during cleanup
     */
    @Override
    public void postPersist(final ClobConnectorParams params,
                            final DataSet dataSet, final Driver driver) throws Exception {
        // Closing here flushes the text before basePostPersist runs. It also leaves null for dump
        // in cleanUp, so the writer is not closed twice.
        if (params.getWriter() != null) {
            params.getWriter().close();
            params.setWriter(null);
        }

        basePostPersist(params, dataSet, driver);
    }

    /**
     * Sets up to persist a single dataset. Called by
     * {@link #persist(ClobConnectorParams, DataSet, com.solnolix.etl.driver.Driver)}
     * before the records are written.
     *
     * @param params  the connector parameters
     * @param dataSet the dataset
     * @param driver  the driver
     * @throws Exception if an error occurs during setup
     */
    @Override
    public void prePersist(final ClobConnectorParams params,
                           final DataSet dataSet, final Driver driver) throws Exception {
        final Alias alias = params.getAlias();
        final IoProcessor ioProcessor = getIoProcessor(alias, driver);

        // A StreamingProcessor gets no writer; it is prepared inside processFiles and stored in
        // params instead.
        if (ioProcessor instanceof StreamingProcessor) {
            final IoProcessorCallable callable = new IoProcessorCallable() {
                @Override
                public Boolean call() throws Exception {

                    final IoProcessor ioProcessor = getIoProcessor();

                    params.setIoProcessor(ioProcessor);
                    ((StreamingProcessor) ioProcessor).prepareToStream();

                    return false;
                }
            };

            CommonEtlUtils.processFiles(alias, callable, false, driver);

            params.setPrePersistOccured(true);

            return;
        }

        // -1 is passed as the batch number because the whole dataset is written to one file.
        Writer output = getWriter(params, dataSet, -1, driver);
        params.setWriter(output);

        // Set only after a writer has been obtained, so a failure in getWriter leaves the flag
        // unset.
        params.setPrePersistOccured(true);
    }

    /**
     * Writes metadata for a single dataset. Does nothing and returns an empty
     * result.
     *
     * @param params  the connector parameters
     * @param dataSet the dataset
     * @param driver  the driver
     * @return the connector result
     * @throws Exception if an error occurs while writing metadata
     */
    @Override
    public ConnectorResult writeMetaData(final ClobConnectorParams params,
                                         final DataSet dataSet, final Driver driver) throws Exception {

        // This connector writes no metadata; the result carries no messages.
        return new ConnectorResult();
    }

    /**
     * Get query label (meaning).
     *
     * @return Query label (meaning).
     */
    public String initQueryLabel() {
        return "Preprocessor";
    }

    /**
     * Indicates if streaming is supported when reading.
     *
     * @return <code>true</code> if streaming is supported when reading.
     */
    public boolean supportsReadStreaming() {
        return false;
    }

    /**
     * Indicates if streaming is supported when writing.
     *
     * @return <code>true</code> if streaming is supported when writing.
     */
    public boolean supportsWriteStreaming() {
        return false;
    }

    /**
     * Indicates if nested dataset is supported.
     *
     * @return <code>true</code> if nested dataset is supported; otherwise,
     * <code>false</code>.
     */
    public boolean supportsNested() {
        return false;
    }
}
