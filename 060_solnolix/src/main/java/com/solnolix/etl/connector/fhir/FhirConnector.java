/*
 * Reads one HL7 FHIR message into a data set and writes a data set back out as one FHIR message.
 * populate finds the input (a stream the caller already set, a direct or remote I/O processor, or
 * a local file), reads it whole, can pass it through a JavaScript preprocessor, then parses it
 * with HAPI FHIR and can validate it. The parsed resource is kept on the data set, while the
 * message text is turned into records by a JSON or XML object connector, chosen by the encoding
 * type. persist runs prePersist (open a Writer through getWriter and write the whole message),
 * then postPersist (close the writer), then cleanUp in a finally block to release the stream and
 * the I/O processor. The writer, output stream, processor and close flags pass between these calls
 * on the shared FhirConnectorParams.
 */
package com.solnolix.etl.connector.fhir;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.parser.IParser;
import ca.uhn.fhir.validation.FhirValidator;
import ca.uhn.fhir.validation.SchemaBaseValidator;
import ca.uhn.fhir.validation.SingleValidationMessage;
import ca.uhn.fhir.validation.ValidationResult;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetData;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.IoProcessorCallable;
import com.solnolix.etl.connector.BaseDataSetConnector;
import com.solnolix.etl.connector.ConnectorResource;
import com.solnolix.etl.connector.ConnectorResult;
import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.connector.FileConnectorResource;
import com.solnolix.etl.connector.json.JsonConnector;
import com.solnolix.etl.connector.json.JsonConnectorParams;
import com.solnolix.etl.connector.xml.XmlObjectConnector;
import com.solnolix.etl.connector.xml.XmlObjectConnectorParams;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.resource.EtlResource;
import com.solnolix.io.DirectProcessor;
import com.solnolix.io.IoProcessor;
import com.solnolix.resource.Resource;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.Script;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.script.Bindings;

import org.hl7.fhir.instance.model.api.IBaseResource;

/**
 * HL7 FHIR Connector.
 */
