/*
 * Reads and writes a data set as one JSON document of the form {"name": ..., "metadata": [field
 * objects], "data": [record objects]}; a field holding a nested data set is written as an object
 * with the same three parts. persist runs prePersist to open the output and write the name, the
 * metadata and the start of the data array. It then calls inlinePersist once per record and
 * postPersist to close the array and root object, with cleanUp run in a finally block. populate
 * takes its input from a given stream, a local file, an alias's direct data or a remote transfer,
 * then feeds parser events through a chain of JsonEventHandler instances, one per nesting level.
 * Data values are matched to fields by position, not by key, so the reader relies on the writer
 * skipping hidden fields in both the metadata and the data.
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
import com.solnolix.etl.connector.BaseDataSetConnector;
import com.solnolix.etl.connector.ConnectorResource;
import com.solnolix.etl.connector.ConnectorResult;
import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.connector.FileConnectorResource;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.resource.EtlResource;
import com.solnolix.io.DirectProcessor;
import com.solnolix.io.IoProcessor;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Types;

import javax.json.Json;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonParser;

/**
 * The connector declares no fields of its own; the per-run state (writer, generator, streams, I/O
 * processor and flags) is stored in the params object.
 */
public class JsonDatasetConnector extends BaseDataSetConnector implements
        DataSetConnector<JsonDatasetConnectorParams, ConnectorResult> {

    /**
     * Parser state machine for one data set level: owner records which top-level section (name,
     * metadata or data) the current events belong to, and column counts the values within the
     * current object. A nested level gets its own handler whose parent is the enclosing one, and
     * process returns whichever handler should take the next event.
     */
    private class JsonEventHandler {
        /**
         * Starts at 1, so the log check in startObject sees the number of the record about to be
         * read, while addRecord passes row - 1 as a zero-based index.
         */
        int row = 1;
        /**
         * Position of the next value inside the current object; reset to 0 at each record start,
         * used to look up the matching FieldDef, and advanced by addFieldValue even when there is
         * no record.
         */
        int column = 0;
        /**
         * In the metadata section, the field being built; in the data section, the field for the
         * current column, or null when the object holds more values than the data set has fields.
         */
        FieldDef fieldDef = null;

        /**
         * Stays null until the first data object starts; values seen while it is null are decoded
         * and passed to the callback but not stored.
         */
        DataSetRecord record;
        DataSet dataSet;
        JsonDatasetConnectorParams params;
        JsonEventHandler parent;
        Driver driver;
        JsonParser parser;
        /**
         * Section taken from the last top-level key; it is set only while null, so keys inside
         * records or field objects do not change it, and it is cleared at END_ARRAY or right after
         * the name value.
         */
        private String owner;
        /**
         * Last key seen; in the metadata section it selects which FieldDef property the following
         * value sets.
         */
        private String keyName;

        private JsonEventHandler(DataSet dataSet, JsonEventHandler parent, JsonDatasetConnectorParams params, Driver driver, JsonParser parser) {
            this.dataSet = dataSet;
            this.params = params;
            this.driver = driver;
            this.parser = parser;
            this.parent = parent;
            this.owner = null;
            this.keyName = null;
        }

        /**
         * Normalizes one value and stores it at the current column. Strings are optionally
         * trimmed, and the literal null in any case becomes null, so " NULL " turns into null when
         * both flags are on. Anything except a nested DataSet is decoded by the data set against
         * fieldDef. The callback runs even without a record, and column always advances so that
         * the next value maps to the next field.
         */
        private void addFieldValue(Object colValue, DataSet dataSet, DataSetRecord record) throws Exception {
            if (colValue instanceof String) {
                if (params.isTrimValue())
                    colValue = ((String) colValue).trim();

                if (params.isConvertNull() && "null".equalsIgnoreCase(colValue.toString()))
                    colValue = null;
            }

            colValue = colValue != null && !(colValue instanceof DataSet) ? dataSet.decode(fieldDef, colValue.toString(), driver, params.getParams()) : colValue;

            if (record != null)
                addValue(colValue, record, dataSet);

            if (params.getAddFieldValueCallback() != null)
                params.getAddFieldValueCallback().onAddFieldValue(dataSet, driver, record, fieldDef);

            column++;
        }

        /**
         * Adds the finished record unless the max-rows limit is reached, in which case the record
         * is dropped and row does not move. The add-record callback fires only when
         * dataSet.addRecord reports the record as added, and it receives row - 1, so the first
         * record is reported as 0.
         */
        private void addRecord() throws Exception {
            if (!isMaxRowsExceeded()) {
                boolean added = dataSet.addRecord(record);
                if (added && params.getAddRecordCallback() != null)
                    params.getAddRecordCallback().onAddRecord(dataSet, driver, record, row - 1,
                            params.getCrudAction(),
                            params.getTarget());
                // Advances even when addRecord returned false, so row counts records read rather
                // than records kept.
                row++;
            }
        }

        /**
         * An object closing in the metadata section completes one field definition, registered
         * through addUniqueField with the current field count as its position. One closing in the
         * data section completes a record. Outside both sections, as for the root object, nothing
         * happens.
         */
        private void endObject() throws Exception {
            if ("metadata".equals(owner))
                dataSet.addUniqueField(fieldDef, dataSet.getFieldCount());
            else if ("data".equals(owner))
                addRecord();

        }

        /**
         * Returns null past the last field; with 3 fields, col 3 gives null.
         */
        private FieldDef getFieldDef(DataSet dataSet, int col) {
            if (dataSet.getFieldCount() > col)
                return dataSet.getFieldDef(col);

            return null;
        }

        /**
         * A negative maxRows disables the limit. With maxRows 10 the check turns true once 10
         * records have been added, and with 0 no record is ever added.
         */
        private boolean isMaxRowsExceeded() {
            return params.getMaxRows() >= 0 && dataSet.getAddedRecords() >= params.getMaxRows();
        }

        /**
         * Handles one parser event and returns the handler for the next one: normally this, a new
         * child handler when startObject opens a nested data set, or the parent when a nested data
         * array ends. Events not listed, such as START_ARRAY, are ignored, because sections are
         * identified by the key that precedes them.
         */
        private JsonEventHandler process(JsonParser.Event event) throws Exception {
            JsonEventHandler current = this;

            switch (event) {
                case END_ARRAY:
                    // end of a nested data set: hand control back to the parent handler
                    if ("data".equals(owner) && parent != null) {
                        current = parent;
                        // Consumes the END_OBJECT that closes the nested {name, metadata, data}
                        // wrapper. If that event reached the parent, it would arrive with owner
                        // data and add the parent's record before its remaining values were read.
                        parser.next();
                    }
                    // Ends the section on any array close, so the next top-level key can set a new
                    // owner; after the metadata array this is what lets the following data key be
                    // recognized.
                    owner = null;
                    break;
                case START_OBJECT:
                    current = startObject(event, current);
                    break;
                case END_OBJECT:
                    endObject();
                    break;
                case KEY_NAME:
                    keyName = parser.getString();
                    // Keys of data values only update keyName; each value is matched to its field
                    // by column position, never by this key.
                    if (owner == null && "name".equals(keyName))
                        owner = "name";
                    else if (owner == null && "metadata".equals(keyName))
                        owner = "metadata";
                    else if (owner == null && "data".equals(keyName))
                        owner = "data";

                    break;
                case VALUE_NULL:
                    // A JSON null is stored as a null value for the field at the current column.
                    fieldDef = getFieldDef(dataSet, column);
                    addFieldValue(null, dataSet, record);
                    break;
                case VALUE_TRUE:
                case VALUE_FALSE:
                case VALUE_NUMBER:
                case VALUE_STRING:
                    // Booleans become the strings true and false, and numbers keep their text from
                    // getString, so every value reaches decode or the metadata setters as a
                    // string.
                    String value = event == JsonParser.Event.VALUE_TRUE ? "true"
                            : event == JsonParser.Event.VALUE_FALSE ? "false" : parser.getString();
                    if ("metadata".equals(owner)) {
                        // Each key sets one property of the field under construction; for example
                        // {"name":"id","size":"10"} gives real name id, name ID and size 10. An
                        // unparseable type falls back to Types.VARCHAR, and a negative or
                        // unparseable size or scale leaves the field unchanged. nullable defaults
                        // to true, key defaults to false, and any other key, such as encode, is
                        // ignored.
                        switch (keyName) {
                            case "name":
                                fieldDef.setRealName(value);
                                fieldDef.setName(value.toUpperCase());
                                break;
                            case "type":
                                fieldDef.setSqlDataType(Utils.str2Int(value, Types.VARCHAR));
                                break;
                            case "native_type":
                                fieldDef.setNativeDataType(value);
                                break;
                            case "size":
                                int fSize = Utils.str2Int(value, -1);
                                if (fSize >= 0)
                                    fieldDef.setFieldSize(fSize);
                                break;
                            case "scale":
                                int scale = Utils.str2Int(value, -1);
                                if (scale >= 0)
                                    fieldDef.setScale(scale);
                                break;
                            case "nullable":
                                fieldDef.setNullable(Utils.str2Bool(value, true));
                                break;
                            case "key":
                                fieldDef.setKey(Utils.str2Bool(value, false));
                                break;
                        }
                    } else if ("name".equals(owner)) {
                        // The data set name is a single value, so the section ends right after it.
                        dataSet.setName(value);
                        owner = null;
                    } else if ("data".equals(owner)) {
                        fieldDef = getFieldDef(dataSet, column);
                        addFieldValue(value, dataSet, record);
                    }
                    break;
            }

            return current;
        }

        /**
         * In the metadata section an object starts a fresh FieldDef; in the data section it starts
         * either a record or, when the field at the current column has type Types.ARRAY, a nested
         * data set. The nested DataSet takes the field's name and the parent's driver, and it is
         * stored as the current column's value before any of its rows are read. The returned child
         * handler then fills it; in every other case the same handler is returned.
         */
        private JsonEventHandler startObject(JsonParser.Event event, JsonEventHandler handler) throws Exception {
            if ("metadata".equals(owner))
                fieldDef = new FieldDef();
            else if ("data".equals(owner)) {
                fieldDef = getFieldDef(dataSet, column);
                if (fieldDef != null && fieldDef.getSqlDataType() == Types.ARRAY) {
                    DataSet newDataSet = new DataSet();
                    newDataSet.setName(fieldDef.getName());
                    newDataSet.setDriver(dataSet.getDriver());
                    newDataSet.setInnerDataSet(true, dataSet);
                    addFieldValue(newDataSet, dataSet, record);
                    return new JsonEventHandler(newDataSet, this, params, driver, parser);
                } else {
                    // Logs progress before reading a record whose 1-based number is a multiple of
                    // logStep; with logStep 100 the messages come at records 100, 200 and so on.
                    if (!params.isSilent() && params.getLogStep() > 0
                            && row % params.getLogStep() == 0)
                        Logger.log(0, EtlLogger.class,
                                dataSet.getName() + ": "
                                        + row
                                        + EtlResource.READING_DATASET_MSG.getValue());
                    // Each record object gets a new DataSetRecord and restarts the column count,
                    // which is how values map to fields by position.
                    record = new DataSetRecord();
                    column = 0;
                }
            }
            return handler;
        }
    }

    /**
     * Serializes a data set to a UTF-8 string by persisting it into an in-memory stream.
     * closeOutput false makes postPersist and cleanUp flush rather than close, so the buffer is
     * complete before it is read. Any result code other than OK_CODE, such as failed validation,
     * yields an empty string.
     */
    public static String asString(DataSet dataSet, Driver driver) throws Exception {
        final JsonDatasetConnectorParams params = new JsonDatasetConnectorParams();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            params.setOutputStream(stream);
            params.setCloseOutput(false);

            JsonDatasetConnector connector = new JsonDatasetConnector();

            ConnectorResult result = connector.persist(params, dataSet, driver);

            if (result.getRetCode() != ConnectorResult.OK_CODE)
                return "";

            return stream.toString("UTF-8");

        } finally {
            stream.close();
        }
    }

    public boolean canRead() {
        return true;
    }

    public boolean canWrite() {
        return true;
    }

    /**
     * Releases what prePersist opened. The writer is closed when this connector owns the output
     * (no caller stream, or closeOutput set) and only flushed when the caller keeps the stream.
     * Then the generator reference is dropped, an owned stream is closed, and the I/O processor
     * gets done before disconnect. persist calls this from finally, so it also follows a failed
     * write.
     */
    @Override
    public void cleanUp(JsonDatasetConnectorParams params, DataSet dataset, Driver driver) throws Exception {
        if (params.getWriter() != null) {
            if (params.getOutputStream() == null || params.isCloseOutput())
                params.getWriter().close();
            else
                params.getWriter().flush();
        }

        params.setGenerator(null);

        if (params.getOutputStream() != null && params.isCloseOutput())
            params.getOutputStream().close();

        if (params.getIoProcessor() != null)
            params.getIoProcessor().done();

        if (params.getIoProcessor() != null)
            params.getIoProcessor().disconnect();

        params.setCleanUpPersistOccurred(true);
    }

    /**
     * Each call returns a new params object, so separate runs do not share writer or stream state.
     */
    @Override
    public JsonDatasetConnectorParams getDataSetConnectorParams() {
        return new JsonDatasetConnectorParams();
    }

    public String getDisplayName() {
        return getName();
    }

    public String getExt() {
        return "json";
    }

    public String getName() {
        return "JSON Dataset";
    }

    public String getVendor() {
        return "Solnolix";
    }

    public String getVersion() {
        return "5.0";
    }

    public String getXmlConfigFileName() {
        return "com/solnolix/etl/connector/json/json_dataset_config.xml";
    }

    /**
     * Writes one record as a JSON object keyed by upper-cased field names, skipping hidden fields
     * to keep the same columns as the metadata. A null record writes nothing. The generator must
     * already be inside the data array opened by prePersist.
     */
    @Override
    public void inlinePersist(JsonDatasetConnectorParams params, DataSet dataSet,
                              Driver driver, DataSetRecord record, int row,
                              int records) throws Exception {
        if (record == null)
            return;

        JsonGenerator writer = params.getGenerator();

        writer.writeStartObject();

        int colCount = dataSet.getFieldCount();

        for (int col = 0; col < colCount; col++) {
            FieldDef field = dataSet.getFieldDef(col);

            if (field.isVisible()) {
                Object fieldValue = record.get(col);

                // A DataSet value is written as an object named after the field, holding the inner
                // set's name, metadata and data array, with each inner record written by a
                // recursive call. The two writeEnd calls close the data array and then that
                // object. The reader descends into it only when the field's metadata type is
                // Types.ARRAY.
                if (fieldValue instanceof DataSet) {
                    String dsName = field.getNameToPersist().toUpperCase();
                    writer.writeStartObject(dsName);

                    DataSet innerDataSet = (DataSet) fieldValue;

                    writeMetaData(innerDataSet, params);

                    writer.writeStartArray("data");

                    int innerRecords = innerDataSet.getRecordCount();

                    if (innerRecords > 0) {
                        for (int innerRow = 0; innerRow < innerRecords; innerRow++) {
                            DataSetRecord innerRecord = innerDataSet.getData().get(innerRow);

                            inlinePersist(params, innerDataSet, driver, innerRecord, innerRow, innerRecords);
                        }
                    }

                    writer.writeEnd();
                    writer.writeEnd();

                } else {
                    // Other values are encoded to text by the data set, with blob handling and the
                    // boolean-as-number option; a null result is written as a JSON null.
                    String value = dataSet.encode(field, fieldValue,
                            driver, params.getParams(), field.isBlob(), params.isBooleanAsNumber());

                    if (value != null)
                        writer.write(field.getName().toUpperCase(), value);
                    else
                        writer.writeNull(field.getName().toUpperCase());
                }
            }
        }

        writer.writeEnd();

        // Logs at rows that are multiples of logStep, counted from 0 here, so with logStep 100
        // rows 0, 100 and 200 are logged. Nested records log too, using their own row and count.
        if (row >= 0 && records >= 0 && !params.isSilent() && params.getLogStep() > 0
                && (row % params.getLogStep() == 0))
            Logger.log(0, EtlLogger.class, dataSet.getName()
                    + ": " + EtlResource.PERSITING_RECORD.getValue() + row
                    + " out of " + records);
    }

    public boolean isFileConnector() {
        return true;
    }

    public boolean isTextFormat() {
        return true;
    }

    /**
     * Validates, then writes the whole data set. A valid call needs a data set with a name and at
     * least one field, params, a driver from the argument or the data set, and a file name when
     * params require one. On failure nothing is written, and the result carries
     * VALIDATION_FAILED_CODE with one message per failed condition.
     */
    @Override
    public ConnectorResult persist(JsonDatasetConnectorParams params,
                                   DataSet dataset, Driver driver) throws Exception {
        if (dataset != null && params != null
                && (driver != null || dataset.getDriver() != null)
                && !Utils.isNothing(dataset.getName())
                && dataset.getFieldCount() != 0
                && (!params.isFileNameRequired() || !Utils.isNothing(params
                .getFileName()))) {
            if (!params.isSilent())
                Logger.log(0, EtlLogger.class,
                        EtlResource.PERSISTING_DATASET_MSG.getValue() + dataset.getName()
                                + "...");

            try {
                // prePersist, the per-record inlinePersist calls and postPersist must run in this
                // order, because each one relies on the generator position the previous step left.
                prePersist(params, dataset, driver);

                int records = dataset.getRecordCount();

                for (int row = 0; row < records; row++) {
                    DataSetRecord record = dataset.getRecord(row);

                    inlinePersist(params, dataset, driver, record, row, records);
                }

                postPersist(params, dataset, driver);

            } finally {
                cleanUp(params, dataset, driver);
            }

            ConnectorResult connectorResult = new ConnectorResult();

            // The success message names only the file part of the real file name.
            connectorResult.addResult(Utils.format(FileConnectorResource.FILE_PERSISTED.getValue(),
                    new String[]{FilenameUtils.getName(params
                            .getRealFileName())}));

            return connectorResult;
        }

        ConnectorResult result = new ConnectorResult();
        result.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);

        if (dataset == null)
            result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NULL.getValue());

        if (driver == null && (dataset == null || dataset.getDriver() == null))
            result.addResult(ConnectorResource.VALIDATION_ERROR_DRIVER_NULL.getValue());

        if (params == null)
            result.addResult(ConnectorResource.VALIDATION_ERROR_PARAMS_NULL.getValue());

        if (dataset != null && dataset.getFieldCount() == 0)
            result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_FIELDS.getValue());

        if (dataset != null
                && Utils.isNothing(dataset.getName()))
            result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_NAME.getValue());

        if (params != null && params.isFileNameRequired() && Utils.isNothing(params.getFileName()))
            result.addResult(FileConnectorResource.VALIDATION_ERROR_FILE_NAME_NOT_SPECIFIED.getValue());

        return result;
    }

    /**
     * Clears the data set and loads it from JSON. When params, the data set, its name or a driver
     * is missing, it returns VALIDATION_FAILED_CODE without touching the data set. Once validation
     * passes, the before callback runs first, and the outer finally disconnects the I/O processor
     * and runs the after callback, including on the early returns for missing input.
     */
    @Override
    public ConnectorResult populate(JsonDatasetConnectorParams params,
                                    DataSet dataset, Driver driver) throws Exception {
        if (params == null
                || dataset == null
                || Utils.isNothing(dataset.getName())
                || (driver == null && dataset.getDriver() == null)) {
            ConnectorResult result = new ConnectorResult();
            result.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);

            if (dataset == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NULL.getValue());

            if (driver == null && (dataset == null || dataset.getDriver() == null))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DRIVER_NULL.getValue());

            if (params == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_PARAMS_NULL.getValue());

            if (dataset != null
                    && Utils.isNothing(dataset.getName()))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_NAME.getValue());

            return result;
        }

        dataset.clear();

        driver = driver != null ? driver : dataset.getDriver();

        if (!params.isSilent())
            Logger.log(0, EtlLogger.class,
                    EtlResource.LOADING_DATASET_MSG.getValue() + dataset.getName() + "...");

        IoProcessor ioProcessor = null;

        try {

            if (params.getBeforeCallback() != null)
                params.getBeforeCallback().onBefore(dataset, driver);

            String fileName = null;
            File dataFile = null;
            TypedKeyValue<String, String> fileNameToRead = new TypedKeyValue<>();

            ioProcessor = null;

            // Without a caller stream, the file name is derived from the owner name, or from the
            // data set name when there is no owner. The alias's I/O processor then decides the
            // source: a local file, direct in-memory data, or a transfer through processFiles.
            if (params.getInputStream() == null) {
                fileName = SystemConfig
                        .instance()
                        .getPathUsingAppFolders(
                                params.getFileName(
                                        dataset.getOwnerName() != null ? dataset.getOwnerName() : dataset.getName(), params.getExt(),
                                        false,
                                        true,
                                        null));

                fileNameToRead.setKey(fileName);

                final Alias alias = params.getAlias();

                ioProcessor = alias.getIoProcessor();

                // A missing I/O processor is handled like the file system. When the expected file
                // is absent, params may supply another candidate name. If none exists, the call
                // fails with VALIDATION_FAILED_CODE when ignoreEmpty is set, otherwise with
                // ACTION_FAILED_CODE.
                if (ioProcessor == null || ioProcessor.isFileSystem()) {
                    dataFile = new File(fileName);

                    if (!FileUtils.fileExistsAndNotDir(fileName)) {
                        TypedKeyValue<Boolean, String> checkAndFileName =
                                params.getFileNameIfFileSystem(fileName, dataset.getOwnerName(), alias, ioProcessor);

                        fileName = checkAndFileName.getValue();

                        if (!checkAndFileName.getKey() || !FileUtils.fileExistsAndNotDir(fileName)) {

                            ConnectorResult result = new ConnectorResult();
                            result.setRetCode(params.isIgnoreEmpty() ? ConnectorResult.VALIDATION_FAILED_CODE
                                    : ConnectorResult.ACTION_FAILED_CODE);
                            result
                                    .addResult(FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST.getValue());

                            Logger.log(3, EtlLogger.class, Utils.format(EtlResource.FILE_NOT_EXIST.getValue(),
                                    new String[]{fileName}));

                            return result;
                        }

                        fileNameToRead.setKey(fileName);

                        dataFile = new File(fileName);
                    }

                } else if (ioProcessor.isDirect()) {
                    // Direct data is read from the alias's content through the processor, and the
                    // resulting stream is marked so the finally block below closes it.
                    if (alias.getCData() == null) {
                        ConnectorResult result = new ConnectorResult();
                        result.setRetCode(params.isIgnoreEmpty() ? ConnectorResult.VALIDATION_FAILED_CODE
                                : ConnectorResult.ACTION_FAILED_CODE);
                        result
                                .addResult(FileConnectorResource.VALIDATION_ERROR_NO_DATA.getValue());

                        Logger.log(3, EtlLogger.class, Utils.format(EtlResource.RESOURCE_NOT_EXIST.getValue(),
                                new String[]{dataset.getName()}));

                        return result;
                    }

                    params.setInputStream(ioProcessor.get(alias.getCData()));

                    params.setCloseInput(true);

                } else {
                    // The callable has params deserialize the remote file into params' input
                    // stream. When ignoreEmpty is set, failures from processFiles are swallowed
                    // and then surface as the missing-stream result below.
                    final String fName = fileName;

                    IoProcessorCallable processorCallable = new IoProcessorCallable() {

                        @Override
                        public Boolean call() throws Exception {

                            return params.deserializeToInputStream(this, fName, alias, fileNameToRead);
                        }
                    };

                    try {
                        CommonEtlUtils.processFiles(alias, processorCallable,
                                false, true,
                                false, dataset.getOwnerName(), driver);

                        ioProcessor = processorCallable.getIoProcessor();
                    } catch (Exception ex) {
                        if (!params.isIgnoreEmpty())
                            throw ex;
                    }

                    if (params.getInputStream() == null) {
                        ConnectorResult result = new ConnectorResult();
                        result.setRetCode(params.isIgnoreEmpty() ? ConnectorResult.VALIDATION_FAILED_CODE
                                : ConnectorResult.ACTION_FAILED_CODE);
                        result
                                .addResult(FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST.getValue());

                        Logger.log(3, EtlLogger.class, EtlResource.RESOURCE_NOT_EXIST.getValue());

                        // Cleared so that the outer finally does not disconnect a processor for
                        // this failed read.
                        ioProcessor = null;

                        return result;
                    }
                }
            }

            // Creates a data container when the data set has none, so records can be added.
            if (dataset.getData() == null)
                dataset.setData(new DataSetData());

            BufferedReader input = null;

            try {

                // Reads UTF-8 from the local file when no stream was set, otherwise from the
                // stream.
                if (params.getInputStream() == null)
                    input = new BufferedReader(new InputStreamReader(
                            new FileInputStream(dataFile),
                            "UTF-8"));
                else
                    input = new BufferedReader(new InputStreamReader(
                            params.getInputStream(), "UTF-8"));

                dataset.setFileNameToRead(fileNameToRead.getKey());

                JsonParser parser = Json.createParser(input);

                // The root handler has no parent; after each event the loop continues with
                // whichever handler process returned.
                JsonEventHandler eventHandler = new JsonEventHandler(dataset, null, params, driver, parser);

                try {
                    while (parser.hasNext()) {
                        JsonParser.Event event = parser.next();
                        eventHandler = eventHandler.process(event);
                    }
                } catch (Exception ex) {
                    // An exception that params recognize as the max-rows signal ends reading
                    // normally and keeps the records read so far; any other exception propagates.
                    if (!params.isMaxRowsExceededException(ex))
                        throw ex;
                } finally {
                    parser.close();
                }

                ConnectorResult connectorResult = new ConnectorResult();

                params.setRealFileName(fileNameToRead.getKey());

                // With ignoreNoRecords, zero added records is reported as VALIDATION_FAILED_CODE.
                // Otherwise, a document with known fields but no records still calls the
                // add-record callback once, with a null record and row 0.
                if (dataset.getAddedRecords() == 0 && params.isIgnoreNoRecords()) {
                    connectorResult.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);
                    connectorResult
                            .addResult(FileConnectorResource.VALIDATION_ERROR_NO_RECORDS.getValue());
                } else {
                    if (dataset.getFieldCount() > 0 && dataset.getRecordCount() == 0 && params.getAddRecordCallback() != null) {
                        params.getAddRecordCallback().onAddRecord(dataset, driver, null, 0,
                                params.getCrudAction(),
                                params.getTarget());
                    }

                    connectorResult.addResult(Utils
                            .format(FileConnectorResource.FILE_POPULATED.getValue(),
                                    new String[]{FilenameUtils
                                            .getName(fileNameToRead.getKey())}));
                }

                return connectorResult;
            } finally {
                if (input != null)
                    try {
                        input.close();
                    } catch (IOException ex) {
                        Logger.log(0, this, Resource.ERROR_GENERAL.getValue(),
                                ex);
                    }

                if (params.getInputStream() != null && params.isCloseInput()) {
                    try {
                        params.getInputStream().close();
                    } catch (IOException ex) {
                        Logger.log(0, this, Resource.ERROR_GENERAL.getValue(),
                                ex);
                    }
                }
            }
        } finally {
            if (ioProcessor != null)
                ioProcessor.disconnect();

            if (params.getAfterCallback() != null)
                params.getAfterCallback().onAfter(dataset, driver);
        }
    }

    /**
     * The two writeEnd calls close the data array and the root object opened in prePersist. The
     * generator is closed when this connector owns the output and only flushed when the caller
     * keeps the stream, which asString depends on.
     */
    @Override
    public void postPersist(JsonDatasetConnectorParams params, DataSet dataSet, Driver driver) throws Exception {
        if (params.getGenerator() != null) {
            params.getGenerator().writeEnd();
            params.getGenerator().writeEnd();
            if (params.getOutputStream() == null || params.isCloseOutput())
                params.getGenerator().close();
            else
                params.getGenerator().flush();
        }

        basePostPersist(params, dataSet, driver);
    }

    /**
     * Opens a UTF-8 output and writes the document head: the root object, the name, the metadata
     * array and the start of the data array that inlinePersist fills. The target is the caller's
     * stream when one is set; otherwise it is a stream from a direct processor, a remote file
     * reached through processFiles, or a local file. The file name comes from the owner or data
     * set name, with the name the set was read from passed as the last argument.
     */
    @Override
    public void prePersist(JsonDatasetConnectorParams params, DataSet dataSet, Driver driver) throws Exception {
        Writer output = null;

        if (params.getOutputStream() == null) {
            String fileName = SystemConfig
                    .instance()
                    .getPathUsingAppFolders(
                            params.getFileName(dataSet.getOwnerName() != null ? dataSet.getOwnerName() : dataSet.getName(), params.getExt(),
                                    false, false,
                                    dataSet.getFileNameToRead()));

            final Alias alias = params.getAlias();

            IoProcessor ioProcessor = getIoProcessor(alias, driver);

            if (ioProcessor != null && !ioProcessor.isFileSystem()) {
                // A direct processor gets the original alias as its consumer and supplies the
                // output stream; closeOutput is set so cleanUp closes that stream.
                if (ioProcessor.isDirect()) {
                    ((DirectProcessor) ioProcessor).setConsumer(params
                            .getOriginalAlias());

                    params.setIoProcessor(ioProcessor);

                    params.setCloseOutput(true);
                    params.setOutputStream(ioProcessor.getOutputStream(null));

                    output = new BufferedWriter(new OutputStreamWriter(params
                            .getOutputStream(), "UTF-8"));
                } else {
                    dataSet.setFileNameToWrite(fileName);

                    final String fName = FilenameUtils.getName(fileName);

                    params.setCloseOutput(true);
                    params.setIoProcessor(ioProcessor);

                    // Run by processFiles: it stores the processor it is given in params and opens
                    // the remote output in the folder of the reported URL path, using only the
                    // base name of the local file name.
                    IoProcessorCallable callable = new IoProcessorCallable() {

                        @Override
                        public Boolean call() throws Exception {

                            TypedKeyValue<String, String> urlPath = getUrlPath();

                            IoProcessor ioProcessor = getIoProcessor();

                            params.setIoProcessor(ioProcessor);

                            String fullpath = urlPath.getValue();
                            String path = FilenameUtils.getFullPath(fullpath);

                            params.setOutputStream(ioProcessor
                                    .getOutputStream(path + fName));

                            return false;
                        }
                    };

                    CommonEtlUtils.processFiles(alias, callable, false, driver);

                    output = new BufferedWriter(new OutputStreamWriter(params
                            .getOutputStream(), "UTF-8"));
                }
            } else {
                // A local file also becomes the real file name used in the result message, and it
                // is registered with the transaction monitor when one is set.
                dataSet.setFileNameToWrite(fileName);
                params.setRealFileName(fileName);
                File file = new File(fileName);

                output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                        file), "UTF-8"));

                if (params.getTransactionMonitor() != null)
                    params.getTransactionMonitor().addFile(fileName);
            }
        } else
            output = new BufferedWriter(new OutputStreamWriter(
                    params.getOutputStream(), "UTF-8"));

        // Writer and generator are kept in params so that inlinePersist, postPersist and cleanUp
        // can reach them.
        params.setWriter(output);
        params.setGenerator(Json.createGenerator(output));

        params.getGenerator().writeStartObject();

        writeMetaData(dataSet, params);

        params.getGenerator().writeStartArray("data");

        params.setPrePersistOccured(true);
    }

    /**
     * Writes the name and a metadata array with one object per visible field, every value as a
     * string. type is the SQL type number as text, scale appears only when non-negative, and
     * encode and key appear only when true. The reader parses these strings back and takes data
     * columns in the same visible-field order.
     */
    private void writeMetaData(DataSet dataSet, JsonDatasetConnectorParams params) throws Exception {
        params.getGenerator().write("name", dataSet.getName());

        int fields = dataSet.getFieldCount();

        params.getGenerator().writeStartArray("metadata");

        for (int col = 0; col < fields; col++) {
            FieldDef fieldDef = dataSet.getFieldDef(col);

            if (!fieldDef.isVisible())
                continue;

            params.getGenerator().writeStartObject();

            params.getGenerator().write("name", fieldDef.getNameToPersist());
            params.getGenerator().write("type", String.valueOf(fieldDef.getSqlDataType()));
            params.getGenerator().write("native_type", fieldDef.getNativeDataType());
            params.getGenerator().write("size", String.valueOf(fieldDef.getFieldSize()));

            if (fieldDef.getScale() >= 0)
                params.getGenerator().write("scale", String.valueOf(fieldDef.getScale()));

            params.getGenerator().write("nullable", Boolean.toString(fieldDef.isNullable()));

            if (dataSet.isFieldEncoded(fieldDef))
                params.getGenerator().write("encode", Boolean.TRUE.toString());

            if (fieldDef.isKey())
                params.getGenerator().write("key", Boolean.TRUE.toString());

            params.getGenerator().writeEnd();
        }

        params.getGenerator().writeEnd();
    }

    /**
     * Writes nothing and reports success; the metadata is written into the document by prePersist
     * and, for nested sets, by inlinePersist.
     */
    @Override
    public ConnectorResult writeMetaData(JsonDatasetConnectorParams params, DataSet dataSet, Driver driver) throws Exception {
        return new ConnectorResult();
    }

    public String initQueryLabel() {
        return null;
    }

    public boolean supportsReadStreaming() {
        return true;
    }

    public boolean supportsWriteStreaming() {
        return true;
    }

    /**
     * Nested data sets are written as inner objects and are read back for fields typed
     * Types.ARRAY.
     */
    public boolean supportsNested() {
        return true;
    }
}
