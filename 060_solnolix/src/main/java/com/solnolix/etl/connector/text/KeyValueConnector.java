/*
 * Reads and writes text files in which each line is one record made of name=value pairs joined by
 * a delimiter. On read, populate finds the input (a local file, the alias's inline data, or a
 * stream from an I/O processor), may run a JavaScript filter on each line, and hands each line to
 * parseLine. parseLine turns the pairs into a record and adds a field to the DataSet the first
 * time a new name appears. On write, persist calls prePersist, then inlinePersist for each record,
 * then postPersist, and always cleanUp. All run state (writer, output stream, I/O processor, batch
 * counters, flags) is kept on the KeyValueConnectorParams passed to every call, so the connector
 * itself keeps no fields.
 */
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
import com.solnolix.etl.connector.json.JsonConnector;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.resource.EtlResource;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.etl.sql.util.TypeAndValue;
import com.solnolix.io.DirectProcessor;
import com.solnolix.io.IoProcessor;
import com.solnolix.io.StreamingConnector;
import com.solnolix.io.StreamingProcessor;
import com.solnolix.resource.Resource;
import com.solnolix.util.AnyMessage;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.Script;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.UnicodeBomInputStream;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Types;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.script.Bindings;

/**
 * Stateless apart from the params object, so one instance can serve several datasets if each run
 * has its own KeyValueConnectorParams.
 */