public class FhirConnector extends BaseDataSetConnector implements
        DataSetConnector<FhirConnectorParams, ConnectorResult> {
    /**
     * Reading is not streamed: populate loads the whole message into one string before parsing it.
     */
    public boolean supportsReadStreaming() {
        return false;
    }

    /**
     * Writing is not streamed either: prePersist writes the whole document in one call and
     * inlinePersist does nothing per row.
     */
    public boolean supportsWriteStreaming() {
        return false;
    }

    public boolean canRead() {
        return true;
    }

    public boolean canWrite() {
        return true;
    }

    /**
     * Runs from persist's finally block, so it also runs after a failed prePersist. The writer is
     * closed before the stream so that its buffered characters reach the stream first. The stream
     * is closed only when closeOutput is set, which getWriter sets on its I/O processor paths.
     */
    @Override
    public void cleanUp(FhirConnectorParams connectorParams, DataSet dataSet,
                        Driver driver) throws Exception {
        if (connectorParams.getWriter() != null) {
            connectorParams.getWriter().close();
            connectorParams.setWriter(null);
        }

        // A stream the caller supplied is left open unless closeOutput was set. The reference is
        // cleared only when the stream is actually closed.
        if (connectorParams.getOutputStream() != null && connectorParams.isCloseOutput()) {
            connectorParams.getOutputStream().close();
            connectorParams.setOutputStream(null);
        }

        // The processor is told the transfer is done before it is disconnected. The processor
        // reference stays on the params after both calls.
        if (connectorParams.getIoProcessor() != null)
            connectorParams.getIoProcessor().done();


        if (connectorParams.getIoProcessor() != null)
            connectorParams.getIoProcessor().disconnect();

        // Records on the params that cleanup has run.
        connectorParams.setCleanUpPersistOccurred(true);
    }

    /**
     * Picks the output target in this order: a stream already on the params, then a
     * non-file-system I/O processor (direct, or remote through processFiles), and otherwise a
     * local file. prePersist always passes -1 as batchNumber.
     */
    private Writer getWriter(FhirConnectorParams cParams,
                             DataSet dataSet, int batchNumber, Driver driver) throws Exception {
        Writer output = null;

        if (cParams.getOutputStream() == null) {
            // The base name is the owner name if one is set, else the data set name. The extension
            // and batch number are added by getFileName, and the result is resolved against the
            // application folders.
            final String fileName = SystemConfig
                    .instance()
                    .getPathUsingAppFolders(
                            cParams.getFileName(dataSet.getOwnerName() != null ? dataSet
                                            .getOwnerName() : dataSet.getName(),
                                    cParams.getExt(), false, false, dataSet.getFileNameToRead(),
                                    new Integer[]{batchNumber}));

            final Alias alias = cParams.getAlias();
            final IoProcessor ioProcessor = getIoProcessor(alias, driver);

            // Any processor that reports isFileSystem, or no processor at all, takes the
            // local-file branch below.
            if (ioProcessor != null && !ioProcessor.isFileSystem()) {
                // A direct processor gives its stream from getOutputStream(null). This branch
                // wraps it with the platform default charset and ignores needToEncode.
                if (ioProcessor.isDirect()) {
                    ((DirectProcessor) ioProcessor).setConsumer(cParams.getOriginalAlias());
                    cParams.setIoProcessor(ioProcessor);
                    cParams.setCloseOutput(true);
                    cParams.setOutputStream(ioProcessor.getOutputStream(null));

                    output = new BufferedWriter(new OutputStreamWriter(
                            cParams.getOutputStream()));
                } else {
                    // The full local-style name is recorded as the file to write. Only its bare
                    // name is used for the remote target.
                    dataSet.setFileNameToWrite(fileName);

                    // Only the bare file name is kept. Its directory comes from the path that
                    // processFiles resolves inside the callable.
                    final String fName = FilenameUtils.getName(fileName);
                    cParams.setCloseOutput(true);
                    cParams.setIoProcessor(ioProcessor);

                    // processFiles supplies the resolved URL path and a processor. The callable
                    // puts that processor on the params, replacing the one set just above, and
                    // opens the output stream at getFullPath of the resolved path followed by
                    // fName, with no separator added. It returns false in every case.
                    final IoProcessorCallable callable = new IoProcessorCallable() {
                        @Override
                        public Boolean call() throws Exception {

                            final TypedKeyValue<String, String> urlPath = getUrlPath();

                            final IoProcessor ioProcessor = getIoProcessor();

                            cParams.setIoProcessor(ioProcessor);

                            final String fullpath = urlPath.getValue();
                            final String path = FilenameUtils.getFullPath(fullpath);

                            cParams.setOutputStream(ioProcessor.getOutputStream(path + fName));

                            return false;
                        }
                    };

                    // The next lines read cParams.getOutputStream(), so they depend on the
                    // callable having set it during this call.
                    CommonEtlUtils.processFiles(alias, callable, false, driver);

                    // If the configured encoding name is not supported, this falls back to the
                    // platform default charset instead of failing.
                    if (cParams.needToEncode()) {

                        try {
                            output = new BufferedWriter(new OutputStreamWriter(
                                    cParams.getOutputStream(), cParams.getEncoding()));
                        } catch (final UnsupportedEncodingException e) {
                            output = new BufferedWriter(new OutputStreamWriter(
                                    cParams.getOutputStream()));
                        }
                    } else {
                        output = new BufferedWriter(new OutputStreamWriter(
                                cParams.getOutputStream()));
                    }
                }
            } else {
                // realFileName is set only on this local-file branch. persist uses it for its
                // "file persisted" message.
                cParams.setRealFileName(fileName);
                dataSet.setFileNameToWrite(fileName);

                final File file = new File(fileName);

                if (cParams.needToEncode()) {

                    // The same FileOutputStream is reused by the fallback writer, so an
                    // unsupported encoding does not open the file a second time.
                    final FileOutputStream fileOutput = new FileOutputStream(file);

                    try {
                        output = new BufferedWriter(new OutputStreamWriter(
                                fileOutput,
                                cParams.getEncoding()));
                    } catch (final UnsupportedEncodingException e) {
                        output = new BufferedWriter(new OutputStreamWriter(
                                fileOutput));
                    }
                } else {
                    output = new BufferedWriter(new OutputStreamWriter(
                            new FileOutputStream(file)));
                }

                // The written file is registered with the transaction monitor when one is present.
                if (cParams.getTransactionMonitor() != null)
                    cParams.getTransactionMonitor().addFile(fileName);
            }
        } else {
            // A caller-supplied stream is wrapped so that closing the writer only flushes it and
            // the caller's stream stays open. The write override passes whole blocks straight to
            // the underlying stream, instead of FilterOutputStream's default of writing one byte
            // at a time.
            output = new BufferedWriter(new OutputStreamWriter(
                    new FilterOutputStream(cParams.getOutputStream()) {
                        @Override
                        public void write(byte[] b, int off, int len) throws IOException {
                            out.write(b, off, len);
                        }

                        @Override
                        public void close() throws IOException {
                            flush();
                        }
                    }));
        }

        return output;
    }

    /**
     * Returns fresh, default params on every call. Nothing is shared between callers.
     */
    @Override
    public FhirConnectorParams getDataSetConnectorParams() {
        return new FhirConnectorParams();
    }

    public String getDisplayName() {
        return getName();
    }

    /**
     * File extension given by the connector. File-name building reads the extension from the
     * params.
     */
    public String getExt() {
        return "fhir";
    }

    public String getName() {
        return "HL7 FHIR";
    }

    public String getVendor() {
        return "Solnolix";
    }

    public String getVersion() {
        return "5.0";
    }

    /**
     * The connector has no XML configuration file.
     */
    public String getXmlConfigFileName() {
        return null;
    }

    /**
     * Does nothing: rows are not written one at a time, because prePersist writes the whole
     * message at once.
     */
    @Override
    public void inlinePersist(FhirConnectorParams connectorParams, DataSet dataSet,
                              Driver driver, DataSetRecord row, int batchNumber, int rowNumber)
            throws Exception {
    }

    public boolean isFileConnector() {
        return true;
    }

    public boolean isTextFormat() {
        return true;
    }


    /**
     * When all inputs pass the checks, the whole write happens in prePersist and postPersist, and
     * cleanUp always runs afterwards. Otherwise nothing is written and a result with one message
     * per failed check is returned.
     */
    @Override
    public ConnectorResult persist(final FhirConnectorParams fParams,
                                   final DataSet dataSet, final Driver driver) throws Exception {
        // The driver may come from the data set when none is passed. A file name is required only
        // when the params say so. Because fParams == null is tested first, fParams methods are
        // never called on null here.
        if (!(dataSet == null || fParams == null || (driver == null && dataSet.getDriver() == null) || Utils.isNothing(dataSet.getName())
                || dataSet.getFieldCount() == 0 || (fParams.isFileNameRequired() && Utils.isNothing(fParams.getFileName())))) {
            if (!fParams.isSilent())
                Logger.log(0, EtlLogger.class, EtlResource.PERSISTING_DATASET_MSG.getValue() + dataSet.getName() + "...");

            try {
                prePersist(fParams, dataSet, driver);

                postPersist(fParams, dataSet, driver);
            } finally {
                cleanUp(fParams, dataSet, driver);
            }

            final ConnectorResult connectorResult = new ConnectorResult();

            // The message names getRealFileName, which getWriter sets only for a local file. On
            // other paths it holds whatever value the params already had.
            connectorResult
                    .addResult(Utils.format(FileConnectorResource.FILE_PERSISTED
                                    .getValue(),
                            new String[]{FilenameUtils.getName(fParams.getRealFileName())}));

            return connectorResult;

        } else {
            // The checks are independent, so several reasons can be reported together. For
            // example, a data set with no name and no fields produces two messages.
            final ConnectorResult result = new ConnectorResult();

            result.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);

            if (dataSet == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NULL
                        .getValue());

            if (driver == null && dataSet != null && dataSet.getDriver() == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_DRIVER_NULL
                        .getValue());

            if (fParams == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_PARAMS_NULL
                        .getValue());

            if (dataSet != null && dataSet.getFieldCount() == 0)
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_FIELDS
                        .getValue());

            if (dataSet != null && Utils.isNothing(dataSet.getName()))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_NAME
                        .getValue());

            if (fParams != null && fParams.isFileNameRequired() && Utils.isNothing(fParams.getFileName()))
                result.addResult(FileConnectorResource.VALIDATION_ERROR_FILE_NAME_NOT_SPECIFIED.getValue());

            return result;
        }
    }

    /**
     * Maps the configured version string to a HAPI FHIR context. Any unmatched value falls back to
     * DSTU3, the same as "DTSTU3". A new context is built on every call.
     */
    private FhirContext getFhirContext(final FhirConnectorParams fParams) {
        switch (fParams.getVersion()) {
            case "DTSTU2":
                return FhirContext.forDstu2();
            case "DTSTU2_!":
                return FhirContext.forDstu2_1();
            case "DTSTU2HL7ORG":
                return FhirContext.forDstu2Hl7Org();
            case "DTSTU3":
                return FhirContext.forDstu3();
            case "R4":
                return FhirContext.forR4();
            default:
                return FhirContext.forDstu3();
        }
    }

    /**
     * Only the exact encoding type "ENCODING" selects JSON, and anything else selects XML. The
     * same test appears in both populate methods and in dataSet2Str, so the parser format always
     * matches the connector used to flatten or serialize records.
     */
    private IParser getParser(final FhirContext context, final FhirConnectorParams fParams) {
        if ("ENCODING".equals(fParams.getEncodingType()))
            return context.newJsonParser();
        else
            return context.newXmlParser();
    }

    /**
     * Turns the message text into records by delegating to the JSON or XML object connector. The
     * text is wrapped as an input stream and the FHIR params are copied onto the delegate's
     * params. The read tracker is passed on so the delegate reports to the same tracker.
     */
    private ConnectorResult populate(final FhirConnectorParams fParams,
                                     final String message, final DataSet dataSet, final Driver driver) throws Exception {

        if ("ENCODING".equals(fParams.getEncodingType())) {
            final JsonConnector connector = new JsonConnector();

            final JsonConnectorParams cParams = connector.getDataSetConnectorParams();

            cParams.setReadTracker(fParams.getReadTracker());

            fParams.updateJsonConnectorParams(cParams);

            cParams.setInputStream(Utils.getInputStreamFromString(message));

            return connector.populate(cParams, dataSet, driver);

        } else {
            final XmlObjectConnector connector = new XmlObjectConnector();

            final XmlObjectConnectorParams cParams = connector.getDataSetConnectorParams();

            cParams.setReadTracker(fParams.getReadTracker());

            fParams.updateXmlObjectConnectorParams(cParams);

            cParams.setInputStream(Utils.getInputStreamFromString(message));

            return connector.populate(cParams, dataSet, driver);
        }
    }

    /**
     * Used by prePersist when the data set holds no parsed FHIR resource. The data set is
     * serialized through the JSON or XML object connector into an in-memory buffer and returned as
     * a string. The bytes are decoded with the platform default charset.
     */
    private String dataSet2Str(final FhirConnectorParams connectorParams,
                               final DataSet dataSet, final Driver driver) throws Exception {

        if ("ENCODING".equals(connectorParams.getEncodingType())) {
            final JsonConnector connector = new JsonConnector();

            final JsonConnectorParams cParams = connector.getDataSetConnectorParams();

            connectorParams.updateJsonConnectorParams(cParams);

            // closeOutput is false so the delegate does not close the buffer before toByteArray
            // reads it.
            cParams.setCloseOutput(false);

            ByteArrayOutputStream outputStream = null;

            try {
                outputStream = new ByteArrayOutputStream();

                cParams.setOutputStream(outputStream);

                connector.persist(cParams, dataSet, driver);

                return new String(outputStream.toByteArray());
            } finally {
                outputStream.close();
            }

        } else {
            final XmlObjectConnector connector = new XmlObjectConnector();

            final XmlObjectConnectorParams cParams = connector.getDataSetConnectorParams();

            connectorParams.updateXmlObjectConnectorParams(cParams);

            cParams.setCloseOutput(false);

            ByteArrayOutputStream outputStream = null;

            try {
                outputStream = new ByteArrayOutputStream();

                cParams.setOutputStream(outputStream);

                // When the data set has exactly one record with one field, that field's persisted
                // name becomes the XML root element. For example, a single record whose only field
                // is "Patient" is written under a "Patient" root.
                if (dataSet != null && dataSet.getRecordCount() == 1 && dataSet.getFieldCount() == 1)
                    cParams.setRootName(dataSet.getFieldDef(0).getNameToPersist());

                connector.persist(cParams, dataSet, driver);

                return new String(outputStream.toByteArray());
            } finally {
                outputStream.close();
            }
        }
    }

    /**
     * The main read path: validate the arguments, clear the data set, find the input, read,
     * optionally preprocess, parse, optionally validate, then store the resource and build
     * records. The outer finally disconnects any processor and runs the after-callback on every
     * exit, including the early returns.
     */
    @Override
    public ConnectorResult populate(final FhirConnectorParams fParams,
                                    final DataSet dataSet, Driver driver) throws Exception {
        if (fParams != null && dataSet != null && !Utils.isNothing(dataSet.getName()) && (driver != null || dataSet.getDriver() != null)) {
            // Existing records are removed before loading, even when loading later fails.
            dataSet.clear();

            // From here on the driver is never null, because the guard above requires one of the
            // two to be present.
            driver = driver != null ? driver : dataSet.getDriver();

            if (!fParams.isSilent())
                Logger.log(0, EtlLogger.class, EtlResource.LOADING_DATASET_MSG.getValue() + dataSet.getName() + "...");

            IoProcessor ioProcessor = null;

            try {
                if (fParams.getBeforeCallback() != null)
                    fParams.getBeforeCallback().onBefore(dataSet, driver);

                String fileName = null;
                File dataFile = null;
                final TypedKeyValue<String, String> fileNameToRead = new TypedKeyValue<String, String>();

                // When the caller has already set an input stream, no file name is resolved and
                // fileNameToRead keeps a null key.
                if (fParams.getInputStream() == null) {
                    fileName = SystemConfig
                            .instance()
                            .getPathUsingAppFolders(
                                    fParams.getFileName(dataSet.getOwnerName() != null ? dataSet
                                                    .getOwnerName() : dataSet.getName(),
                                            fParams.getExt(), false, true, null,
                                            new Integer[]{}));

                    fileNameToRead.setKey(fileName);

                    final Alias alias = fParams.getAlias();

                    // The processor is taken straight from the alias here. getWriter instead
                    // obtains it through getIoProcessor(alias, driver).
                    ioProcessor = alias.getIoProcessor();

                    if (ioProcessor != null && !ioProcessor.isFileSystem()) {
                        if (ioProcessor.isDirect()) {
                            // A direct source with no CData has nothing to read. With ignoreEmpty
                            // the result is VALIDATION_FAILED, otherwise ACTION_FAILED.
                            if (alias.getCData() == null) {
                                final ConnectorResult result = new ConnectorResult();

                                result.setRetCode(!fParams
                                        .isIgnoreEmpty() ? ConnectorResult.ACTION_FAILED_CODE
                                        : ConnectorResult.VALIDATION_FAILED_CODE);
                                result
                                        .addResult(FileConnectorResource.VALIDATION_ERROR_NO_DATA
                                                .getValue());

                                Logger
                                        .log(
                                                3,
                                                EtlLogger.class,
                                                Utils
                                                        .format(
                                                                EtlResource.RESOURCE_NOT_EXIST
                                                                        .getValue(),
                                                                new String[]{dataSet
                                                                        .getName()}));

                                return result;
                            }

                            // The stream comes from the alias's CData. closeInput is set so the
                            // inner finally closes it.
                            fParams.setInputStream(ioProcessor.get(alias
                                    .getCData()));
                            fParams.setCloseInput(true);
                        } else {
                            // For a remote source, deserializeToInputStream is expected to set the
                            // params' input stream and update fileNameToRead. The check below
                            // treats a still-null stream as a missing file.
                            final String fName = fileName;
                            final IoProcessorCallable processorCallable = new IoProcessorCallable() {
                                @Override
                                public Boolean call() throws Exception {
                                    return fParams.deserializeToInputStream(this, fName, alias, fileNameToRead);
                                }
                            };

                            // With ignoreEmpty, a failure in processFiles is swallowed and then
                            // reported through the null-stream check that follows.
                            try {
                                CommonEtlUtils.processFiles(alias, processorCallable, false, true,
                                        false, dataSet.getOwnerName(), driver);
                                // The processor used for the transfer is kept so that the outer
                                // finally disconnects it.
                                ioProcessor = processorCallable.getIoProcessor();
                            } catch (final Exception ex) {
                                if (!fParams.isIgnoreEmpty())
                                    throw ex;
                            }

                            if (fParams.getInputStream() == null) {
                                final ConnectorResult result = new ConnectorResult();

                                result.setRetCode(!fParams
                                        .isIgnoreEmpty() ? ConnectorResult.ACTION_FAILED_CODE
                                        : ConnectorResult.VALIDATION_FAILED_CODE);
                                result
                                        .addResult(FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST
                                                .getValue());

                                Logger.log(3, EtlLogger.class,
                                        EtlResource.RESOURCE_NOT_EXIST.getValue());

                                // Clearing the reference means the outer finally skips
                                // disconnecting on this early return.
                                ioProcessor = null;

                                return result;
                            }
                        }

                        //fileNameToRead will be updated during deserialization
                    } else {
                        // Local file system, or no processor at all. The resolved name is tried
                        // first as a plain file.
                        dataFile = new File(fileName);

                        // When the plain file is missing, the params may resolve another name. The
                        // key says whether one was found, and that file must also exist before
                        // reading goes on.
                        if (!dataFile.exists()) {
                            // couldn't find the file yet
                            final TypedKeyValue<Boolean, String> checkAndFileName = fParams.getFileNameIfFileSystem(
                                    fileName, dataSet.getOwnerName(), alias, ioProcessor);

                            fileName = checkAndFileName.getValue();

                            if (!checkAndFileName.getKey() || !FileUtils.fileExists(fileName)) {
                                final ConnectorResult result = new ConnectorResult();

                                result.setRetCode(!fParams
                                        .isIgnoreEmpty() ? ConnectorResult.ACTION_FAILED_CODE
                                        : ConnectorResult.VALIDATION_FAILED_CODE);
                                result
                                        .addResult(FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST
                                                .getValue());

                                Logger
                                        .log(
                                                3,
                                                EtlLogger.class,
                                                Utils
                                                        .format(
                                                                EtlResource.FILE_NOT_EXIST
                                                                        .getValue(),
                                                                new String[]{fileName}));

                                return result;
                            }

                            // The substituted name replaces both the reported name and the file
                            // that is opened.
                            fileNameToRead.setKey(fileName);
                            dataFile = new File(fileName);
                        }
                    }
                }

                // Gives the data set a data holder if it has none, so the delegate connectors have
                // somewhere to add records.
                if (dataSet.getData() == null)
                    dataSet.setData(new DataSetData());

                InputStream input = null;
                FhirContext context = null;
                IParser parser = null;

                try {
                    // With no caller stream, the file resolved above is opened here and closed in
                    // the finally below.
                    if (fParams.getInputStream() == null)
                        input = new FileInputStream(dataFile);
                    else
                        input = fParams.getInputStream();

                    context = getFhirContext(fParams);
                    parser = getParser(context, fParams);

                    // The whole message is read into memory and decoded with the platform default
                    // charset.
                    String hl7Message = new String(Utils.readBytesFromInputStream(input, false));

                    // optional JavaScript preprocessor gets the raw message and returns the one to parse
                    if (!Utils.isNothing(fParams.getQuery())) {
                        // The query text is compiled as a JavaScript script named "postprocessor".
                        // The raw message is bound as "message", and the script's return value
                        // becomes the message to parse. A null return leaves a null message.
                        final Script script = new Script();

                        script.compile(null, "postprocessor", fParams.getQuery(), "JavaScript", new Boolean[]{});

                        final Bindings bindings = script.getBindings(null, "JavaScript");

                        bindings.put("message", hl7Message);

                        final Object ret = script.eval(null, bindings, "postprocessor", "JavaScript");

                        hl7Message = ret != null ? ret.toString() : null;
                    }

                    // Parsed with the JSON or XML parser chosen by the encoding type. The same
                    // text is later passed to the record-building delegate.
                    final IBaseResource hapiMsg = parser.parseResource(hl7Message);

                    // Schema validation only. On failure, each message is reported as its location
                    // followed by its text, and the data set is left cleared without records.
                    if (fParams.isValidating()) {
                        final FhirValidator validator = context.newValidator();
                        validator.registerValidatorModule(new SchemaBaseValidator(context));

                        final ValidationResult result = validator.validateWithResult(hapiMsg);

                        if (result != null && !result.isSuccessful()) {
                            final ConnectorResult connectorResult = new ConnectorResult();

                            connectorResult.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);

                            for (final SingleValidationMessage next : result.getMessages()) {
                                connectorResult.addResult(next.getLocationString() + " " + next.getMessage());
                            }

                            return connectorResult;
                        }
                    }

                    // The parsed resource is kept on the data set. prePersist re-encodes it when
                    // it is present, so reading and then writing outputs this resource rather than
                    // the flattened records.
                    dataSet.setActualData(hapiMsg);

                    dataSet.setFileNameToRead(fileNameToRead.getKey());

                    // Records are built from the message text, after any preprocessing, and not
                    // from the parsed resource.
                    final ConnectorResult connectorResult = populate(fParams, hl7Message, dataSet, driver);

                    fParams.setRealFileName(fileNameToRead.getKey());

                    // With ignoreNoRecords, a message that yields zero records is reported as a
                    // validation failure. Otherwise the populated file name is added to the
                    // result.
                    if (dataSet.getAddedRecords() == 0
                            && fParams.isIgnoreNoRecords()) {
                        connectorResult
                                .setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);
                        connectorResult
                                .addResult(FileConnectorResource.VALIDATION_ERROR_NO_RECORDS
                                        .getValue());
                    } else
                        connectorResult
                                .addResult(Utils
                                        .format(FileConnectorResource.FILE_POPULATED
                                                        .getValue(),
                                                new String[]{FilenameUtils
                                                        .getName(fileNameToRead
                                                                .getKey())}));
                    return connectorResult;

                } finally {
                    // A stream opened here from dataFile is always closed. A stream supplied
                    // through the params is closed only when closeInput is set.
                    if (fParams.getInputStream() == null && input != null) {
                        try {
                            input.close();
                        } catch (final IOException ex) {
                            Logger.log(0, EtlLogger.class, Resource.ERROR_GENERAL.getValue(), ex);
                        }
                    }

                    if (fParams.getInputStream() != null && fParams.isCloseInput()) {
                        try {
                            fParams.getInputStream().close();
                        } catch (final IOException ex) {
                            Logger.log(0, EtlLogger.class, Resource.ERROR_GENERAL.getValue(), ex);
                        }
                    }
                }
            } finally {
                // Runs after every path inside the try, including early error returns and
                // exceptions.
                if (ioProcessor != null)
                    ioProcessor.disconnect();

                if (fParams.getAfterCallback() != null)
                    fParams.getAfterCallback().onAfter(dataSet, driver);
            }
        } else {
            // Same approach as persist's failure branch: every failed check adds its own message.
            // There is no field-count or file-name check on reading.
            final ConnectorResult result = new ConnectorResult();

            result.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);

            if (dataSet == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NULL
                        .getValue());

            if (driver == null && dataSet != null && dataSet.getDriver() == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_DRIVER_NULL
                        .getValue());

            if (fParams == null)
                result.addResult(ConnectorResource.VALIDATION_ERROR_PARAMS_NULL
                        .getValue());

            if (dataSet != null && Utils.isNothing(dataSet.getName()))
                result.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_NAME
                        .getValue());

            return result;
        }
    }

    /**
     * Closing the writer flushes it. When it wraps a caller's stream, the close only flushes, so
     * the stream stays open. The shared base post-persist step runs afterwards.
     */
    @Override
    public void postPersist(FhirConnectorParams connectorParams,
                            DataSet dataSet, Driver driver) throws Exception {
        if (connectorParams.getWriter() != null) {
            connectorParams.getWriter().close();
            connectorParams.setWriter(null);
        }

        basePostPersist(connectorParams, dataSet, driver);
    }

    /**
     * Opens the output through getWriter and stores the writer on the params so that postPersist
     * and cleanUp can close it. The message is written in the same format the parser uses, chosen
     * by the encoding type.
     */
    @Override
    public void prePersist(FhirConnectorParams connectorParams,
                           DataSet dataSet, Driver driver) throws Exception {
        final Writer output = getWriter(connectorParams, dataSet, -1, driver);
        connectorParams.setWriter(output);

        final FhirContext context = getFhirContext(connectorParams);
        final IParser parser = getParser(context, connectorParams);
        String rowMessage = "";

        // A parsed FHIR resource left by populate is encoded directly. Any other data set is
        // serialized through the JSON or XML object connector.
        if (dataSet.getActualData() instanceof IBaseResource) {
            rowMessage = parser.encodeResourceToString((IBaseResource) dataSet.getActualData());
        } else
            rowMessage = dataSet2Str(connectorParams, dataSet, driver);

        // The flush pushes the whole message to the target before postPersist closes the writer.
        connectorParams.getWriter().write(rowMessage);
        connectorParams.getWriter().flush();

        connectorParams.setPrePersistOccured(true);
    }

    /**
     * Writes no metadata and returns an empty result.
     */
    @Override
    public ConnectorResult writeMetaData(final FhirConnectorParams fParams,
                                         final DataSet dataSet,
                                         final Driver driver) throws Exception {
        return new ConnectorResult();
    }

    /**
     * Label for the query field. Its value is the JavaScript preprocessor that populate runs on
     * the raw message.
     */
    public String initQueryLabel() {
        return "Message Preprocessor (JavaScript)";
    }

    /**
     * Reports that nested structures are supported. The delegate JSON and XML object connectors
     * build the records.
     */
    public boolean supportsNested() {
        return true;
    }
}
