/*
 * Reads JSON into data sets and writes data sets out as JSON, using the javax.json streaming
 * parser and generator. On write, persist checks its inputs and then calls prePersist,
 * inlinePersist once per record, postPersist and finally cleanUp, all sharing the writer,
 * generator, output stream, IO processor and current start style held in JsonConnectorParams.
 * prePersist opens the target and the outer JSON structure, inlinePersist writes one record and
 * recurses into nested data sets, and postPersist closes what was opened. On read, populate works
 * out the input source and passes each parser event to a chain of JsonEventHandler objects, one
 * per nesting level, which infer fields and types and add records. When the IO processor streams,
 * startStream, beforeStream and endStream give each written record its own generator, and consume
 * parses each incoming message.
 */
package com.solnolix.etl.connector.json;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetData;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.common.IoProcessorCallable;
import com.solnolix.etl.connector.AddRecordCallback;
import com.solnolix.etl.connector.BaseDataSetConnector;
import com.solnolix.etl.connector.ConnectorResource;
import com.solnolix.etl.connector.ConnectorResult;
import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.connector.FileConnectorResource;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.resource.EtlResource;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.etl.sql.util.TypeAndValue;
import com.solnolix.io.DirectProcessor;
import com.solnolix.io.IoProcessor;
import com.solnolix.io.StreamingConnector;
import com.solnolix.io.StreamingProcessor;
import com.solnolix.resource.Resource;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicLong;

import javax.json.Json;
import javax.json.stream.JsonParser;

/**
 * Declares no fields, so all state for a run is carried in the JsonConnectorParams passed to each
 * call rather than in the connector.
 */