public class KeyValueConnector extends BaseDataSetConnector implements DataSetConnector<KeyValueConnectorParams, ConnectorResult>,
        StreamingConnector<KeyValueStreamingPackage, KeyValueProducerPackage> {
    public KeyValueConnector() {
    }

    public boolean canRead() {
        return true;
    }

    public boolean canWrite() {
        return true;
    }

    /**
     * The output is not dumped during clean-up: postPersist dumps the last batch, and batch
     * rollover in inlinePersist the earlier ones.
     */
    @Override
    public void cleanUp(KeyValueConnectorParams params, DataSet dataSet, Driver driver) throws Exception {
        // Passing false closes the writer and any owned stream and disconnects the processor, but
        // hands nothing to dumpOutput; it also bumps the batch counter as a side effect of dump.
        dump(params, dataSet, false);

        // Set only after dump returns, so a failing close leaves the flag false.
        params.setCleanUpPersistOccurred(true);
    }

    /**
     * Ends the current output batch. The writer is closed first so its buffered text is flushed
     * into the output stream before that stream is dumped or closed. The processor is then told it
     * is done and disconnected, but it stays on params. The batch counter is incremented and
     * returned, and inlinePersist uses that value as the number of the next file.
     */
    private int dump(KeyValueConnectorParams params, DataSet dataSet, boolean isDumpOutput) throws Exception {
        if (params.getWriter() != null) {
            params.getWriter().close();
            params.setWriter(null);
        }

        // The finished stream goes to the processor only on batch rollover, and only when both a
        // processor and a stream exist; the dataset name is passed through, or null without a
        // dataset.
        if (isDumpOutput && params.getIoProcessor() != null && params.getOutputStream() != null)
            params.getIoProcessor().dumpOutput(params.getOutputStream(), dataSet != null ? dataSet.getName() : null);

        // A stream is closed here only when closeOutput is set, which getWriter does for streams
        // it obtains from a processor; a stream the caller supplied on params is left open.
        if (params.getOutputStream() != null && params.isCloseOutput()) {
            params.getOutputStream().close();
            params.setOutputStream(null);
        }

        if (params.getIoProcessor() != null)
            params.getIoProcessor().done();
        if (params.getIoProcessor() != null)
            params.getIoProcessor().disconnect();

        // Incremented on every dump, including the one from cleanUp, so the counter also moves
        // after the final batch.
        return params.getBatchNumber().incrementAndGet();
    }

    @Override
    public KeyValueConnectorParams getDataSetConnectorParams() {
        return new KeyValueConnectorParams();
    }

    public String getDisplayName() {
        return getName();
    }

    public String getName() {
        return "Key=Value Text Files";
    }

    public String getVendor() {
        return "Solnolix";
    }

    public String getVersion() {
        return "5.0";
    }

    /**
     * Opens the writer for one output file. With no stream already on params there are three
     * routes. With no processor or a file-system processor it writes a local file whose name
     * includes batchNumber. A direct processor gets the original alias as consumer and supplies
     * the stream. Any other processor is driven through processFiles, whose callback opens the
     * remote stream. A stream already on params is wrapped as is.
     */
    private Writer getWriter(final KeyValueConnectorParams params, final DataSet dataSet, int batchNumber,
                     Driver driver)
            throws Exception {
        Writer output = null;

        if (params.getOutputStream() == null) {
            // The name is built from the owner name, or the dataset name if there is none, plus
            // the extension, the name read earlier and the batch number, then resolved against the
            // application folders.
            final String fileName =
                    SystemConfig.instance().getPathUsingAppFolders(
                            params.getFileName(dataSet.getOwnerName() != null ? dataSet.getOwnerName() : dataSet.getName(),
                                    params.getExt(), false, false,
                                    dataSet.getFileNameToRead(),
                                    batchNumber));

            final Alias alias = params.getAlias();
            final IoProcessor ioProcessor = getIoProcessor(alias, driver);

            if (ioProcessor == null || ioProcessor.isFileSystem()) {
                dataSet.setFileNameToWrite(fileName);
                params.setRealFileName(fileName);

                final File file = new File(fileName);

                // The file stream is opened before the charset is checked, so an unsupported
                // encoding falls back to the platform default charset on the same stream.
                if (params.needToEncode()) {
                    final FileOutputStream fileStream = new FileOutputStream(file);
                    try {
                        output = new BufferedWriter(new OutputStreamWriter(fileStream, params.getEncoding()));
                    } catch (UnsupportedEncodingException ex) {
                        output = new BufferedWriter(new OutputStreamWriter(fileStream));
                    }
                } else
                    output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));

                // The local file is registered with the transaction monitor when there is one.
                if (params.getTransactionMonitor() != null)
                    params.getTransactionMonitor().addFile(fileName);
            } else if (ioProcessor.isDirect()) {
                ((DirectProcessor) ioProcessor).setConsumer(params.getOriginalAlias());

                params.setIoProcessor(ioProcessor);
                // Marks the stream as owned so dump closes it.
                params.setCloseOutput(true);

                params.setOutputStream(ioProcessor.getOutputStream(null));

                output = new BufferedWriter(new OutputStreamWriter(params.getOutputStream()));
            } else {
                // The computed local name is recorded even though the bytes go to the processor;
                // only its base name is reused for the remote path.
                dataSet.setFileNameToWrite(fileName);

                final String fName = FilenameUtils.getName(fileName);

                params.setCloseOutput(true);
                params.setIoProcessor(ioProcessor);

                // processFiles calls this with the URL path and processor it resolved. The
                // callback swaps that processor onto params and opens the stream in the URL's
                // directory under the local file's base name. For example, a URL path of
                // "/out/x.txt" and a local "C:/data/orders_0.kv" give "/out/orders_0.kv".
                final IoProcessorCallable callable = new IoProcessorCallable() {
                    @Override
                    public Boolean call() throws Exception {
                        final TypedKeyValue<String, String> urlPath = getUrlPath();
                        final IoProcessor ioProcessor = getIoProcessor();

                        params.setIoProcessor(ioProcessor);

                        final String fullpath = urlPath.getValue();
                        final String path = FilenameUtils.getFullPath(fullpath);

                        params.setOutputStream(ioProcessor.getOutputStream(path + fName));

                        return false;
                    }
                };

                CommonEtlUtils.processFiles(alias, callable, false, driver);

                // The writers below wrap the stream that the callback stored on params, using the
                // same fallback to the default charset when the encoding is unsupported.
                if (params.needToEncode())
                    try {
                        output = new BufferedWriter(new OutputStreamWriter(params.getOutputStream(), params.getEncoding()));
                    } catch (UnsupportedEncodingException ex) {
                        output = new BufferedWriter(new OutputStreamWriter(params.getOutputStream()));
                    }
                else
                    output = new BufferedWriter(new OutputStreamWriter(params.getOutputStream()));
            }
        } else
            output = new BufferedWriter(new OutputStreamWriter(params.getOutputStream()));

        return output;
    }

    public String getXmlConfigFileName() {
        return "com/solnolix/etl/connector/text/keyvalue_config.xml";
    }

    /**
     * Writes one record as a single line of NAME=value pairs. In streaming mode each record gets
     * its own stream from startStream and is pushed to the processor once written. Otherwise rows
     * go to the writer that prePersist opened, rolling over to a new file every maxRowsInFile
     * rows.
     */
    @Override
    public void inlinePersist(final KeyValueConnectorParams params, DataSet dataSet, Driver driver,
                              DataSetRecord record, final int row, final int records) throws Exception {
        // A null record writes nothing, and in streaming mode opens no stream.
        if (record == null)
            return;

        final boolean isStreaming = params.isStreaming();
        KeyValueProducerPackage producerPackage = null;
        if (isStreaming) {
            // The package is keyed by the record's unique id; the target is the record's own
            // target, or the dataset owner name if it has none.
            producerPackage = new KeyValueProducerPackage(params, record.getUniqueId(),
                    record.getTarget() != null ? record.getTarget() : dataSet.getOwnerName());

            startStream(producerPackage);
        }

        StringBuilder recordS = new StringBuilder("");

        int colCount = dataSet.getFieldCount();
        // Counts the visible fields already written, so that the delimiter appears only between
        // pairs.
        int visibleCol = 0;

        for (int col = 0; col < colCount; col++) {
            FieldDef fieldDef = dataSet.getFieldDef(col);
            if (!fieldDef.isVisible())
                continue;

            Object fieldValue = record.get(col);
            String value = null;

            // A nested DataSet value either drops the whole record (nothing is written), writes an
            // empty value, or is serialized to JSON and encoded as a CLOB.
            if (fieldValue instanceof DataSet) {
                if (params.isSkipDataSetRow())
                    return;
                else if (params.isSkipDataSetField())
                    value = "";
                else
                    value = dataSet.encode(
                            JsonConnector.asString((DataSet) fieldValue, driver),
                            Types.CLOB);
            } else
                // use params.isEncodeClob or SqlUtils.isBlob
                value = dataSet.encode(fieldDef,
                        fieldValue,
                        driver,
                        params.getParams(),
                        params.isEncodeClob() || SqlUtils.isBlob(fieldDef.getSqlDataType()),
                        // if boolean we have to convert it to 1 or 0
                        // otherwise if we persist true or false it might
                        // be incorrectly identified as a string
                        params.isBooleanAsNumber());

            // A null encoding result is written as "NAME=" so the key is kept.
            if (value == null)
                value = "";

            String keyValue = fieldDef.getNameToPersist() + "=" + value;

            // With more than one value in the record, the delimiter goes before each visible pair
            // after the first. For example, fields A=1, hidden B and C=3 with "," give "A=1,C=3".
            if (record.size() > 1) {
                if (visibleCol++ > 0)
                    recordS = recordS.append(params.getRealDelimiter()).append(keyValue);
                else
                    recordS = recordS.append(keyValue);
            } else
                recordS = recordS.append(keyValue);
        }

        // Progress is logged every logStep rows, and only when both row and records are
        // non-negative, as they are when called from persist.
        if (row >= 0 && records >= 0 && !params.isSilent() && params.getLogStep() > 0 && row % params.getLogStep() == 0)
            Logger.log(0, EtlLogger.class, dataSet.getName()
                    + ": " + EtlResource.PERSITING_RECORD.getValue() + row
                    + " out of " + records);

        // currentBatchRow counts the rows in the current file. With maxRowsInFile=100 and a
        // counter starting at zero, the first 100 rows raise it to 100. On the 101st row, 100 %
        // 100 == 0, so the file is dumped, a writer opens for the next batch number, and the
        // counter is reset and then bumped to 1. The theRow > 0 check stops a rollover before the
        // first row.
        if (!isStreaming && params.getMaxRowsInFile() > 0) {
            int theRow = params.getCurrentBatchRow().get();

            if (theRow > 0 && theRow % params.getMaxRowsInFile() == 0) {
                int batchNumber = dump(params, dataSet, true);

                final Writer output = getWriter(params, dataSet, batchNumber, driver);

                params.setWriter(output);

                params.getCurrentBatchRow().set(0);
            }

            params.getCurrentBatchRow().incrementAndGet();
        }

        // get rid of \n and \r
        params.getWriter().write(recordS.toString().replaceAll("(\\r|\\n)", ""));

        params.getWriter().write(params.getLineSeparator());

        // The written line is pushed through the streaming processor together with the package
        // built above.
        if (isStreaming)
            ((StreamingProcessor) params.getIoProcessor()).stream(this, producerPackage);
    }

    public boolean isFileConnector() {
        return true;
    }

    public boolean isTextFormat() {
        return true;
    }

    /**
     * Stores one parsed value in the record. The first time a name appears, a new field is
     * appended whose SQL type is inferred from this value, or taken as string when allStrings is
     * set. Later values for that name are converted by the same inference, not by the field's
     * existing type. Returns true only for a non-empty value.
     */
    private boolean addField(final DataSet dataSet, DataSetRecord record,
                             String value, String fieldName,
                             KeyValueConnectorParams params,
                             final Driver driver) throws Exception {
        int column = dataSet.getFieldIndex(fieldName);

        FieldDef fieldDef = null;
        Object fldValue = null;

        if (column < 0) {
            fieldDef = new FieldDef();

            final TypeAndValue typeAndValue = SqlUtils.getTypeAndValue(value, params.getParams(),
                    params.isAllStrings());

            String theName = fieldName;
            // Optionally turns the name into a valid SQL name, passing CR and LF as extra
            // characters to handle.
            if (params.isConvertNameToSqlName())
                theName = SqlUtils.getValidSqlName(theName, "", true, new String[]{"\n", "\r"});

            // The suffix is added onto the already suffixed name. If "X" exists the name becomes
            // "X1", and if "X1" also exists it becomes "X12".
            int ind = 0; // to get rid of cases when headers have duplicates

            while (dataSet.getFieldDef(theName) != null) {
                ind++;
                theName = theName + ind;
            }

            // Only the lookup name is upper-cased; the real name keeps the source case.
            fieldDef.setName(theName.toUpperCase().trim());
            fieldDef.setRealName(theName.trim());
            fieldDef.setSqlDataType(typeAndValue.getType());
            // The native type comes from the driver for the inferred SQL type.
            fieldDef.setNativeDataType(driver.getType(new FieldDef(typeAndValue.getType(), null), null, null));
            fieldDef.setHasDecimal(typeAndValue.isDecimal());

            dataSet.addField(fieldDef);
            fldValue = typeAndValue.getValue();

            // A new field is always appended, so its column is the last index.
            column = dataSet.getFieldCount() - 1;
        } else {
            fieldDef = dataSet.getFieldDef(column);

            final TypeAndValue typeAndValue = SqlUtils.getTypeAndValue(value,
                    params.getParams(), params.isAllStrings());

            fldValue = typeAndValue.getValue();
        }

        // the record may have fewer columns than the dataset, so grow it to fit the column
        record.normalize(column + 1);

        boolean notEmpty = false;

        // An empty string becomes null when nullIfEmpty is set, or otherwise stays empty. Either
        // way it does not count as non-empty, and neither does a null value.
        if (fldValue != null) {
            if ("".equals(fldValue.toString())) {
                fldValue = params.isNullIfEmpty() ? null : "";
            } else
                notEmpty = true;
        }

        record.set(column, fldValue);

        // Called once for every stored value, after the record has been updated.
        if (params.getAddFieldValueCallback() != null)
            params.getAddFieldValueCallback().onAddFieldValue(dataSet,
                    driver,
                    record,
                    fieldDef);

        return notEmpty;
    }

    /**
     * Turns one line into a record and adds it to the dataset. index is the 1-based logical line
     * number: it gates BOM stripping to the first line, drives progress logging, and becomes index
     * - 1 as the row passed to the record callback. Pre-split values from val are used when
     * present; otherwise the line is split on the regex delimiter.
     */
    private void parseLine(final DataSet dataSet, final Driver driver, String line,
                           final KeyValueConnectorParams params, final String delimiter,
                           final int index, final boolean hasKey, AnyMessage<Object[]> val) throws Exception {
        Object[] values = val.getMessage();

        // With skipEmpty set, blank lines are dropped before any parsing or counting.
        if (params.isSkipEmpty() && Utils.isNothing(line))
            return;

        boolean hasNotEmpty = false;

        try {
            // The BOM is checked only on the first line: a detected BOM has its prefix length cut
            // off, and otherwise a leading U+FEFF is removed. If detection throws, the error is
            // logged and only the U+FEFF check is applied.
            if (index == 1 && line != null && params.isIgnoreBom())
                try {
                    final UnicodeBomInputStream.BOM bom = UnicodeBomInputStream.getBom(line);

                    if (UnicodeBomInputStream.BOM.UTF_8.equals(bom))
                        line = line.substring(3);
                    else if (UnicodeBomInputStream.BOM.UTF_32_LE.equals(bom))
                        line = line.substring(4);
                    else if (UnicodeBomInputStream.BOM.UTF_32_BE.equals(bom))
                        line = line.substring(4);
                    else if (UnicodeBomInputStream.BOM.UTF_16_LE.equals(bom))
                        line = line.substring(2);
                    else if (UnicodeBomInputStream.BOM.UTF_16_BE.equals(bom))
                        line = line.substring(2);
                    else if (line.startsWith("\uFEFF"))
                        line = line.substring(1);
                } catch (Exception ex) {
                    Logger.log(3, this,
                            Utils.format(TextConnectorResource.PARSING_ERROR_TEXT_FILE.getValue(),
                                    String.valueOf(index)),
                            ex);

                    if (line.startsWith("\uFEFF"))
                        line = line.substring(1);
                }

            if (values == null)
                values = Utils.split(line, delimiter, null);

            int fCount = values != null ? values.length : 0;

            DataSetRecord record = new DataSetRecord();

            if (!params.isSilent() && params.getLogStep() > 0 && index % params.getLogStep() == 0)
                Logger.log(0, EtlLogger.class, dataSet.getName()
                        + ": " + index + EtlResource.READING_DATASET_MSG.getValue());

            for (int col = 0; col < fCount; col++) {
                String keyValue = Utils.makeString(values[col]);
                if (!Utils.isNothing(keyValue)) {
                    // The split is on the first '=' only, so "url=a=b" gives field "url" with
                    // value "a=b".
                    String[] tokens = keyValue.split("=", 2);

                    String fieldName = tokens[0].trim();

                    // Splitting with a limit of 2 keeps the empty text after a trailing '='. So
                    // "a=" and "a" both give an empty value.
                    String value = Utils.makeString(tokens.length > 1 ? tokens[1] : "");

                    if (params.isTrimValue())
                        value = value.trim();

                    // With convertNull, the text "null" in any letter case becomes a real null.
                    if (params.isConvertNull() && "null".equalsIgnoreCase(value))
                        value = null;

                    boolean notEmpty = addField(dataSet, record, value, fieldName, params, driver);

                    hasNotEmpty = hasNotEmpty || notEmpty;
                }
            }

            // check max number of rows
            if (params.getMaxRows() >= 0 && dataSet.getAddedRecords() >= params.getMaxRows())
                throw new Exception("Maximum allowed number of rows exceeded");

            boolean added = false;
            // The record is kept unless skipEmpty is set and every value was empty. The callback
            // runs only if addRecord accepted the record.
            if (!params.isSkipEmpty() || hasNotEmpty)
                added = dataSet.addRecord(record);

            if (added && params.getAddRecordCallback() != null)
                params.getAddRecordCallback().onAddRecord(dataSet,
                        driver,
                        record,
                        index - 1,
                        params.getCrudAction(),
                        params.getTarget());
        } catch (Throwable ex) {
            // With skipBad a bad line is logged and skipped, but the max-rows exception is always
            // rethrown so that populate can end reading.
            if (!params.isSkipBad() || "Maximum allowed number of rows exceeded".equals(ex.getMessage()))
                throw ex;

            Logger.log(3, this,
                    Utils.format(TextConnectorResource.PARSING_LINE_ERROR_TEXT_FILE.getValue(),
                            String.valueOf(index),
                            line, ex.getMessage()),
                    ex);
        }
    }

    /**
     * Runs the full write: validate, prePersist, inlinePersist for each row, postPersist. cleanUp
     * runs in finally, so the writer and any owned stream are closed even when writing fails.
     */
    @Override
    public ConnectorResult persist(KeyValueConnectorParams params, DataSet dataSet, Driver driver) throws Exception {
        // Validation problems are returned as a VALIDATION_FAILED result listing every failing
        // reason, not thrown.
        if (dataSet == null || params == null
                || (driver == null && dataSet.getDriver() == null)
                || Utils.isNothing(dataSet.getName())
                || dataSet.getFieldCount() == 0
                || (params.isFileNameRequired() && Utils.isNothing(params.getFileName()))) {
            final ConnectorResult result = new ConnectorResult();
            result.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);

            if (dataSet == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NULL.getValue());

            if (driver == null && (dataSet == null || dataSet.getDriver() == null))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DRIVER_NULL.getValue());

            if (params == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_PARAMS_NULL.getValue());

            if (dataSet != null && dataSet.getFieldCount() == 0)
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_FIELDS.getValue());

            if (dataSet != null && Utils.isNothing(dataSet.getName()))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_NAME.getValue());

            if (params != null && params.isFileNameRequired() && Utils.isNothing(params.getFileName()))
                result.addResult(FileConnectorResource.VALIDATION_ERROR_FILE_NAME_NOT_SPECIFIED.getValue());

            return result;
        }

        if (!params.isSilent())
            Logger.log(0, EtlLogger.class,
                    EtlResource.PERSISTING_DATASET_MSG.getValue()
                            + dataSet.getName() + "...");

        try {
            prePersist(params, dataSet, driver);

            int records = dataSet.getRecordCount();

            for (int row = 0; row < records; row++) {
                final DataSetRecord record = dataSet.getRecord(row);

                inlinePersist(params, dataSet, driver, record, row, records);
            }

            postPersist(params, dataSet, driver);
        } finally {
            cleanUp(params, dataSet, driver);
        }

        final ConnectorResult connectorResult = new ConnectorResult();

        // Reports the base name of the real file name stored on params.
        connectorResult.addResult(Utils.format(FileConnectorResource.FILE_PERSISTED.getValue(),
                FilenameUtils.getName(params.getRealFileName())));

        return connectorResult;
    }

    /**
     * The delimiter that lines are split on: escaped for regex matching, except for a single
     * space, which is passed unchanged.
     */
    private static String getSplitDelimiter(KeyValueConnectorParams params) {
        String delimiter = params.getRealDelimiter();

        return " ".equals(delimiter) ? delimiter : Utils.str2Regexp(delimiter);
    }

    /**
     * Each streamed message is taken as one line. The dataset's data container is created on the
     * first message, and the row counter, cast to int, serves as the line index. A fresh
     * AnyMessage is passed so the line is always split here. Always returns true.
     */
    @Override
    public boolean consume(KeyValueStreamingPackage streamingPackage, Object message, AtomicLong row)
            throws Exception {
        // initialize when the first message arrives
        if (streamingPackage.getDataSet().getData() == null)
            streamingPackage.getDataSet().setData(new DataSetData());

        boolean hasKey = !Utils.isNothing(streamingPackage.getDataSet().getKeyFields());

        String line = null;

        line = message.toString();

        parseLine(streamingPackage.getDataSet(), streamingPackage.getDriver(), line,
                streamingPackage.getParams(),
                getSplitDelimiter(streamingPackage.getParams()),
                (int) row.get(),
                hasKey, new AnyMessage<>());

        return true;
    }

    @Override
    public void beforeStream(KeyValueProducerPackage producerPackage)
            throws Exception {
        // Closes any writer left on params, flushing its text, before a stream begins.
        KeyValueConnectorParams params = producerPackage.getParams();

        if (params.getWriter() != null) {
            params.getWriter().close();
            params.setWriter(null);
        }
    }

    /**
     * Opens a stream from the processor with a null name and wraps it in a default-charset writer;
     * inlinePersist calls this once for every streamed record.
     */
    @Override
    public void startStream(KeyValueProducerPackage producerPackage)
            throws Exception {
        KeyValueConnectorParams params = producerPackage.getParams();

        OutputStream outputStream = params.getIoProcessor().getOutputStream(null);

        params.setOutputStream(outputStream);

        Writer writer = new BufferedWriter(new OutputStreamWriter(params.getOutputStream()));
        params.setWriter(writer);
    }

    /**
     * Closes the writer first so its buffered text reaches the stream, then closes the stream,
     * clearing both on params.
     */
    @Override
    public void endStream(KeyValueProducerPackage producerPackage)
            throws Exception {
        KeyValueConnectorParams params = producerPackage.getParams();

        if (params.getWriter() != null) {
            params.getWriter().close();
            params.setWriter(null);
        }

        if (params.getOutputStream() != null) {
            params.getOutputStream().close();
            params.setOutputStream(null);
        }
    }

    @Override
    public void closeStream(KeyValueStreamingPackage streamingPackage) {
    }

    /**
     * Loads the dataset from key=value lines. After validation it clears the dataset and picks the
     * driver, then finds the input. Lines are read with row-range limits and an optional filter
     * and handed to parseLine. The result reports either no records or the file that was read. The
     * before callback runs first; the after callback and the processor disconnect run in the outer
     * finally, even on early returns.
     */
    @Override
    public ConnectorResult populate(KeyValueConnectorParams params, DataSet dataSet, Driver driver) throws Exception {
        if (params == null
                || dataSet == null
                || Utils.isNothing(dataSet.getName())
                || (driver == null && dataSet.getDriver() == null)) {
            final ConnectorResult result = new ConnectorResult();
            result.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);

            if (dataSet == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NULL.getValue());

            if (driver == null && (dataSet == null || dataSet.getDriver() == null))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DRIVER_NULL.getValue());

            if (params == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_PARAMS_NULL.getValue());

            if (dataSet != null && Utils.isNothing(dataSet.getName()))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_NAME.getValue());

            return result;
        }

        // Clearing first means each populate replaces the previous content rather than adding to
        // it.
        dataSet.clear();

        String delimiter = getSplitDelimiter(params);

        driver = driver != null ? driver : dataSet.getDriver();

        if (!params.isSilent())
            Logger.log(0, EtlLogger.class,
                    EtlResource.LOADING_DATASET_MSG.getValue()
                            + dataSet.getName() + "...");

        IoProcessor ioProcessor = null;

        try {
            if (params.getBeforeCallback() != null)
                params.getBeforeCallback().onBefore(dataSet, driver);

            String fileName = null;

            final TypedKeyValue<String, String> fileNameToRead = new TypedKeyValue<String, String>();
            File dataFile = null;

            // An input stream already on params takes precedence, and file or alias resolution is
            // skipped.
            if (params.getInputStream() == null) {
                fileName =
                        SystemConfig.instance().getPathUsingAppFolders(
                                params.getFileName(dataSet.getOwnerName() != null ? dataSet.getOwnerName() : dataSet.getName(),
                                        params.getExt(), false, true, null));

                fileNameToRead.setKey(fileName);

                final Alias alias = params.getAlias();
                ioProcessor = alias.getIoProcessor();

                if (ioProcessor == null || ioProcessor.isFileSystem()) {
                    dataFile = new File(fileName);

                    // the file doesn't exist under the given name, try to resolve it
                    if (!FileUtils.fileExistsAndNotDir(fileName)) {
                        // When the file is missing under its computed name, params may resolve
                        // another name. If that also fails, the result is ACTION_FAILED, or
                        // VALIDATION_FAILED when ignoreEmpty is set.
                        final TypedKeyValue<Boolean, String> checkAndFileName =
                                params.getFileNameIfFileSystem(fileName, dataSet.getOwnerName(),
                                        alias, ioProcessor);

                        fileName = checkAndFileName.getValue();

                        if (!checkAndFileName.getKey() || !FileUtils.fileExistsAndNotDir(fileName)) {
                            ConnectorResult result = new ConnectorResult();
                            result.setRetCode(!params.isIgnoreEmpty() ? ConnectorResult.ACTION_FAILED_CODE
                                    : ConnectorResult.VALIDATION_FAILED_CODE);
                            result.addResult(FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST.getValue());

                            Logger.log(3, EtlLogger.class,
                                    Utils.format(EtlResource.FILE_NOT_EXIST.getValue(), fileName));
                            return result;
                        } else {
                            fileNameToRead.setKey(fileName);

                            dataFile = new File(fileName);
                        }
                    }
                } else if (ioProcessor.isDirect()) {
                    // A direct processor reads the alias's inline data; with none there is nothing
                    // to load.
                    if (alias.getCData() == null) {
                        ConnectorResult result = new ConnectorResult();
                        result.setRetCode(!params.isIgnoreEmpty() ? ConnectorResult.ACTION_FAILED_CODE
                                : ConnectorResult.VALIDATION_FAILED_CODE);
                        result.addResult(FileConnectorResource.VALIDATION_ERROR_NO_DATA.getValue());

                        Logger.log(3, EtlLogger.class,
                                Utils.format(EtlResource.RESOURCE_NOT_EXIST.getValue(), dataSet.getName()));
                        return result;
                    }

                    params.setInputStream(ioProcessor.get(alias.getCData()));

                    // The stream comes from the processor, so it is closed in the inner finally.
                    params.setCloseInput(true);
                } else {
                    if (ioProcessor instanceof StreamingProcessor)
                        return stream(new KeyValueStreamingPackage(dataSet, driver, params),
                                alias,
                                this);
                    else {
                        final String fName = fileName;

                        // processFiles invokes this callback, which deserializes the resolved file
                        // into params' input stream and records its name in fileNameToRead.
                        IoProcessorCallable processorCallable = new IoProcessorCallable() {
                            @Override
                            public Boolean call() throws Exception {
                                return params.deserializeToInputStream(this, fName, alias, fileNameToRead);
                            }
                        };

                        try {
                            CommonEtlUtils.processFiles(alias, processorCallable,
                                    false, true, false, dataSet.getOwnerName(),
                                    driver);

                            ioProcessor = processorCallable.getIoProcessor();
                        } catch (Exception ex) {
                            // With ignoreEmpty, a failure here is swallowed and handled by the
                            // missing-stream check below.
                            if (!params.isIgnoreEmpty())
                                throw ex;
                        }

                        if (params.getInputStream() == null) {
                            ConnectorResult result = new ConnectorResult();
                            result.setRetCode(!params.isIgnoreEmpty() ? ConnectorResult.ACTION_FAILED_CODE
                                    : ConnectorResult.VALIDATION_FAILED_CODE);
                            result.addResult(FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST.getValue());

                            Logger.log(3, EtlLogger.class,
                                    EtlResource.RESOURCE_NOT_EXIST.getValue());
                            // Cleared so the outer finally does not disconnect it.
                            ioProcessor = null;
                            return result;
                        }
                    }
                }
            }

            // The key stays null when the caller supplied the input stream, so the reported name
            // is null too.
            dataSet.setFileNameToRead(fileNameToRead.getKey());

            boolean hasKey = !Utils.isNothing(dataSet.getKeyFields());

            if (dataSet.getData() == null)
                dataSet.setData(new DataSetData());

            // index is the logical line number given to parseLine and may be rewritten by the
            // filter; actualIndex counts physical lines read after the start row.
            int index = 1;

            BufferedReader input = null;

            try {
                final boolean hasFilter = !Utils.isNothing(params.getFilter());

                // A "preprocessor" filter is handed to getReader to transform the input. Any other
                // filter is compiled as JavaScript and run on each line.
                final boolean isPreprocessor = hasFilter && "preprocessor".equalsIgnoreCase(params.getTransformationType());

                input = getReader(dataFile, params.getInputStream(), params.getEncoding(),
                        isPreprocessor ? params.getFilter() : null, params);

                String line = null;
                Script script = null;
                Bindings bindings = null;
                TextFilter filter = null;

                if (hasFilter && !isPreprocessor) {
                    script = new Script();
                    // The import statements let the filter use classes from these packages,
                    // including TextFilter, without full names.
                    final String code = "importPackage(com.solnolix.etl.core.engine);" +
                            "importPackage(com.solnolix.util);" +
                            "importPackage(com.solnolix.util.log);" +
                            "importPackage(com.solnolix.etl.connector.text);" +
                            params.getFilter().trim();
                    script.compile(null, "filter", code, "JavaScript");
                    bindings = script.getBindings(null, "JavaScript");

                    filter = new TextFilter();
                }

                int actualIndex = 1;
                int lineIndex = 0;

                final int startRow = params.getStartRow();
                final int endRow = params.getEndRow();
                final AnyMessage<Object[]> val = new AnyMessage<>();

                // When set, the next line is skipped and the flag is cleared.
                final AtomicBoolean skip = new AtomicBoolean(false);

                try {
                    while ((line = input.readLine()) != null) {
                        lineIndex++;

                        if (startRow > 0 && startRow > lineIndex)
                            continue;

                        if (endRow > 0 && endRow < lineIndex)
                            break;

                        if (skip.get()) {
                            skip.set(false);

                            continue;
                        }

                        // The filter sees the line and both indexes with its code reset to
                        // CONTINUE. REJECT skips the line (only actualIndex moves), STOP ends
                        // reading, and otherwise the filter's line and index replace the current
                        // ones.
                        if (hasFilter && !isPreprocessor) {
                            filter.setLine(line);
                            filter.setIndex(index);
                            filter.setActualIndex(actualIndex);
                            filter.setCode(TextFilter.TextFilterCode.CONTINUE);

                            bindings.put("filter", filter);
                            script.eval(null, bindings, "filter", "JavaScript");

                            if (TextFilter.TextFilterCode.REJECT == filter.getCode()) {
                                actualIndex++;

                                continue;
                            } else if (TextFilter.TextFilterCode.STOP == filter.getCode())
                                break;

                            index = filter.getIndex();
                            line = filter.getLine();
                        }

                        parseLine(dataSet, driver, line, params, delimiter, index++, hasKey, val);

                        actualIndex++;
                    }
                } catch (Exception ex) {
                    // Exceeding max rows ends reading normally and keeps the records already
                    // loaded; any other error propagates.
                    if (!params.isMaxRowsExceededException(ex))
                        throw ex;
                }

                final ConnectorResult connectorResult = new ConnectorResult();

                params.setRealFileName(fileNameToRead.getKey());

                // With no records and ignoreNoRecords set, the load is reported as
                // VALIDATION_FAILED.
                if (dataSet.getAddedRecords() == 0 && params.isIgnoreNoRecords()) {
                    connectorResult.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);
                    connectorResult.addResult(FileConnectorResource.VALIDATION_ERROR_NO_RECORDS.getValue());
                } else {
                    // When fields exist but no records do, the callback is called once with a null
                    // record so the schema still reaches it.
                    if (dataSet.getFieldCount() > 0 && dataSet.getRecordCount() == 0 &&
                            params.getAddRecordCallback() != null)
                        params.getAddRecordCallback().onAddRecord(dataSet,
                                driver,
                                null,
                                0,
                                params.getCrudAction(),
                                params.getTarget());

                    connectorResult.addResult(Utils.format(FileConnectorResource.FILE_POPULATED.getValue(),
                            FilenameUtils.getName(fileNameToRead.getKey())));
                }

                return connectorResult;
            } finally {
                // The reader is closed, then the input stream if it is owned. Close failures are
                // logged, not thrown, so they cannot hide the return value.
                if (input != null)
                    try {
                        input.close();
                    } catch (IOException ex) {
                        Logger.log(0, this,
                                Resource.ERROR_GENERAL.getValue(), ex);
                    }

                if (params.getInputStream() != null && params.isCloseInput())
                    try {
                        params.getInputStream().close();
                    } catch (IOException ex) {
                        Logger.log(0, this,
                                Resource.ERROR_GENERAL.getValue(), ex);
                    }
            }
        } finally {
            if (ioProcessor != null)
                ioProcessor.disconnect();

            if (params.getAfterCallback() != null)
                params.getAfterCallback().onAfter(dataSet, driver);
        }
    }

    @Override
    public void postPersist(KeyValueConnectorParams params, DataSet dataSet, Driver driver) throws Exception {
        if (params.getWriter() != null) {
            params.getWriter().close();
            params.setWriter(null);
        }

        basePostPersist(params, dataSet, driver);
    }

    @Override
    public void prePersist(final KeyValueConnectorParams params, DataSet dataSet, Driver driver) throws Exception {
        final Alias alias = params.getAlias();

        final IoProcessor ioProcessor = getIoProcessor(alias, driver);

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

        final Writer output = getWriter(params, dataSet, params.getMaxRowsInFile() > 0 ? 0 : -1, driver);
        params.setWriter(output);

        params.setPrePersistOccured(true);
    }

    @Override
    public ConnectorResult writeMetaData(KeyValueConnectorParams params, DataSet dataSet, Driver driver)
            throws Exception {
        return new ConnectorResult();
    }

    public boolean supportsNested() {
        return false;
    }

    public String initQueryLabel() {
        // Label for the query/filter setting, matching the filter or preprocessor choice made in
        // populate.
        return "Filter" + " " + "or" + " " + "Preprocessor";
    }

    public boolean supportsReadStreaming() {
        return true;
    }

    public boolean supportsWriteStreaming() {
        return true;
    }
}
