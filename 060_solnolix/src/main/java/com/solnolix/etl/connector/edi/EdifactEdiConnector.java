/*
 * Reads and writes EDI messages by converting them through XML. populate gets the EDI text from a
 * local file, an IO processor or a stream already held by the params. It can run a JavaScript
 * preprocessor over the text, has the params' translator turn it into XML, and hands that XML to
 * an XmlObjectConnector that fills the data set. persist runs the reverse path: prePersist
 * serializes the data set to XML, translates it to EDI and writes it through the writer built by
 * getWriter, then postPersist and cleanUp close writers, streams and the IO processor. The params
 * object carries the state both directions share: streams, writer, IO processor, real file name
 * and the close flags.
 */
package com.solnolix.etl.connector.edi;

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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.script.Bindings;

/**
 * EdifactEdiConnector is responsible for extracting data from and
 * loading data to Edifact EDI files
 * <p/>
 */
public class EdifactEdiConnector extends BaseDataSetConnector implements
        DataSetConnector<EdifactEdiConnectorParams, ConnectorResult> {

    /**
     * Reading is not streamed: populate collects the translator's whole XML output in memory
     * before any record is parsed.
     */
    @Override
    public boolean supportsReadStreaming() {
        return false;
    }

    /**
     * Writing is not streamed: prePersist builds the complete EDI message as one string before
     * writing it.
     */
    @Override
    public boolean supportsWriteStreaming() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canRead() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canWrite() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanUp(EdifactEdiConnectorParams params, DataSet dataSet,
                        Driver driver) throws Exception {

        // Clears the params writer after closing it, so a repeated cleanUp call skips it.
        if (params.getWriter() != null) {
            params.getWriter().close();
            params.setWriter(null);
        }

        // The output stream is closed only when the params own it; getWriter sets closeOutput for
        // streams opened through an IO processor, while a stream supplied with closeOutput false
        // stays open for its owner.
        if (params.getOutputStream() != null && params.isCloseOutput()) {
            params.getOutputStream().close();
            params.setOutputStream(null);
        }

        // done and disconnect are guarded separately, and done is always issued before disconnect.
        if (params.getIoProcessor() != null)
            params.getIoProcessor().done();

        if (params.getIoProcessor() != null)
            params.getIoProcessor().disconnect();

        // persist calls cleanUp from a finally block, so this flag is set even when prePersist
        // throws.
        params.setCleanUpPersistOccurred(true);
    }

    /**
     * Picks one of three destinations: an output stream already held by the params, a
     * non-file-system IO processor (direct or reached through processFiles), or a local file.
     * batchNumber goes into the generated file name; prePersist passes -1.
     */
    private Writer getWriter(final EdifactEdiConnectorParams params, DataSet dataSet,
                             int batchNumber, Driver driver) throws Exception {
        Writer output = null;

        if (params.getOutputStream() == null) {

            // Base name is the owner name when present, else the data set name, with the params
            // extension, resolved against the application folders.
            String fileName = SystemConfig.instance().getPathUsingAppFolders(
                    params.getFileName(
                            (dataSet.getOwnerName() != null ? dataSet.getOwnerName()
                                    : dataSet.getName()), params.getExt(), false, false, dataSet.getFileNameToRead(), batchNumber));

            final Alias alias = params.getAlias();

            IoProcessor ioProcessor = getIoProcessor(alias, driver);

            // A null processor or a file-system processor falls through to the local-file branch.
            if (ioProcessor != null && !ioProcessor.isFileSystem()) {
                // Direct processor: output goes to its stream for the original alias, and
                // closeOutput is set so cleanUp closes it; this writer uses the platform default
                // charset whatever the params encoding.
                if (ioProcessor.isDirect()) {
                    ((DirectProcessor) ioProcessor).setConsumer(params.getOriginalAlias());
                    params.setIoProcessor(ioProcessor);
                    params.setCloseOutput(true);
                    params.setOutputStream(ioProcessor.getOutputStream(null));
                    output = new BufferedWriter(new OutputStreamWriter(params.getOutputStream()));
                } else {
                    // Remote processor: processFiles invokes the callable, which replaces params'
                    // IO processor with the one handed to it and opens the output at the folder of
                    // the alias URL path plus the local base name, e.g. local /app/data/orders.edi
                    // and URL path /out/x.edi give /out/orders.edi.
                    dataSet.setFileNameToWrite(fileName);

                    final String fName = FilenameUtils.getName(fileName);

                    params.setCloseOutput(true);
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

                    // An encoding the JVM does not support falls back to the platform default
                    // charset instead of failing the write.
                    if (params.needToEncode()) {
                        try {
                            output = new BufferedWriter(new OutputStreamWriter(params.getOutputStream(),
                                    params.getEncoding()));
                        } catch (UnsupportedEncodingException e) {
                            output = new BufferedWriter(new OutputStreamWriter(params.getOutputStream()));
                        }
                    } else
                        output = new BufferedWriter(new OutputStreamWriter(params.getOutputStream()));
                }

            } else {
                // Local file: the real file name is recorded because persist reports it;
                // FileOutputStream replaces any existing content.
                dataSet.setFileNameToWrite(fileName);

                params.setRealFileName(fileName);

                File file = new File(fileName);

                if (params.needToEncode()) {
                    final FileOutputStream fileStream = new FileOutputStream(file);
                    try {
                        output = new BufferedWriter(new OutputStreamWriter(fileStream,
                                params.getEncoding()));
                    } catch (UnsupportedEncodingException e) {
                        output = new BufferedWriter(new OutputStreamWriter(fileStream));
                    }
                } else
                    output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));

                // The written file is registered with the transaction monitor when one is
                // attached.
                if (params.getTransactionMonitor() != null)
                    params.getTransactionMonitor().addFile(fileName);
            }
        } else
            output = new BufferedWriter(new OutputStreamWriter(params.getOutputStream()));

        return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EdifactEdiConnectorParams getDataSetConnectorParams() {
        // Each call returns a fresh params object, so no state leaks between uses.
        return new EdifactEdiConnectorParams();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName() {
        return getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExt() {
        return "x12";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "Edifact EDI";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVendor() {
        return "Solnolix";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVersion() {
        return "5.0";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getXmlConfigFileName() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void inlinePersist(EdifactEdiConnectorParams params, DataSet dataSet,
                              Driver driver, DataSetRecord dataSetRecord, int currentRow,
                              int rowCount) throws Exception {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFileConnector() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTextFormat() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectorResult persist(EdifactEdiConnectorParams params,
                                   DataSet dataSet, Driver driver) throws Exception {
        // check if everything is ok
        if (dataSet == null
                || params == null
                || (driver == null && dataSet.getDriver() == null)
                || Utils.isNothing(dataSet.getName())
                || dataSet.getFieldCount() == 0
                || (params.isFileNameRequired() && Utils.isNothing(params.getFileName()))) {
            // Any failed check returns VALIDATION_FAILED_CODE with one message per problem; each
            // message check repeats its own null guards because several problems can hold at once,
            // e.g. a null driver plus a data set with no fields yields two messages.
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
                result.addResult(FileConnectorResource.VALIDATION_ERROR_FILE_NAME_NOT_SPECIFIED.getValue());

            return result;
        }

        // Start-of-persist logging is suppressed in silent mode.
        if (!params.isSilent())
            Logger.log(0, EtlLogger.class, EtlResource.PERSISTING_DATASET_MSG
                    .getValue() + dataSet.getName() + "...");

        // prePersist does all of the writing and postPersist closes the params writer; cleanUp
        // sits in finally so the streams and processor are released even when translation throws,
        // while the exception still propagates.
        try {
            prePersist(params, dataSet, driver);
            postPersist(params, dataSet, driver);
        } finally {
            cleanUp(params, dataSet, driver);
        }

        // The success message names the file from the real file name recorded by getWriter.
        ConnectorResult connectorResult = new ConnectorResult();

        connectorResult.addResult(Utils.format(FileConnectorResource.FILE_PERSISTED
                .getValue(), FilenameUtils.getName(params.getRealFileName())));

        return connectorResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectorResult populate(EdifactEdiConnectorParams params,
                                    DataSet dataSet, Driver driver) throws Exception {
        // check is everything is ok
        if (params == null
                || dataSet == null
                || (Utils.isNothing(dataSet.getName()))
                || (driver == null && dataSet.getDriver() == null)) {
            // Fewer checks than persist: the field count and the file name are not required, since
            // fields come from the parsed XML.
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

        // clear previous data
        dataSet.clear();

        // Tracked here so the outer finally can disconnect the processor that was actually used.
        IoProcessor ioProcessor = null;

        // Validation guaranteed that one of the two drivers is non-null.
        driver = driver != null ? driver : dataSet.getDriver();

        if (!params.isSilent())
            Logger.log(0, EtlLogger.class, EtlResource.LOADING_DATASET_MSG.getValue()
                    + dataSet.getName() + "...");

        try {
            // The before-callback runs before any file lookup; the after-callback in the outer
            // finally runs on every exit, including the early returns below.
            if (params.getBeforeCallback() != null)
                params.getBeforeCallback().onBefore(dataSet, driver);

            String fileName = null;
            File dataFile = null;

            // The key holds the name actually read; the remote lookup and the file-system fallback
            // may replace it.
            TypedKeyValue<String, String> fileNameToRead = new TypedKeyValue<String, String>();

            // When the params already hold an input stream, all file resolution is skipped.
            if (params.getInputStream() == null) {

                fileName = SystemConfig.instance().getPathUsingAppFolders(
                        params.getFileName((dataSet.getOwnerName() != null ? dataSet
                                .getOwnerName() : dataSet.getName()), params.getExt(), false, true, null));

                fileNameToRead.setKey(fileName);

                final Alias alias = params.getAlias();

                ioProcessor = alias.getIoProcessor();

                if (ioProcessor != null && !ioProcessor.isFileSystem()) {
                    if (ioProcessor.isDirect()) {
                        // A direct processor reads the content keyed by the alias CData; without
                        // it nothing can be read, and ignoreEmpty turns the usual
                        // ACTION_FAILED_CODE into VALIDATION_FAILED_CODE.
                        if (alias.getCData() == null) {
                            ConnectorResult result = new ConnectorResult();

                            result.setRetCode(!params.isIgnoreEmpty() ? ConnectorResult.ACTION_FAILED_CODE
                                    : ConnectorResult.VALIDATION_FAILED_CODE);

                            result.addResult(FileConnectorResource.VALIDATION_ERROR_NO_DATA.getValue());

                            Logger.log(3, EtlLogger.class, Utils.format(EtlResource.RESOURCE_NOT_EXIST.getValue(),
                                    new String[]{dataSet.getName()}));

                            return result;
                        }

                        // closeInput is set so the inner finally closes the stream this method
                        // obtained.
                        params.setInputStream(ioProcessor.get(alias.getCData()));
                        params.setCloseInput(true);
                    } else {
                        final String fName = fileName;

                        // Success is judged afterwards only by whether params now holds an input
                        // stream, which deserializeToInputStream is expected to set.
                        IoProcessorCallable processorCallable = new IoProcessorCallable() {

                            @Override
                            public Boolean call() throws Exception {
                                return params.deserializeToInputStream(this,
                                        fName, alias, fileNameToRead);
                            }
                        };

                        // With ignoreEmpty, lookup errors are swallowed and the null-stream check
                        // below reports the missing file instead.
                        try {
                            CommonEtlUtils.processFiles(alias, processorCallable, false, true, false, dataSet.getOwnerName(), driver);

                            // Switches to the processor the callable used, so the outer finally
                            // disconnects that one.
                            ioProcessor = processorCallable.getIoProcessor();
                        } catch (Exception ex) {
                            if (!params.isIgnoreEmpty())
                                throw ex;
                        }

                        if (params.getInputStream() == null) {
                            ConnectorResult result = new ConnectorResult();

                            result.setRetCode(!params.isIgnoreEmpty() ? ConnectorResult.ACTION_FAILED_CODE
                                    : ConnectorResult.VALIDATION_FAILED_CODE);

                            result.addResult(FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST.getValue());

                            Logger.log(3, EtlLogger.class, Utils.format(EtlResource.RESOURCE_NOT_EXIST.getValue(),
                                    new String[]{dataSet.getName()}));

                            // Cleared so the outer finally skips disconnect on this early return.
                            ioProcessor = null;

                            return result;
                        }
                    }
                } else {

                    // When the resolved name does not exist, params may supply an alternative
                    // name; a false flag or a still-missing file ends with FILE_DOESN_EXIST.
                    dataFile = new File(fileName);

                    if (!dataFile.exists()) {
                        TypedKeyValue<Boolean, String> checkAndFileName = params.getFileNameIfFileSystem(fileName, dataSet.getOwnerName(), alias, ioProcessor);

                        fileName = checkAndFileName.getValue();

                        if (!checkAndFileName.getKey() || !FileUtils.fileExists(fileName)) {
                            ConnectorResult result = new ConnectorResult();

                            result.setRetCode(!params.isIgnoreEmpty() ? ConnectorResult.ACTION_FAILED_CODE
                                    : ConnectorResult.VALIDATION_FAILED_CODE);

                            result.addResult(FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST.getValue());

                            Logger.log(3, EtlLogger.class, Utils.format(EtlResource.FILE_NOT_EXIST.getValue(),
                                    new String[]{fileName}));

                            return result;
                        }

                        fileNameToRead.setKey(fileName);

                        dataFile = new File(fileName);
                    }
                }
            }

            // open stream
            if (dataSet.getData() == null)
                dataSet.setData(new DataSetData());

            InputStream input = null;

            // Captured now because params' input stream is replaced by the XML stream later; true
            // means this method opens a FileInputStream and must close it.
            final boolean localInput = params.getInputStream() == null;

            // Receives the translator's XML output.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            String reportFileName = null;
            String messageFileName = null;

            try {
                if (params.getInputStream() == null)
                    input = new FileInputStream(dataFile);
                else
                    input = params.getInputStream();

                // Records on the data set which file was read.
                dataSet.setFileNameToRead(fileNameToRead.getKey());

                String ediMessage = null;

                EdifactEdiConnectorParams.Translator translator = params.getTranslator();

                // Preprocessor path: the whole input is read and decoded with the platform default
                // charset, newlines become carriage returns, the text is bound as message, and the
                // script's result string becomes the translator's input.
                if (!Utils.isNothing(params.getQuery())) {
                    ediMessage = new String(Utils.readBytesFromInputStream(input, false)).replace('\n', '\r');

                    Script script = new Script();

                    script.compile(null, "postprocessor", params.getQuery(), "JavaScript");

                    Bindings bindings = script.getBindings(null, "JavaScript");

                    bindings.put("message", ediMessage);

                    Object ret = script.eval(null, bindings, "postprocessor", "JavaScript");

                    ediMessage = ret != null ? ret.toString() : null;

                    translator.setInputStream(Utils.getInputStreamFromString(ediMessage));
                } else
                    translator.setInputStream(input);

                String ackFileName = null;
                String receiptFileName = null;

                // Acknowledgement or receipt output is requested: the report name uses the ack
                // name when set, else the receipt name, with an .xml extension in the same folder,
                // e.g. /app/out/ack.edi gives /app/out/ack.xml; that file is deleted in the
                // finally below.
                if (!Utils.isNothing(params.getAckFileName()) ||
                        !Utils.isNothing(params.getReceiptFileName())) {
                    ackFileName = !Utils.isNothing(params.getAckFileName()) ?
                            SystemConfig.instance().getPathUsingAppFolders(params.getAckFileName())
                            : null;

                    receiptFileName = !Utils.isNothing(params.getReceiptFileName()) ?
                            SystemConfig.instance().getPathUsingAppFolders(params.getReceiptFileName())
                            : null;

                    String nameToUse = Utils.isNothing(ackFileName) ? receiptFileName : ackFileName;

                    reportFileName = FilenameUtils.getFullPath(nameToUse) + FilenameUtils.getBaseName(nameToUse) + ".xml";

                    // Reading here consumes the input stream when no preprocessor already read it,
                    // which is why the message is also saved to a temporary file and given to the
                    // translator as its input file.
                    if (ediMessage == null)
                        ediMessage = new String(Utils.readBytesFromInputStream(input, false)).replace('\n', '\r');

                    messageFileName = FileUtils.getTempFileName(null);

                    FileUtils.saveTextFile(messageFileName, ediMessage);

                    translator.setInputFile(messageFileName);
                }

                translator.setOutputStream(outputStream);

                // false selects the direction used for reading: the EDI input becomes XML text in
                // outputStream.
                translator.translate(false);

                String xml = new String(outputStream.toByteArray());

                // A configured XML file name makes the intermediate XML be saved there.
                boolean dumpXml = !Utils.isNothing(params.getXmlFileName());

                if (dumpXml) {
                    FileUtils.saveTextFile(SystemConfig.instance().getPathUsingAppFolders(params.getXmlFileName()), xml);
                }

                ConnectorResult connectorResult = null;

                // Parsing is skipped only when doNotParseXml is set and the XML was dumped; e.g.
                // doNotParseXml with no XML file name still parses, and the skipped case returns
                // an empty result.
                if (!params.isDoNotParseXml() || !dumpXml) {

                    XmlObjectConnector xmlConnector = new XmlObjectConnector();

                    // The same params object is passed to XmlObjectConnector, with the XML handed
                    // over as its input stream.
                    params.setInputStream(Utils.getInputStreamFromString(xml));

                    connectorResult = xmlConnector.populate(params, dataSet, driver);

                    params.setRealFileName(fileNameToRead.getKey());

                    // With ignoreNoRecords, zero added records is reported as a validation failure
                    // rather than as a populated file.
                    if (dataSet.getAddedRecords() == 0L && params.isIgnoreNoRecords()) {
                        connectorResult.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);
                        connectorResult.addResult(FileConnectorResource.VALIDATION_ERROR_NO_RECORDS.getValue());
                    } else
                        connectorResult.addResult(Utils.format(FileConnectorResource.FILE_POPULATED
                                .getValue(), FilenameUtils.getName(fileNameToRead.getKey())));

                    return connectorResult;
                }

                return new ConnectorResult();
            } finally {
                // The report and temporary message files are removed whatever the outcome.
                outputStream.close();

                if (reportFileName != null)
                    FileUtils.deleteFile(reportFileName);

                if (messageFileName != null)
                    FileUtils.deleteFile(messageFileName);

                // Only the FileInputStream opened here is closed through input; a supplied stream
                // is left to the check below.
                if (localInput && input != null) {
                    try {
                        input.close();
                    } catch (IOException ex) {
                        Logger.log(0, EtlLogger.class, Resource.ERROR_GENERAL.getValue(), ex);
                    }
                }

                // By this point params may hold the XML stream set for parsing, and it is closed
                // only when closeInput is set; close errors are logged, not thrown.
                if (params.getInputStream() != null && params.isCloseInput()) {
                    try {
                        params.getInputStream().close();
                    } catch (IOException ex) {
                        Logger.log(0, EtlLogger.class, Resource.ERROR_GENERAL.getValue(), ex);
                    }
                }
            }
        } finally {
            // Runs on every exit, including validation-style early returns after the
            // before-callback has run.
            if (ioProcessor != null)
                ioProcessor.disconnect();

            if (params.getAfterCallback() != null)
                params.getAfterCallback().onAfter(dataSet, driver);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void postPersist(EdifactEdiConnectorParams params, DataSet dataSet,
                            Driver driver) throws Exception {
        // prePersist closes its own writer, so this only closes one stored on the params before
        // the base post-persist step.
        if (params.getWriter() != null) {
            params.getWriter().close();
            params.setWriter(null);
        }

        basePostPersist(params, dataSet, driver);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void prePersist(EdifactEdiConnectorParams params, DataSet dataSet,
                           Driver driver) throws Exception {
        // -1 is passed as the batch number since the whole data set is written as one message.
        Writer output = getWriter(params, dataSet, -1, driver);

        try {
            String actualMessage = "";

            XmlObjectConnector xmlConnector = new XmlObjectConnector();

            XmlObjectConnectorParams xmlConnectorParams = params.getXmlObjectConnectorParams();

            // The XML connector must leave the byte buffer open so its content can be read after
            // persist.
            xmlConnectorParams.setCloseOutput(false);

            String xmlMessage = "";

            try (ByteArrayOutputStream resultOutputStream = new ByteArrayOutputStream()) {
                try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                    xmlConnectorParams.setOutputStream(outputStream);

                    // A single record with a single field names the XML root after that field's
                    // persisted name.
                    if (dataSet != null && dataSet.getRecordCount() == 1 && dataSet.getFieldCount() == 1)
                        xmlConnectorParams.setRootName(dataSet.getFieldDef(0).getNameToPersist());

                    xmlConnector.persist(xmlConnectorParams, dataSet, driver);

                    xmlMessage = new String(outputStream.toByteArray());

                    EdifactEdiConnectorParams.Translator translator = params.getTranslator();

                    translator.setInputStream(Utils.getInputStreamFromString(xmlMessage));

                    translator.setOutputStream(resultOutputStream);

                    // true selects the writing direction: the XML becomes the EDI message in
                    // resultOutputStream.
                    translator.translate(true);

                    actualMessage = new String(resultOutputStream.toByteArray());
                }
            }

            // The whole message is written and flushed at once; closing the BufferedWriter in
            // finally also closes the stream beneath it.
            output.write(actualMessage);

            output.flush();
        } finally {
            if (output != null)
                output.close();
        }

        // Set only when the write completed without an exception.
        params.setPrePersistOccured(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectorResult writeMetaData(EdifactEdiConnectorParams params,
                                         DataSet dataSet, Driver driver) throws Exception {
        // Writes no metadata and returns an empty result.
        return new ConnectorResult();
    }

    @Override
    public String initQueryLabel() {
        // Label for the query text, which populate runs as a JavaScript preprocessor over the raw
        // message.
        return "Message Preprocessor (JavaScript)";
    }

    @Override
    public boolean supportsNested() {
        return true;
    }
}