public class JsonConnector extends BaseDataSetConnector implements DataSetConnector<JsonConnectorParams, ConnectorResult>,
        StreamingConnector<JsonStreamingPackage, JsonProducerPackage> {

    /**
     * Returns a new params object on each call, because the writer, generator and streams of one
     * run are stored in it.
     */
    @Override
    public JsonConnectorParams getDataSetConnectorParams() {
        return new JsonConnectorParams();
    }

    public String getVendor() {
        return "Solnolix";
    }

    public String getVersion() {
        return "5.0";
    }

    public boolean canWrite() {
        return true;
    }

    public boolean canRead() {
        return true;
    }

    public String getName() {
        return "JSON";
    }

    public String getDisplayName() {
        return getName();
    }

    public String getXmlConfigFileName() {
        return "com/solnolix/etl/connector/json/json_config.xml";
    }

    public String getExt() {
        return "json";
    }

    public boolean isTextFormat() {
        return true;
    }

    /**
     * Returns early with VALIDATION_FAILED_CODE and one message for each failed check; otherwise
     * writes every record. cleanUp runs in a finally block, so the writer, stream and IO processor
     * are released even when writing throws. The driver may be null if the data set has its own.
     */
    @Override
    public ConnectorResult persist(JsonConnectorParams params, DataSet dataSet,
                                   Driver driver) throws Exception {

        // These conditions must match the checks below. For example, a named data set with no
        // fields, with params that require a file name but have none, gives two messages.
        if ((dataSet == null) || (params == null) || ((driver == null) && (dataSet.getDriver() == null)) ||
                Utils.isNothing(dataSet.getName()) || (dataSet.getFieldCount() == 0) || (params.isFileNameRequired() && Utils.isNothing(params.getFileName()))) {

            ConnectorResult result = new ConnectorResult();

            result.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);

            if (dataSet == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NULL.getValue());

            // A null data set also counts as having no driver, so passing only a null data set and
            // a null driver reports both problems.
            if ((driver == null) && ((dataSet == null) || (dataSet.getDriver() == null)))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DRIVER_NULL.getValue());

            if (params == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_PARAMS_NULL.getValue());

            if ((dataSet != null) && (dataSet.getFieldCount() == 0))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_FIELDS.getValue());

            if ((dataSet != null) && (Utils.isNothing(dataSet.getName())))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_NAME.getValue());

            if ((params != null) && params.isFileNameRequired() && Utils.isNothing(params.getFileName()))
                result.addResult(FileConnectorResource.VALIDATION_ERROR_FILE_NAME_NOT_SPECIFIED.getValue());

            return result;
        }

        if (!params.isSilent())
            Logger.log(0, EtlLogger.class, EtlResource.PERSISTING_DATASET_MSG.getValue() + dataSet.getName() + "...");

        try {

            prePersist(params, dataSet, driver);

            // The record count is read once and passed to inlinePersist as the total used for
            // progress logging.
            int records = dataSet.getRecordCount();

            for (int row = 0; row < records; row++) {

                DataSetRecord record = dataSet.getRecord(row);

                inlinePersist(params, dataSet, driver, record, row, records);
            }

            // postPersist closes the outer structure only after every record has been written. If
            // a record throws, it is skipped, but cleanUp in the finally block still releases
            // resources.
            postPersist(params, dataSet, driver);
        } finally {
            cleanUp(params, dataSet, driver);
        }

        ConnectorResult connectorResult = new ConnectorResult();
        // The success message uses only the name part of the real file name, not its folder.
        connectorResult.addResult(Utils.format(FileConnectorResource.FILE_PERSISTED.getValue(), new String[]{FilenameUtils.getName(params.getRealFileName())}));

        return connectorResult;
    }



    /**
     * Picks the output target in this order: a stream the caller supplied; else, if the alias has
     * a non-file-system IO processor, a direct, streaming or other processor; else a local file.
     * Then it opens the generator and writes the opening tokens. The streaming branch returns
     * before any writer or generator exists, because each record later gets its own through
     * startStream.
     */
    @Override
    public void prePersist(JsonConnectorParams params, DataSet dataSet,
                           Driver driver) throws Exception {

        Writer output = null;

        // The owner name, if set, is used in place of the data set name as the base of the file
        // name.
        if (params.getOutputStream() == null) {
            // using file
            String fileName = SystemConfig.instance().getPathUsingAppFolders(params.getFileName(dataSet.getOwnerName() != null ? dataSet.getOwnerName() : dataSet.getName(),
                    params.getExt(), false, false, dataSet.getFileNameToRead()));

            final Alias alias = params.getAlias();

            IoProcessor ioProcessor = getIoProcessor(alias, driver);

            // A missing processor or a file-system processor falls through to the local-file
            // branch.
            if ((ioProcessor != null) && (!ioProcessor.isFileSystem())) {
                // use streams
                if (ioProcessor.isDirect()) {
                    ((DirectProcessor) ioProcessor).setConsumer(params.getOriginalAlias());
                    params.setIoProcessor(ioProcessor);
                    params.setCloseOutput(true);
                    params.setOutputStream(ioProcessor.getOutputStream(null));
                    output = new BufferedWriter(new OutputStreamWriter(params.getOutputStream(), "UTF-8"));
                } else if (ioProcessor instanceof StreamingProcessor) {
                    // CommonEtlUtils.processFiles runs this callable. It keeps the processor the
                    // callable was given and gets it ready to stream.
                    IoProcessorCallable callable = new IoProcessorCallable() {
                        @Override
                        public Boolean call() throws Exception {

                            IoProcessor ioProcessor = getIoProcessor();

                            params.setIoProcessor(ioProcessor);
                            ((StreamingProcessor) ioProcessor).prepareToStream();

                            return false;
                        }
                    };

                    CommonEtlUtils.processFiles(alias, callable, false, driver);

                    // The flag is set here as well, because this branch skips the common code at
                    // the end of the method.
                    params.setPrePersistOccured(true);

                    return;

                } else {
                    // Only the name part of the resolved file is kept. The callable then joins it
                    // to the directory of the URL path chosen by processFiles and opens an output
                    // stream there.
                    dataSet.setFileNameToWrite(fileName);
                    final String fName = FilenameUtils.getName(fileName);
                    params.setCloseOutput(true);

                    // Stored before processFiles runs. The callable then replaces it with the
                    // processor it was actually given, which is the one cleanUp will later
                    // release.
                    params.setIoProcessor(ioProcessor);

                    IoProcessorCallable callable = new IoProcessorCallable() {

                        @Override
                        public Boolean call() throws Exception {

                            TypedKeyValue<String, String> urlPath = getUrlPath();

                            IoProcessor ioProcessor = getIoProcessor();

                            params.setIoProcessor(ioProcessor);

                            String fullpath = urlPath.getValue();

                            String path = FilenameUtils.getFullPath(fullpath);

                            params.setOutputStream(ioProcessor.getOutputStream(path + fName));

                            return false;
                        }
                    };

                    CommonEtlUtils.processFiles(alias, callable, false, driver);

                    // The callable has set the output stream by the time processFiles returns. It
                    // is wrapped here in a UTF-8 writer.
                    output = new BufferedWriter(new OutputStreamWriter(params.getOutputStream(), "UTF-8"));
                }
            } else {
                // realFileName is set only in this branch. FileOutputStream replaces any existing
                // file of the same name.
                dataSet.setFileNameToWrite(fileName);
                params.setRealFileName(fileName);
                File file = new File(fileName);
                output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
                // The file is registered with the transaction monitor, if one is set, as soon as
                // it has been created.
                if (params.getTransactionMonitor() != null)
                    // remember created file in the transaction
                    params.getTransactionMonitor().addFile(fileName);
            }
        } else {
            // A stream the caller supplied is closed by cleanUp only if the caller set
            // closeOutput; asString clears it, so its buffer stays readable.
            output = new BufferedWriter(new OutputStreamWriter(params.getOutputStream(), "UTF-8"));
        }

        params.setWriter(output);

        // Closing this generator also closes the writer it wraps. postPersist relies on this to
        // flush the output.
        params.setGenerator(Json.createGenerator(output));

        // An empty root name is passed as null, so no enclosing named object is written.
        startPersising(params, dataSet, Utils.isNothing(params.getRootName()) ? null : params.getRootName(), params.getStartStyle(), true);

        params.setPrePersistOccured(true);
    }


    /**
     * Writes the opening tokens for a data set. Without a name it opens an array or an object.
     * With a name it first opens an anonymous object (only when start is true, at the root), then
     * a named array or object. The choice is an array when the style is empty, "array", or
     * "variable" with more than one record. For example, root name "items", style "variable" and 3
     * records give {"items":[, while 1 record gives {"items":{. In streaming mode nothing is
     * written, because each record is its own document.
     */
    private void startPersising(JsonConnectorParams params, DataSet dataSet, String name, String startStyle, boolean start) {

        if (params.isCurrentStreaming())
            return;

        if (Utils.isNothing(name)) {
            if (Utils.isNothing(startStyle) || "array".equalsIgnoreCase(startStyle) || ("variable".equalsIgnoreCase(startStyle) && dataSet.getRecordCount() > 1))
                params.getGenerator().writeStartArray();
            else
                params.getGenerator().writeStartObject();
        } else {
            if (start)
                params.getGenerator().writeStartObject();

            if (Utils.isNothing(startStyle) || "array".equalsIgnoreCase(startStyle) || ("variable".equalsIgnoreCase(startStyle) && dataSet.getRecordCount() > 1))
                params.getGenerator().writeStartArray(name);
            else
                params.getGenerator().writeStartObject(name);
        }
    }


    /**
     * Closes the container that startPersising opened, plus the enclosing object when a root name
     * exists, mirroring the start=true case. It does nothing when there is no generator or when
     * records were streamed one by one.
     */
    @Override
    public void postPersist(JsonConnectorParams params, DataSet dataSet,
                            Driver driver) throws Exception {

        if ((params.getGenerator() != null) && !params.isCurrentStreaming()) {
            params.getGenerator().writeEnd();
            if (!Utils.isNothing(params.getRootName()))
                params.getGenerator().writeEnd();

            params.getGenerator().close();
        }

        basePostPersist(params, dataSet, driver);
    }

    /**
     * Closes the writer, the output stream (only if closeOutput is set), and then calls done
     * before disconnect on the IO processor. Closing a writer the generator already closed has no
     * effect. It also runs after a failed persist, so each step checks for null.
     */
    @Override
    public void cleanUp(JsonConnectorParams params, DataSet dataSet, Driver driver) throws Exception {

        if (params.getWriter() != null)
            params.getWriter().close();
        params.setGenerator(null);

        if ((params.getOutputStream() != null) && (params.isCloseOutput())) {
            params.getOutputStream().close();
        }

        if (params.getIoProcessor() != null)
            params.getIoProcessor().done();

        if (params.getIoProcessor() != null)
            params.getIoProcessor().disconnect();

        params.setCleanUpPersistOccurred(true);
    }

    /**
     * JSON has no separate metadata to write, so an empty result is returned.
     */
    @Override
    public ConnectorResult writeMetaData(JsonConnectorParams params,
                                         DataSet dataSet, Driver driver) throws Exception {
        return new ConnectorResult();
    }

    /**
     * Validates its inputs, finds the input, and parses it into the data set. A missing source
     * gives ACTION_FAILED_CODE, or VALIDATION_FAILED_CODE when ignoreEmpty is set. The after
     * callback and the disconnect of the processor run in the outer finally block, so they also
     * run on those early returns.
     */
    @Override
    public ConnectorResult populate(JsonConnectorParams params, DataSet dataSet,
                                    Driver driver) throws Exception {

        if ((params == null) || (dataSet == null) ||
                Utils.isNothing(dataSet.getName()) || ((driver == null) && (dataSet.getDriver() == null))) {

            ConnectorResult result = new ConnectorResult();

            result.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);

            if (dataSet == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NULL.getValue());

            if ((driver == null) && ((dataSet == null) || (dataSet.getDriver() == null)))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DRIVER_NULL.getValue());

            if (params == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_PARAMS_NULL.getValue());

            if ((dataSet != null) && (Utils.isNothing(dataSet.getName())))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_NAME.getValue());

            return result;
        }

        // Reading starts from a cleared data set. The driver falls back to the data set's own, so
        // the type lookups in the event handlers always have one.
        dataSet.clear();
        driver = driver != null ? driver : dataSet.getDriver();

        if (!params.isSilent())
            Logger.log(0, EtlLogger.class, EtlResource.LOADING_DATASET_MSG.getValue() + dataSet.getName() + "...");

        String fileName = null;
        IoProcessor ioProcessor = null;
        // The key holds the file actually read. It is updated by the deserializing callable or by
        // the file-system fallback, and it ends up in the result message and in realFileName.
        final TypedKeyValue<String, String> fileNameToRead = new TypedKeyValue<String, String>();
        File dataFile = null;

        try {

            if (params.getBeforeCallback() != null)
                params.getBeforeCallback().onBefore(dataSet, driver);

            if (params.getInputStream() == null) {
                // using file
                fileName = SystemConfig.instance().getPathUsingAppFolders(params.getFileName(dataSet.getOwnerName() != null ? dataSet.getOwnerName() : dataSet.getName(),
                        params.getExt(), false, true, null));

                fileNameToRead.setKey(fileName);

                final Alias alias = params.getAlias();

                ioProcessor = alias.getIoProcessor();

                if ((ioProcessor != null) && (!ioProcessor.isFileSystem())) {
                    // use streams
                    if (ioProcessor.isDirect()) {
                        // A direct processor reads from the alias's CData, so a missing CData is
                        // reported in the same way as a missing file.
                        if (alias.getCData() == null) {
                            ConnectorResult result = new ConnectorResult();

                            result.setRetCode(
                                    !params.isIgnoreEmpty() ? ConnectorResult.ACTION_FAILED_CODE : ConnectorResult.VALIDATION_FAILED_CODE);
                            result.addResult(FileConnectorResource.VALIDATION_ERROR_NO_DATA.getValue());

                            Logger.log(3, EtlLogger.class,
                                    Utils.format(EtlResource.RESOURCE_NOT_EXIST.getValue(), new String[]{dataSet.getName()}));

                            return result;
                        }

                        // closeInput is set so that the inner finally block closes the stream this
                        // processor opened.
                        params.setInputStream(ioProcessor.get(alias.getCData()));
                        params.setCloseInput(true);
                    } else if (ioProcessor instanceof StreamingProcessor) {
                        // read through the streaming processor
                        return stream(new JsonStreamingPackage(dataSet, driver, params), alias, this);
                    } else {
                        // For other processors, the callable deserializes the remote file into
                        // params' input stream and records the file name it used.
                        final String fName = fileName;

                        IoProcessorCallable callable = new IoProcessorCallable() {
                            @Override
                            public Boolean call() throws Exception {
                                return params.deserializeToInputStream(this, fName, alias, fileNameToRead);
                            }
                        };

                        // The processor is replaced by the one the callable actually used, so the
                        // outer finally block disconnects that one.
                        try {
                            CommonEtlUtils.processFiles(alias, callable, false, true, false, dataSet.getOwnerName(), driver);
                            ioProcessor = callable.getIoProcessor();
                        } catch (Exception ex) {
                            // failure is tolerated only when empty input is ignored
                            if (!params.isIgnoreEmpty())
                                throw ex;
                        }

                        // No stream means nothing was found. ioProcessor is set to null, so the
                        // outer finally block skips the disconnect.
                        if (params.getInputStream() == null) {
                            ConnectorResult result = new ConnectorResult();

                            result.setRetCode(
                                    !params.isIgnoreEmpty() ? ConnectorResult.ACTION_FAILED_CODE : ConnectorResult.VALIDATION_FAILED_CODE);
                            result.addResult(FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST.getValue());

                            Logger.log(3, EtlLogger.class, EtlResource.RESOURCE_NOT_EXIST.getValue());

                            ioProcessor = null;

                            return result;
                        }
                    }
                } else {
                    // When the file is missing, getFileNameIfFileSystem may supply another name.
                    // Reading fails if its flag is false or if that file does not exist either.
                    dataFile = new File(fileName);

                    if (!FileUtils.fileExistsAndNotDir(fileName)) {
                        TypedKeyValue<Boolean, String> checkAndFileName = params.getFileNameIfFileSystem(fileName, dataSet.getOwnerName(), alias, ioProcessor);

                        fileName = checkAndFileName.getValue();

                        if (!checkAndFileName.getKey() || !FileUtils.fileExistsAndNotDir(fileName)) {
                            ConnectorResult result = new ConnectorResult();

                            result.setRetCode(
                                    !params.isIgnoreEmpty() ? ConnectorResult.ACTION_FAILED_CODE : ConnectorResult.VALIDATION_FAILED_CODE);
                            result.addResult(FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST.getValue());

                            Logger.log(3, EtlLogger.class,
                                    Utils.format(EtlResource.FILE_NOT_EXIST.getValue(), new String[]{fileName}));

                            return result;
                        }

                        fileNameToRead.setKey(fileName);
                        dataFile = new File(fileName);
                    }
                }
            }

            // Handlers add records into this container, so it must exist before parsing starts.
            if (dataSet.getData() == null)
                dataSet.setData(new DataSetData());

            BufferedReader input = null;
            try {
                // The name is recorded on the data set before reading. It stays null when the
                // caller supplied the stream.
                dataSet.setFileNameToRead(fileNameToRead.getKey());
                // dataFile is null when reading from a stream, so getReader takes its input from
                // params' stream and applies the configured filter.
                input = getReader(dataFile, params.getInputStream(), "UTF-8", params.getFilter(), params);

                JsonParser parser = Json.createParser(input);

                // The root handler has no entity name and no parent, starts at row 1, and shares
                // an empty event stack with every child. process may return a child, when a nested
                // object or array starts, or the parent, when it ends. Each next event goes to
                // whatever handler was returned.
                JsonEventHandler eventHandler = new JsonEventHandler(dataSet, null, null, new Stack<JsonParser.Event>(), false, params, driver, parser, false, 1);
                try {
                    while (parser.hasNext()) {
                        JsonParser.Event event = parser.next();
                        eventHandler = eventHandler.process(event);
                    }
                } catch (Exception ex) {
                    // Hitting the row limit ends reading without error and keeps the records read
                    // so far. Any other failure is thrown again.
                    if (!params.isMaxRowsExceededException(ex))
                        throw ex;
                } finally {
                    parser.close();
                }

                ConnectorResult connectorResult = new ConnectorResult();

                params.setRealFileName(fileNameToRead.getKey());

                // Reading nothing counts as a validation failure only when ignoreNoRecords is set.
                // Otherwise it is reported as populated.
                if ((dataSet.getAddedRecords() == 0) && params.isIgnoreNoRecords()) {
                    connectorResult.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);
                    connectorResult.addResult(FileConnectorResource.VALIDATION_ERROR_NO_RECORDS.getValue());
                } else {
                    // When fields were found but no records, the callback is still called once,
                    // with a null record and row 0, so it sees the structure.
                    if ((dataSet.getFieldCount() > 0) && (dataSet.getRecordCount() == 0) && (params.getAddRecordCallback() !=
                            null)) {
                        // no records, still pass the data set structure to the callback
                        params.getAddRecordCallback().onAddRecord(dataSet, driver, null, 0,
                                params.getCrudAction(), params.getTarget());
                    }
                    connectorResult.addResult(Utils.format(FileConnectorResource.FILE_POPULATED.getValue(),
                            new String[]{FilenameUtils.getName(fileNameToRead.getKey())}));
                }

                return connectorResult;
            } finally {
                // Close failures are logged rather than thrown, so they do not replace the
                // method's result or its own exception.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ex) {
                        Logger.log(0, this, Resource.ERROR_GENERAL.getValue(), ex);
                    }
                }

                if ((params.getInputStream() != null) && (params.isCloseInput())) {
                    try {
                        params.getInputStream().close();
                    } catch (IOException ex) {
                        Logger.log(0, this, Resource.ERROR_GENERAL.getValue(), ex);
                    }
                }
            }
        } finally {
            if (ioProcessor != null)
                ioProcessor.disconnect();

            if (params.getAfterCallback() != null)
                params.getAfterCallback().onAfter(dataSet, driver);
        }
    }

    /**
     * Writes one record. A plain single value is written as that value; otherwise it is written as
     * an object of its visible fields, and nested data sets are written through a recursive call.
     * In streaming mode the record is written to its own generator, opened by startStream, and
     * handed to the StreamingProcessor. Null records are ignored.
     */
    @Override
    public void inlinePersist(JsonConnectorParams params, DataSet dataSet, Driver driver, DataSetRecord record,
                              int row, int records) throws Exception {

        if (record == null)
            return;

        boolean isStreaming = params.isCurrentStreaming();

        JsonProducerPackage producerPackage = null;

        if (isStreaming) {
            // The package carries the record's unique id and target, falling back to the data
            // set's owner name when the record has no target.
            producerPackage = new JsonProducerPackage(params, record.getUniqueId(), record.getTarget() != null ? record.getTarget() : dataSet.getOwnerName());

            // Set for the length of this record and reset in the finally block after stream is
            // called.
            params.setDisableStreaming(true);

            startStream(producerPackage);
        }

        int colCount = dataSet.getFieldCount();

        // Uses the same rule as startPersising, and is always true when streaming. So a one-record
        // data set in "variable" style has its fields written straight into the object
        // startPersising opened.
        boolean inArray = Utils.isNothing(params.getStartStyle()) || "array".equalsIgnoreCase(params.getStartStyle()) || ("variable".equalsIgnoreCase(params.getStartStyle()) && dataSet.getRecordCount() > 1) || isStreaming;

        // a record of an array of plain values (its one field made by start() of the reader) is
        // written as its value alone
        boolean plain = inArray && (colCount == 1) && dataSet.getFieldDef(0).isHasNoParentRowTag();

        // A plain record is written as the value alone: a Boolean as a JSON boolean, a Number
        // through BigDecimal of its text (Integer 7 gives 7), null as JSON null, and anything else
        // as its encoded string.
        if (plain) {
            Object value = record.get(0);

            if (value instanceof Boolean)
                params.getGenerator().write((Boolean) value);
            else if (value instanceof Number)
                params.getGenerator().write(new BigDecimal(value.toString()));
            else if (value != null)
                params.getGenerator().write(dataSet.encode(dataSet.getFieldDef(0), value, driver, params.getParams(),
                        false, params.isBooleanAsNumber()));
            else
                params.getGenerator().writeNull();
        } else if (inArray)
            params.getGenerator().writeStartObject();

        // Skipped when the record was already written as a plain value.
        for (int col = 0; !plain && (col < colCount); col++) {
            FieldDef fieldDef = dataSet.getFieldDef(col);

            if (fieldDef.isVisible()) {
                Object fieldValue = record.get(col);

                int fType = fieldDef.getSqlDataType();

                if (fieldValue != null) {
                    String value = null;

                    // The current style is saved and restored in the finally block, because the
                    // recursive calls read params' start style to decide whether each inner record
                    // is an array element.
                    if (fieldValue instanceof DataSet) {
                        DataSet innerDataSet = (DataSet) fieldValue;
                        int innerRecords = innerDataSet.getRecordCount();
                        String style = params.getStartStyle();

                        try {
                            // A field read from a JSON array keeps array form even with 0 or 1
                            // records. Otherwise the configured nested style applies.
                            String nestedStyle = (innerDataSet.getRecordCount() < 2) && fieldDef.isJsonArray() ?
                                    "array" : params.getNestedStyle();
                            params.setStartStyle(nestedStyle);
                            startPersising(params, innerDataSet, fieldDef.getNameToPersist(), nestedStyle, false);

                            for (int innerRow = 0; innerRow < innerRecords; innerRow++) {
                                DataSetRecord innerRecord = innerDataSet.getRecord(innerRow);

                                inlinePersist(params, innerDataSet, driver, innerRecord, innerRow, innerRecords);
                            }
                        } finally {
                            params.getGenerator().writeEnd();
                            params.setStartStyle(style);
                        }
                    } else {
                        if (fieldValue != null)
                            value = dataSet.encode(fieldDef, fieldValue, driver, params.getParams(), fieldDef.isBlob(), params.isBooleanAsNumber());

                        try {
                            // Character, large-object and date fields are all written as their
                            // encoded string.
                            if (SqlUtils.isChar(fType) || SqlUtils.isLargeObject(fType))
                                params.getGenerator().write(fieldDef.getNameToPersist(), value);
                            else if (SqlUtils.isDate(fType))
                                params.getGenerator().write(fieldDef.getNameToPersist(), value);
                            else if (SqlUtils.isNumber(fType)) {
                                // Integer, Long and Double values are written directly. Any other
                                // number is parsed from its encoded text; a non-numeric text
                                // throws, and the catch below then writes it as a string.
                                if (fieldValue instanceof Integer)
                                    params.getGenerator().write(fieldDef.getNameToPersist(), (Integer) fieldValue);
                                else if (fieldValue instanceof Long)
                                    params.getGenerator().write(fieldDef.getNameToPersist(), (Long) fieldValue);
                                else if (fieldValue instanceof Double)
                                    params.getGenerator().write(fieldDef.getNameToPersist(), (Double) fieldValue);
                                else {
                                    BigDecimal number = new BigDecimal(value);
                                    // For a String value, the number is written as a long when
                                    // Utils.isInteger accepts its double value, and as a decimal
                                    // otherwise.
                                    if (fieldValue instanceof String) {
                                        // convert value to integer if possible
                                        if (Utils.isInteger(number.doubleValue()))
                                            params.getGenerator().write(fieldDef.getNameToPersist(), number.longValue());
                                        else
                                            params.getGenerator().write(fieldDef.getNameToPersist(), number);
                                    } else {
                                        params.getGenerator().write(fieldDef.getNameToPersist(), number);
                                    }
                                }
                            } else if (SqlUtils.isBoolean(fType))
                                params.getGenerator().write(fieldDef.getNameToPersist(), Utils.str2Boolean(value, false));
                            else if (SqlUtils.isArray(fType)) {
                                // The encoded value is split on commas, and the -1 limit keeps
                                // empty items, so "a,b," gives "a", "b" and "". Decimal is tested
                                // first and excluded from the long case, so a type that counts as
                                // both is written as a decimal. Unparsable items become -1 for
                                // longs, 0 for decimals and false for booleans.
                                params.getGenerator().writeStartArray(fieldDef.getNameToPersist());
                                if (value != null) {
                                    String[] values = value.split(",", -1);
                                    boolean isDecimal = SqlUtils.isDecimal(fieldDef.getDataTypeInArray());
                                    boolean isLong = !isDecimal && SqlUtils.isNumber(fieldDef.getDataTypeInArray());
                                    boolean isBoolean = !isDecimal && !isLong && SqlUtils.isBoolean(fieldDef.getDataTypeInArray());

                                    for (String element : values) {
                                        if (isLong)
                                            params.getGenerator().write(Utils.str2Long(element, -1L));
                                        else if (isDecimal)
                                            params.getGenerator().write(new BigDecimal(Utils.str2Number(element, 0).doubleValue()));
                                        else if (isBoolean)
                                            params.getGenerator().write(Utils.str2Bool(element, false));
                                        else
                                            params.getGenerator().write(element);
                                    }
                                }
                                params.getGenerator().writeEnd();
                            } else
                                params.getGenerator().write(fieldDef.getNameToPersist(), value);
                        } catch (Exception ex) {
                            params.getGenerator().write(fieldDef.getNameToPersist(), value); // string value
                        }
                    }
                } else {
                    // Null fields are written as JSON null unless hiddenIfEmpty is set, in which
                    // case they are left out.
                    if (!fieldDef.isHiddenIfEmpty())
                        params.getGenerator().writeNull(fieldDef.getNameToPersist());
                }
            }
        }

        // Closes the object opened for this record. A plain value opened nothing, so there is
        // nothing to close.
        if (inArray && !plain)
            params.getGenerator().writeEnd();

        // The finished record goes to the processor. disableStreaming is reset even if that call
        // fails.
        if (isStreaming) {

            try {
                ((StreamingProcessor) params.getIoProcessor()).stream(this, producerPackage);
            } finally {
                params.setDisableStreaming(false);
            }
        }

        // Logs progress every logStep rows; for example, a step of 100 logs rows 0, 100 and 200.
        // Callers that pass a negative row or total turn this off.
        if ((row >= 0) && (records >= 0) && (!params.isSilent()) && (params.getLogStep() > 0) && (row % params.getLogStep() == 0))
            Logger.log(0, EtlLogger.class, dataSet.getName() + ": " + EtlResource.PERSITING_RECORD.getValue() + row +
                    " out of " + records);
    }

    /**
     * Label of the initial query.
     *
     * @return - label
     */
    public String initQueryLabel() {
        return "Preprocessor";
    }

    public boolean isFileConnector() {
        return true;
    }

    /**
     * Connector supports streaming on read.
     *
     * @return true if reading is streaming.
     */
    public boolean supportsReadStreaming() {
        return true;
    }

    /**
     * Connector supports streaming on write.
     *
     * @return true if writing is streaming.
     */
    public boolean supportsWriteStreaming() {
        return true;
    }

    /**
     * Connector supports nested data sets.
     *
     * @return true if supports nested data sets.
     */
    public boolean supportsNested() {
        return true;
    }

    /**
     * Opens a new output stream from the IO processor (with a null name), a UTF-8 writer over it
     * and a generator, for the record inlinePersist is about to write. endStream releases them.
     */
    @Override
    public void startStream(JsonProducerPackage producerPackage) throws Exception {
        JsonConnectorParams params = producerPackage.getParams();

        OutputStream outputStream = params.getIoProcessor().getOutputStream(null);
        params.setOutputStream(outputStream);

        BufferedWriter output = new BufferedWriter(new OutputStreamWriter(params.getOutputStream(), "UTF-8"));

        params.setWriter(output);

        params.setGenerator(Json.createGenerator(output));
    }

    /**
     * Closing the generator ends and flushes the record's document into its output stream.
     */
    @Override
    public void beforeStream(JsonProducerPackage producerPackage) throws Exception {
        JsonConnectorParams params = producerPackage.getParams();

        if (params.getGenerator() != null)
            params.getGenerator().close();
    }

    /**
     * Parses one incoming message into the data set, seeding the handler's row from the shared
     * counter. The add-record callback is removed while parsing, so handlers do not call it for
     * each record. It is then called once with record 0 if parsing succeeded, and put back in the
     * finally block even on failure. Always returns true.
     */
    @Override
    public boolean consume(JsonStreamingPackage streamingPackage, Object message, AtomicLong row) throws Exception {

        if (streamingPackage.getDataSet().getData() == null)
            streamingPackage.getDataSet().setData(new DataSetData());

        BufferedReader input = null;
        JsonParser parser = null;
        InputStream stream = null;

        AddRecordCallback callback = null;
        boolean success = false;

        try {
            callback = streamingPackage.getParams().getAddRecordCallback();

            // the callback is invoked inside this consumer method
            streamingPackage.getParams().setAddRecordCallback(null);

            // The message, whatever its form, is turned into an input stream through
            // Utils.value2InputStream.
            stream = Utils.value2InputStream(message);

            input = getReader(null, stream,
                    "UTF-8", streamingPackage.getParams().getFilter(), streamingPackage.getParams());

            parser = Json.createParser(input);

            JsonEventHandler eventHandler = new JsonEventHandler(streamingPackage.getDataSet(), null, null, new Stack<JsonParser.Event>(), false, streamingPackage.getParams(), streamingPackage.getDriver(), parser, false, row.get());

            while (parser.hasNext()) {
                JsonParser.Event event = parser.next();
                eventHandler = eventHandler.process(event);
            }

            success = true;
        } finally {
            // The stream, reader and parser are each closed only if they were created, so a
            // failure partway through still releases what was opened.
            if (stream != null)
                stream.close();

            if (input != null)
                input.close();

            if (parser != null)
                parser.close();

            if (callback != null) {
                if (success)
                    callback.onAddRecord(streamingPackage.getDataSet(), streamingPackage.getDriver(),
                            streamingPackage.getDataSet().getRecord(0), row.intValue(),
                            streamingPackage.getParams().getCrudAction(),
                            streamingPackage.getParams().getTarget());

                streamingPackage.getParams().setAddRecordCallback(callback);
            }
        }

        return true;
    }

    /**
     * Nothing is held for each message after consume, so there is nothing to close.
     */
    @Override
    public void closeStream(JsonStreamingPackage streamingPackage) {
    }

    /**
     * Fields are cleared after closing, so the next startStream begins fresh and a later cleanUp
     * finds nothing left to close twice.
     */
    @Override
    public void endStream(JsonProducerPackage producerPackage) throws Exception {
        JsonConnectorParams params = producerPackage.getParams();

        if (params.getWriter() != null) {
            params.getWriter().close();
            params.setWriter(null);
        }

        params.setGenerator(null);

        if (params.getOutputStream() != null) {
            params.getOutputStream().close();
            params.setOutputStream(null);
        }
    }

    /**
     * Writes the data set to an in-memory buffer and returns it as UTF-8 text, or an empty string
     * when persist does not return OK_CODE. Because closeOutput is false, cleanUp leaves the
     * buffer open so it can still be read.
     */
    public static String asString(DataSet dataSet, Driver driver) throws Exception {
        JsonConnectorParams params = new JsonConnectorParams();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            params.setOutputStream(stream);
            params.setCloseOutput(false);

            JsonConnector connector = new JsonConnector();

            ConnectorResult result = connector.persist(params, dataSet, driver);

            if (result.getRetCode() != ConnectorResult.OK_CODE) {
                return "";
            } else {
                return stream.toString("UTF-8");
            }
        } finally {
            stream.close();
        }
    }

    /**
     * Handles the parser events for one nesting level of JSON, adding fields and records to its
     * own data set. A child is created for each nested object or array and points back to its
     * parent, to which it hands its data set as a field value when it ends. All handlers share one
     * stack of open START_OBJECT and START_ARRAY events. This stack shows whether a new container
     * sits inside an object (and so becomes a nested field) or inside an array (and so becomes a
     * record).
     */
    private class JsonEventHandler {
        /**
         * The number of the next record, starting at 1. Callbacks receive row - 1.
         */
        long row;
        /**
         * Index for the next value when its field's position is not already known.
         */
        int column;
        /**
         * Set for a child that reads a nested object. Its single record is created in the
         * constructor and given to the parent at END_OBJECT.
         */
        boolean singleObject;
        /**
         * Set for a child that reads an array nested in an array. That child adds its pending
         * record itself at END_ARRAY.
         */
        boolean innerArray;
        /**
         * Set once a key/value layout has been detected, after which each key is stored as field
         * data instead of creating a new field.
         */
        boolean keyValueCase;
        /**
         * Set when a bare value under a named child forms a record of its own, opened and closed
         * around that one value.
         */
        boolean noObject;

        Object fldValue;
        FieldDef fieldDef;
        DataSetRecord record;
        DataSet dataSet;
        String entityName;
        JsonEventHandler parent;
        Stack<JsonParser.Event> eventStack;
        String jsonName;

        JsonParser parser;

        JsonConnectorParams params;
        Driver driver;

        /**
         * Only a singleObject handler starts with a record. Others create one in startObject or
         * start().
         */
        private JsonEventHandler(DataSet dataSet, String entityName, JsonEventHandler parent,
                                 Stack<JsonParser.Event> eventStack, boolean singleObject, JsonConnectorParams params,
                                 Driver driver, JsonParser parser, boolean innerArray, long row) {
            this.row = row;
            this.column = 0;
            this.fieldDef = null;
            this.record = singleObject ? new DataSetRecord() : null;
            this.noObject = false;
            this.keyValueCase = false;

            this.singleObject = singleObject;
            this.eventStack = eventStack;
            this.dataSet = dataSet;
            this.entityName = entityName;
            this.parent = parent;
            this.params = params;
            this.driver = driver;
            this.parser = parser;
            this.innerArray = innerArray;
        }

        /**
         * Uses the field's index when fieldDef is known, otherwise the running column. It pads the
         * record with empty slots up to that index before setting the value. For example, a 2-slot
         * record with the field at index 4 is padded to 5 slots, and column becomes 5. In the
         * key/value case the field's stored key is copied into the record's data once.
         */
        private void addFieldValue(Object colValue, DataSet dataSet, DataSetRecord record) throws Exception {
            column = fieldDef != null ? dataSet.getFieldIndex(fieldDef) : column;

            if (keyValueCase && (record.getData() == null) && (dataSet.getFieldDef(column).getData() != null))
                record.setData(dataSet.getFieldDef(column).getData());

            record.normalize(column + 1); // add empty columns up to the current one
            record.set(column, colValue);

            if (params.getAddFieldValueCallback() != null) {
                params.getAddFieldValueCallback().onAddFieldValue(dataSet, driver, record, fieldDef);
            }

            column++;
        }

        /**
         * Adds nothing once the row limit is reached, and row advances only when a record is
         * added. The callback gets row - 1, so the first record is reported as 0.
         */
        private void addRecord() throws Exception {
            if (!isMaxRowsExceeded()) {
                boolean added = dataSet.addRecord(record, params.isFireListenetersOnAddRecord());

                if (added && (params.getAddRecordCallback() != null))
                    params.getAddRecordCallback().onAddRecord(dataSet, driver, record, (int) row - 1, params.getCrudAction(), params.getTarget());

                row++;
            }
        }

        /**
         * Pops the object's event and adds its record. A singleObject child then hands its whole
         * data set to the parent's current record as a field value and returns the parent for the
         * next event.
         */
        private JsonEventHandler endObject() throws Exception {
            JsonEventHandler current = this;

            if (!eventStack.isEmpty())
                eventStack.pop();

            addRecord();

            if (singleObject && (parent != null)) {
                parent.addFieldValue(this.dataSet, parent.dataSet, parent.record);
                current = parent;
            }

            return current;
        }

        /**
         * A negative maxRows means no limit. For example, maxRows 10 turns true once 10 records
         * have been added, and maxRows 0 accepts none.
         */
        private boolean isMaxRowsExceeded() {
            return (params.getMaxRows() >= 0) && (dataSet.getAddedRecords() >= params.getMaxRows());
        }

        /**
         * Runs at END_ARRAY. Any field still carrying -777 becomes type 12, and every record gets
         * every field. In the key/value case,
         * a leading column named entityName + "_type" (for example ITEMS_type) is inserted, and
         * each record's stored key is placed in it, shifting the other values right.
         */
        private void postProcess() {
            if (dataSet.getFieldCount() <= 0)
                return;

            for (FieldDef field : dataSet.getFields().getList()) {
                if (field.getSqlDataType() == -777) {
                    field.setSqlDataType(12);
                    field.setNativeDataType(SqlUtils.getNativeTypeByJdbcType(12));
                }
            }

            // a record read before a field was met gets no value for it
            for (DataSetRecord record : dataSet.getData().getData())
                record.normalize(dataSet.getFieldCount());

            if (keyValueCase) {
                FieldDef field = new FieldDef();
                field.setName(entityName + "_type");
                field.setSqlDataType(12);
                field.setNativeDataType(SqlUtils.getNativeTypeByJdbcType(12));

                dataSet.addField(field, 0);

                for (DataSetRecord record : dataSet.getData().getData())
                    record.add(0, record.getData());
            }
        }

        /**
         * Handles one parser event and returns the handler for the next one: this one, a new
         * child, or the parent.
         */
        private JsonEventHandler process(final JsonParser.Event event) throws Exception {
            JsonEventHandler current = this;

            JsonParser.Event prevEvent = null;
            boolean noField = false;

            switch (event) {
                case KEY_NAME:
                    // The key is optionally converted to an SQL-valid name. An unknown key creates
                    // a field with the upper-cased name and the original as its real name,
                    // inserted at the current column.
                    jsonName = parser.getString();

                    if (params.isConvertNameToSqlName())
                        jsonName = SqlUtils.getValidSqlName(jsonName, "", true, new String[]{"\n", "\r"});

                    fieldDef = dataSet.getFieldDef(jsonName);

                    if (fieldDef == null) {
                        fieldDef = new FieldDef();
                        String colName = jsonName.toUpperCase();
                        fieldDef.setName(colName);
                        fieldDef.setRealName(jsonName);

                        // Key/value layout: a child handler whose data set has exactly one field,
                        // found under a name different from the key. When first detected, the last
                        // added record (row - 2, because row is one past it and numbering starts
                        // at 1) gets the field's old name as its data, and the field is renamed to
                        // the entity name.
                        dataSet.addUniqueField(fieldDef, column);
                    } else if (params.isEnableKeyValue() && (keyValueCase ||
                            ((parent != null) && !fieldDef.getName().equals(jsonName) && (dataSet.getFieldCount() == 1)))) {
                        // {x:x} case
                        if (!keyValueCase) {
                            dataSet.getRecord((int) row - 2).setData(fieldDef.getName());
                            keyValueCase = true;

                            fieldDef.setName(entityName);
                        }

                        // The key is kept as field data, and addFieldValue copies it into the next
                        // record.
                        fieldDef.setData(jsonName);
                    }

                    break;

                case START_OBJECT:
                    current = startObject(event);
                    break;

                case END_OBJECT:
                    current = endObject();
                    break;

                case START_ARRAY:
                    // An array directly inside an object is the value of the last key. It becomes
                    // a nested data set read by a new child handler, and the field is typed ARRAY
                    // and marked as a JSON array, added only while its type is still -777.
                    prevEvent = !eventStack.isEmpty() ? eventStack.peek() : null;
                    if (prevEvent == JsonParser.Event.START_OBJECT) {
                        fieldDef = dataSet.getFieldDef(jsonName);

                        if (fieldDef == null) {
                            fieldDef = new FieldDef();
                            String name = "column" + column;
                            fieldDef.setName(name.toUpperCase());
                            fieldDef.setRealName(name);
                        }

                        DataSet newDataSet = new DataSet();
                        newDataSet.setName(fieldDef.getName());
                        newDataSet.setDriver(this.dataSet.getDriver());
                        newDataSet.setInnerDataSet(true, dataSet);

                        if (fieldDef.getSqlDataType() == -777) {
                            fieldDef.setSqlDataType(2003);
                            fieldDef.setNativeDataType("ARRAY");
                            fieldDef.setJsonArray(true);
                            dataSet.addField(fieldDef);
                        }

                        JsonEventHandler handler = new JsonEventHandler(newDataSet, fieldDef.getName(), this, eventStack, false, params, driver, parser, false, 1);
                        current = handler;
                    } else if (prevEvent == JsonParser.Event.START_ARRAY) {
                        fieldDef = new FieldDef();
                        fieldDef.setName("array");
                        fieldDef.setRealName("array");

                        fieldDef.setSqlDataType(2003);
                        fieldDef.setNativeDataType("ARRAY");
                        dataSet.addField(fieldDef);

                        DataSet newDataSet = new DataSet();
                        newDataSet.setName(fieldDef.getName());
                        newDataSet.setDriver(this.dataSet.getDriver());
                        newDataSet.setInnerDataSet(true, dataSet);

                        column = 0;
                        record = new DataSetRecord();
                        addRecord();

                        JsonEventHandler handler = new JsonEventHandler(newDataSet, null, this, eventStack, false, params, driver, parser, true, 1);
                        current = handler;
                    }

                    // Every array, the root included, is pushed so that END_ARRAY has something to
                    // pop and nested starts can see it.
                    eventStack.push(event);
                    break;

                case END_ARRAY:
                    // Before handing back, postProcess gives types to fields still at -777 and
                    // pads records. At the root, row still being 1 with a filled pending record
                    // means a top-level array of bare values. For example, ["a","b"] gives one
                    // record with fields COLUMN0 and COLUMN1, which is added here.
                    prevEvent = !eventStack.isEmpty() ? eventStack.pop() : null;

                    postProcess();

                    if (parent != null) {
                        if (innerArray) {
                            // inner dataset case - add record first
                            addRecord();
                        }

                        parent.addFieldValue(this.dataSet, parent.dataSet, parent.record);
                        current = parent;
                    } else if ((row == 1) && (record != null) && (record.size() > 0))
                        addRecord();

                    break;

                case VALUE_STRING:
                    fldValue = parser.getString();

                    // A value with no current field comes from an array. start() makes a field for
                    // it; for a named child it also opens a record that is closed right after the
                    // value.
                    if (fieldDef == null) {
                        noField = true;
                        noObject = start();
                    } else if (noObject)
                        startObject(JsonParser.Event.START_OBJECT);

                    if (params.isTrimValue())
                        fldValue = ((String) fldValue).trim();

                    // With convertNull set, the text "null" in any case becomes a real null.
                    if (params.isConvertNull() && ("null".equalsIgnoreCase(fldValue.toString())))
                        fldValue = null;

                    // The first non-null string fixes the field's type: a parsed date type keeps
                    // the parsed value, and anything else gives type 12. Fields already typed as
                    // dates parse each later string the same way.
                    if ((fldValue != null) && (fieldDef.getSqlDataType() == -777)) {
                        TypeAndValue typeAndValue = SqlUtils.getTypeAndValue(fldValue.toString(), params.getParams(), params.isAllStrings());

                        if (SqlUtils.isDate(typeAndValue.getType())) {
                            fieldDef.setSqlDataType(typeAndValue.getType());
                            fldValue = typeAndValue.getValue();
                        } else {
                            fieldDef.setSqlDataType(12);
                        }

                        fieldDef.setNativeDataType(driver.getType(new FieldDef(fieldDef.getSqlDataType(), null), null, null)
                        );

                        fieldDef.setHasDecimal(typeAndValue.isDecimal());

                    } else if ((fldValue != null) && fieldDef.isDate()) {
                        TypeAndValue typeAndValue = SqlUtils.getTypeAndValue(fldValue.toString(), params.getParams(), params.isAllStrings());

                        if (SqlUtils.isDate(typeAndValue.getType()))
                            fldValue = typeAndValue.getValue();
                    }

                    addFieldValue(fldValue, this.dataSet, this.record);

                    // A one-value record is closed at once. Clearing fieldDef after an unkeyed
                    // value makes the next bare value create another column.
                    if (noObject)
                        current = endObject();
                    else if (noField)
                        fieldDef = null;

                    break;

                case VALUE_NUMBER:
                    if (fieldDef == null) {
                        noField = true;
                        noObject = start();
                    } else if (noObject)
                        startObject(JsonParser.Event.START_OBJECT);

                    // The first number fixes the type as 2. Integral numbers are read as Long and
                    // others as BigDecimal, which marks the field as having decimals: 7 gives 7L
                    // and 7.5 gives BigDecimal 7.5.
                    if (fieldDef.getSqlDataType() == -777) {
                        fieldDef.setSqlDataType(2);
                        fieldDef.setNativeDataType(driver.getType(new FieldDef(fieldDef.getSqlDataType(), null), null, null)
                        );
                    }

                    if (parser.isIntegralNumber())
                        fldValue = parser.getLong();
                    else {
                        fldValue = parser.getBigDecimal();
                        fieldDef.setHasDecimal(true);
                    }

                    addFieldValue(fldValue, this.dataSet, this.record);

                    if (noObject)
                        current = endObject();
                    else if (noField)
                        fieldDef = null;

                    break;

                case VALUE_TRUE:
                case VALUE_FALSE:
                    // Unlike the other value events, this one looks the field up again by the last
                    // key before deciding whether one exists.
                    fieldDef = dataSet.getFieldDef(jsonName);

                    if (fieldDef == null) {
                        noField = true;
                        noObject = start();
                    } else if (noObject)
                        startObject(JsonParser.Event.START_OBJECT);

                    if (fieldDef.getSqlDataType() == -777) {
                        fieldDef.setSqlDataType(16);
                        fieldDef.setNativeDataType(driver.getType(new FieldDef(fieldDef.getSqlDataType(), null), null, null)
                        );
                    }

                    fldValue = event == JsonParser.Event.VALUE_TRUE;

                    addFieldValue(fldValue, this.dataSet, this.record);

                    if (noObject)
                        current = endObject();
                    else if (noField)
                        fieldDef = null;

                    break;

                // The field's type is left unchanged, so a field that only ever holds nulls is set
                // to type 12 by postProcess when its array ends.
                case VALUE_NULL:
                    if (fieldDef == null) {
                        noField = true;
                        noObject = start();
                    } else if (noObject)
                        startObject(JsonParser.Event.START_OBJECT);

                    addFieldValue(null, this.dataSet, this.record);

                    if (noObject)
                        current = endObject();
                    else if (noField)
                        fieldDef = null;

                    break;
            }

            return current;
        }

        /**
         * Creates a type-12 field for a bare value, named after the entity (upper-cased) or
         * "column" plus the field count. Under a named child, for example "tags":["x","y"], each
         * value becomes its own record in field TAGS: the field is marked to be written back
         * without a wrapping object, a record is opened, and true tells the caller to close it
         * after the value.
         */
        private boolean start() {
            fieldDef = new FieldDef();
            fieldDef.setName(entityName != null ? entityName.toUpperCase() : "column" + dataSet.getFieldCount());
            fieldDef.setRealName(fieldDef.getName());
            fieldDef.setSqlDataType(12);
            fieldDef.setNativeDataType(SqlUtils.getNativeTypeByJdbcType(12));

            dataSet.addField(fieldDef);

            if (entityName != null) {
                // the value is the record, so it is written back without an object around it
                fieldDef.setHasNoParentRowTag(true);
                startObject(JsonParser.Event.START_OBJECT); // key/value from a parent start
                return true;
            }

            if (record == null) {
                column = 0;
                record = new DataSetRecord();
            }

            return false;
        }

        /**
         * At the top level or inside an array, an object starts a new record and may log progress.
         * Inside an object it is the value of the last key. A field is found or created as
         * "column" plus the column index, and a singleObject child reads it into a nested data
         * set. For example, {"a":{"b":1}} gives field A whose value is a data set with field B and
         * one record. Either way the event is pushed so that endObject can pop it.
         */
        private JsonEventHandler startObject(final JsonParser.Event event) {
            JsonEventHandler current = this;

            JsonParser.Event prevEvent = !eventStack.isEmpty() ? eventStack.peek() : null;
            if ((prevEvent == null) || (prevEvent == JsonParser.Event.START_ARRAY)) {
                // Progress is logged every logStep records, using the handler's row number.
                if (!params.isSilent() && (params.getLogStep() > 0) && (row % params.getLogStep() == 0))
                    Logger.log(0, EtlLogger.class, dataSet.getName() + ": " + row +
                            EtlResource.READING_DATASET_MSG.getValue());

                column = 0;
                record = new DataSetRecord();
            } else {
                fieldDef = dataSet.getFieldDef(jsonName);

                if (fieldDef == null) {
                    fieldDef = new FieldDef();
                    String name = "column" + column;
                    fieldDef.setName(name.toUpperCase());
                    fieldDef.setRealName(name);

                    dataSet.addField(fieldDef);
                }

                DataSet newDataSet = new DataSet();
                newDataSet.setName(fieldDef.getName());
                newDataSet.setDriver(this.dataSet.getDriver());
                newDataSet.setInnerDataSet(true, dataSet);

                // A field with no type yet is typed ARRAY with native type "ARRAY", because its
                // value will be a nested data set.
                if (fieldDef.getSqlDataType() == -777) {
                    fieldDef.setSqlDataType(2003);
                    fieldDef.setNativeDataType("ARRAY");
                    dataSet.addField(fieldDef);
                }

                JsonEventHandler handler = new JsonEventHandler(newDataSet, fieldDef.getName(), this, eventStack, true, params, driver, parser, false, 1);
                current = handler;
            }

            eventStack.push(event);

            return current;
        }
    }
}
