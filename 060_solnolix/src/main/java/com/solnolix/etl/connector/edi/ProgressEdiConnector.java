/*
 * Reads and writes EDI messages by translating them through XML. On read, populate takes the input
 * from a supplied stream, a local file or an alias served by an IoProcessor, and may pass it
 * through a JavaScript preprocessor. A ConvertToXML converter then turns it into XML, and
 * XmlObjectConnector loads that XML into the DataSet. On write, persist runs prePersist,
 * postPersist and then cleanUp: prePersist serialises the DataSet to XML with XmlObjectConnector,
 * converts that XML to EDI text and writes it through a Writer opened by getWriter. The params
 * object carries state between these steps: output stream, writer, IoProcessor, real file name and
 * close flags.
 */
package com.solnolix.etl.connector.edi;

import com.ddtek.xmlconverter.ConvertFromXML;
import com.ddtek.xmlconverter.ConvertToXML;
import com.ddtek.xmlconverter.Converter;
import com.ddtek.xmlconverter.ConverterFactory;
import com.ddtek.xmlconverter.XMLStreamReaderSource;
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
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * EDI file connector for Progress DataDirect EDI Converter.
 */
public class ProgressEdiConnector
    extends BaseDataSetConnector
    implements DataSetConnector<ProgressEdiConnectorParams, ConnectorResult>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsReadStreaming()
    {
	// populate reads and converts the whole message in one pass, so streaming reads are reported
	// as unsupported.
	return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsWriteStreaming()
    {
	return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canRead()
    {
	return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canWrite()
    {
	return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanUp(ProgressEdiConnectorParams params, DataSet dataSet,
	    Driver driver) throws Exception
    {
	// Releases write-side resources in order: the writer first so its buffered text reaches the
	// stream, then the stream, then the IoProcessor. Each reference is nulled once closed.
	if (params.getWriter() != null)
	{
	    params.getWriter().close();
	    params.setWriter(null);
	}

	// The stream is closed only when closeOutput is set; with closeOutput false it is left open.
	if (params.getOutputStream() != null && params.isCloseOutput())
	{
	    params.getOutputStream().close();
	    params.setOutputStream(null);
	}

	// done() is called before disconnect() on the same processor. Both are skipped when getWriter
	// took the local-file route, because that route stores no processor.
	if (params.getIoProcessor() != null)
	    params.getIoProcessor().done();

	if (params.getIoProcessor() != null)
	    params.getIoProcessor().disconnect();

	params.setCleanUpPersistOccurred(true);
    }

    /**
     * Opens the destination for EDI text. A stream already held by params is wrapped as it is.
     * Otherwise a file name is built and one of three routes is taken: a direct processor, a
     * remote processor reached through processFiles, or a local file. The caller must close the
     * returned BufferedWriter.
     */
    private Writer getWriter(ProgressEdiConnectorParams params,
	    DataSet dataSet, int batchNumber, Driver driver) throws Exception
    {
	Writer output = null;

	if (params.getOutputStream() == null)
	{
	    // The owner name wins over the data set name, so a nested data set takes its file name
	    // from its owner. The name also uses the extension from params and batchNumber, and is
	    // resolved against the application folders.
	    String fileName = SystemConfig.instance().getPathUsingAppFolders(
		    params.getFileName(dataSet.getOwnerName() != null ? dataSet
			    .getOwnerName() : dataSet.getName(),
			    params.getExt(), false, false,
			    dataSet.getFileNameToRead(), batchNumber));

	    Alias alias = params.getAlias();

	    IoProcessor ioProcessor = getIoProcessor(alias, driver);

	    // A null processor or a file-system processor takes the local-file branch below.
	    if (ioProcessor != null && !ioProcessor.isFileSystem())
	    {
		// Direct route: output goes to the processor's own stream, with the original alias
		// registered as consumer. No file name is recorded and the encoding setting is not
		// applied.
		if (ioProcessor.isDirect())
		{
		    ((DirectProcessor) ioProcessor).setConsumer(params
			    .getOriginalAlias());
		    params.setIoProcessor(ioProcessor);
		    params.setCloseOutput(true);
		    params.setOutputStream(ioProcessor.getOutputStream(null));

		    output = new BufferedWriter(new OutputStreamWriter(
			    params.getOutputStream()));
		}
		else
		{
		    // Remote route: only the last segment of the file name is kept. The stream is opened
		    // inside the callback, in the directory of each resolved URL path.
		    dataSet.setFileNameToWrite(fileName);
		    final String fName = FilenameUtils.getName(fileName);

		    params.setCloseOutput(true);

		    params.setIoProcessor(ioProcessor);

		    IoProcessorCallable callable = new IoProcessorCallable()
		    {
			// Called by processFiles with a resolved location. It replaces the IoProcessor held by
			// params with the one for that location and opens the output at the directory part of
			// the URL path followed by fName.
			public Boolean call() throws Exception
			{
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

		    CommonEtlUtils.processFiles(alias, callable, false,
			    driver);

		    // When an encoding is configured but its charset name is unknown, the writer falls
		    // back to the platform default instead of failing.
		    if (params.needToEncode())
		    {
			try
			{
			    output = new BufferedWriter(
				    new OutputStreamWriter(params
					    .getOutputStream(), params
					    .getEncoding()));
			}
			catch (UnsupportedEncodingException e)
			{
			    output = new BufferedWriter(new OutputStreamWriter(
				    params.getOutputStream()));
			}
		    }
		    else
			output = new BufferedWriter(new OutputStreamWriter(
				params.getOutputStream()));
		}
	    }
	    else
	    {
		dataSet.setFileNameToWrite(fileName);

		// realFileName is the name that persist reports in its FILE_PERSISTED message. Only this
		// local branch sets it here.
		params.setRealFileName(fileName);

		File file = new File(fileName);

		if (params.needToEncode())
		{
		    // The stream is opened once before the try, so the fallback writer in the catch reuses
		    // it instead of opening the file twice.
		    FileOutputStream fileStream = new FileOutputStream(file);
		    try
		    {
			output = new BufferedWriter(new OutputStreamWriter(
				fileStream, params.getEncoding()));
		    }
		    catch (UnsupportedEncodingException e)
		    {
			output = new BufferedWriter(new OutputStreamWriter(
				fileStream));
		    }
		}
		else
		    output = new BufferedWriter(new OutputStreamWriter(
			    new FileOutputStream(file)));

		// A local file is registered with the transaction monitor only when one is present.
		if (params.getTransactionMonitor() != null)
		    params.getTransactionMonitor().addFile(fileName);
	    }
	}
	else
	    output = new BufferedWriter(new OutputStreamWriter(
		    params.getOutputStream()));

	return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProgressEdiConnectorParams getDataSetConnectorParams()
    {
	// Each call returns a fresh params object, so connector runs do not share state.
	return new ProgressEdiConnectorParams();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
	return getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExt()
    {
	return "x12";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
	return "Progress EDI";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVendor()
    {
	return "Solnolix";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVersion()
    {
	return "5.0";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getXmlConfigFileName()
    {
	return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void inlinePersist(ProgressEdiConnectorParams params,
	    DataSet dataSet, Driver driver, DataSetRecord record, int row,
	    int records) throws Exception
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFileConnector()
    {
	return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTextFormat()
    {
	return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectorResult persist(ProgressEdiConnectorParams params,
	    DataSet dataSet, Driver driver) throws Exception
    {
	// Any failed check returns VALIDATION_FAILED and nothing is written. The driver may come from
	// the data set instead of the argument, and a file name is required only when params says so.
	if (dataSet == null
		|| params == null
		|| (driver == null && dataSet.getDriver() == null)
		|| Utils.isNothing(dataSet.getName())
		|| dataSet.getFieldCount() == 0
		|| (params.isFileNameRequired() && Utils.isNothing(params
			.getFileName())))
	{
	    ConnectorResult result = new ConnectorResult();
	    result.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);

	    // The checks are repeated with null guards so that each problem found adds its own
	    // message. For example, a null params plus an empty data set name give two messages.
	    if (dataSet == null)
		result
			.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NULL
				.getValue());

	    if (driver == null && (dataSet == null || dataSet.getDriver() == null))
		result
			.addResult(ConnectorResource.VALIDATION_ERROR_DRIVER_NULL
				.getValue());

	    if (params == null)
		result
			.addResult(ConnectorResource.VALIDATION_ERROR_PARAMS_NULL
				.getValue());

	    if (dataSet != null && dataSet.getFieldCount() == 0)
		result
			.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_FIELDS
				.getValue());

	    if (dataSet != null && Utils.isNothing(dataSet.getName()))
		result
			.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_NAME
				.getValue());

	    if (params != null && params.isFileNameRequired()
		    && Utils.isNothing(params.getFileName()))
		result
			.addResult(FileConnectorResource.VALIDATION_ERROR_FILE_NAME_NOT_SPECIFIED
				.getValue());

	    return result;
	}

	if (!params.isSilent())
	    Logger.log(0, EtlLogger.class,
		    EtlResource.PERSISTING_DATASET_MSG.getValue()
			    + dataSet.getName() + "...");

	// prePersist produces the whole output, and postPersist closes any writer and runs base
	// post-processing. cleanUp runs in finally, so resources are released even if either step
	// throws.
	try
	{
	    prePersist(params, dataSet, driver);

	    postPersist(params, dataSet, driver);
	}
	finally
	{
	    cleanUp(params, dataSet, driver);
	}

	ConnectorResult connectorResult = new ConnectorResult();

	// Only the last segment of realFileName is reported. getWriter sets that name only on the
	// local-file route.
	connectorResult.addResult(Utils.format(
		FileConnectorResource.FILE_PERSISTED.getValue(),
		new String[]
		{ FilenameUtils.getName(params.getRealFileName()) }));

	return connectorResult;
    }

    /**
     * Reads the analysis report as a StAX stream and converts up to two embedded X12 documents
     * back to EDI: the one under Receipt, then the one under Acknowledgement. Both searches share
     * one forward-only reader, so the acknowledgement search starts where the receipt conversion
     * stopped.
     */
    private void saveAckAndReceipt(String ackFileName, String receiptFileName,
	    String reportFileName, ConverterFactory factory) throws Exception
    {
	try (InputStream inStream = new FileInputStream(reportFileName))
	{
	    XMLInputFactory inputFactory = XMLInputFactory.newInstance();
	    // External entities are disabled before the report is parsed, so the parser does not
	    // resolve them.
	    inputFactory.setProperty(
		    XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	    XMLStreamReader rdr = inputFactory.createXMLStreamReader(inStream);
	    ConvertFromXML converter = factory.newConvertFromXML("converter:EDI");
	    XMLStreamReaderSource source = new XMLStreamReaderSource(rdr);

	    // skip to receipt
	    if (!Utils.isNothing(receiptFileName))
	    {
		// The do-while advances at least one event and stops at the first start element named
		// Receipt by local name, ignoring namespace. If no such element exists, next() throws once
		// the document end is passed.
		do
		{
		    rdr.next();
		}
		while (rdr.getEventType() != XMLStreamReader.START_ELEMENT
			|| !rdr.getName().getLocalPart().equals("Receipt"));

		// From the Receipt element, the reader moves on to the first X12 start element. The
		// converter starts reading there through the source, which wraps the same reader.
		do
		{
		    rdr.next();
		}
		while (rdr.getEventType() != XMLStreamReader.START_ELEMENT
			|| !rdr.getName().getLocalPart().equals("X12"));

		Result receiptResult = new StreamResult(receiptFileName);
		converter.convert(source, receiptResult);
	    }

	    // skip to acknowledgement
	    if (!Utils.isNothing(ackFileName))
	    {
		do
		{
		    rdr.next();
		}
		while (rdr.getEventType() != XMLStreamReader.START_ELEMENT
			|| !rdr.getName().getLocalPart()
				.equals("Acknowledgement"));

		do
		{
		    rdr.next();
		}
		while (rdr.getEventType() != XMLStreamReader.START_ELEMENT
			|| !rdr.getName().getLocalPart().equals("X12"));

		Result ackResult = new StreamResult(ackFileName);
		converter.convert(source, ackResult);
	    }
	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectorResult populate(ProgressEdiConnectorParams params,
	    DataSet dataSet, Driver driver) throws Exception
    {
	// Checks fewer things than persist: field count and file name are not required for reading.
	if (params == null
		|| dataSet == null
		|| Utils.isNothing(dataSet.getName())
		|| (driver == null && dataSet.getDriver() == null))
	{
	    ConnectorResult result = new ConnectorResult();
	    result.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);

	    if (dataSet == null)
		result
			.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NULL
				.getValue());

	    if (driver == null && (dataSet == null || dataSet.getDriver() == null))
		result
			.addResult(ConnectorResource.VALIDATION_ERROR_DRIVER_NULL
				.getValue());

	    if (params == null)
		result
			.addResult(ConnectorResource.VALIDATION_ERROR_PARAMS_NULL
				.getValue());

	    if (dataSet != null && Utils.isNothing(dataSet.getName()))
		result
			.addResult(ConnectorResource.VALIDATION_ERROR_DATA_SET_NO_NAME
				.getValue());

	    return result;
	}

	// Earlier contents are cleared only after validation passes, so a validation failure leaves
	// the data set untouched.
	dataSet.clear();

	driver = driver != null ? driver : dataSet.getDriver();

	if (!params.isSilent())
	    Logger.log(0, EtlLogger.class,
		    EtlResource.LOADING_DATASET_MSG.getValue()
			    + dataSet.getName() + "...");

	// The processor is declared outside the try so that the outer finally can disconnect whichever
	// processor was used.
	IoProcessor ioProcessor = null;

	try
	{
	    // The before-callback runs inside the try, so the after-callback in the outer finally runs
	    // on every exit from here on, including early returns.
	    if (params.getBeforeCallback() != null)
		params.getBeforeCallback().onBefore(dataSet, driver);

	    String fileName = null;
	    File dataFile = null;
	    TypedKeyValue<String, String> fileNameToRead = new TypedKeyValue<String, String>();

	    // A stream already set on params is used as the source. File lookup is skipped and
	    // dataFile stays null.
	    if (params.getInputStream() == null)
	    {
		fileName = SystemConfig.instance().getPathUsingAppFolders(
			params.getFileName(
				dataSet.getOwnerName() != null ? dataSet
					.getOwnerName() : dataSet.getName(),
				params.getExt(), false, true, null));

		fileNameToRead.setKey(fileName);

		final Alias alias = params.getAlias();

		ioProcessor = alias.getIoProcessor();

		if (ioProcessor != null && !ioProcessor.isFileSystem())
		{
		    if (ioProcessor.isDirect())
		    {
			// Direct route: content comes from the alias CData. With ignoreEmpty set, missing data
			// yields VALIDATION_FAILED; without it, ACTION_FAILED.
			if (alias.getCData() == null)
			{
			    ConnectorResult result = new ConnectorResult();
			    result
				    .setRetCode(!params.isIgnoreEmpty() ? ConnectorResult.ACTION_FAILED_CODE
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
							    new String[]
							    { dataSet.getName() }));

			    return result;
			}

			// closeInput is set so that the inner finally closes this stream.
			params.setInputStream(ioProcessor.get(alias.getCData()));
			params.setCloseInput(true);
		    }
		    else
		    {
			final String fName = fileName;

			IoProcessorCallable processorCallable = new IoProcessorCallable()
			{
			    public Boolean call() throws Exception
			    {

				// Success is judged afterwards only by whether params now holds an input stream.
				// fileNameToRead is passed in so that the chosen name can be recorded.
				return params.deserializeToInputStream(this,
					fName, alias, fileNameToRead);
			    }
			};

			try
			{
			    CommonEtlUtils.processFiles(alias, processorCallable,
				    false, true, false, dataSet.getOwnerName(),
				    driver);

			    ioProcessor = processorCallable.getIoProcessor();
			}
			catch (Exception ex)
			{
			    // With ignoreEmpty set, errors from processFiles are swallowed and the
			    // missing-stream check below decides the result.
			    if (!params.isIgnoreEmpty())
				throw ex;
			}

			if (params.getInputStream() == null)
			{
			    ConnectorResult result = new ConnectorResult();
			    result
				    .setRetCode(!params.isIgnoreEmpty() ? ConnectorResult.ACTION_FAILED_CODE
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
							    EtlResource.RESOURCE_NOT_EXIST
								    .getValue(),
							    new String[]
							    { dataSet.getName() }));

			    // Clearing the reference skips the disconnect in the outer finally for this early
			    // return.
			    ioProcessor = null;

			    return result;
			}
		    }
		}
		else
		{
		    // Local route: when the path does not exist, getFileNameIfFileSystem may supply
		    // another name. If its key is false or the named file is missing, a failure result is
		    // returned; otherwise both fileNameToRead and dataFile switch to the new name.
		    dataFile = new File(fileName);

		    if (!dataFile.exists())
		    {
			TypedKeyValue<Boolean, String> checkAndFileName = params
				.getFileNameIfFileSystem(fileName,
					dataSet.getOwnerName(), alias,
					ioProcessor);

			fileName = checkAndFileName.getValue();

			if (!checkAndFileName.getKey()
				|| !FileUtils.fileExists(fileName))
			{
			    ConnectorResult result = new ConnectorResult();
			    result
				    .setRetCode(!params.isIgnoreEmpty() ? ConnectorResult.ACTION_FAILED_CODE
					    : ConnectorResult.VALIDATION_FAILED_CODE);
			    result
				    .addResult(FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST
					    .getValue());

			    Logger
				    .log(3, EtlLogger.class,
					    Utils.format(
						    EtlResource.FILE_NOT_EXIST
							    .getValue(),
						    new String[]
						    { fileName }));

			    return result;
			}

			fileNameToRead.setKey(fileName);

			dataFile = new File(fileName);
		    }
		}
	    }

	    if (dataSet.getData() == null)
		dataSet.setData(new DataSetData());

	    InputStream input = null;
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

	    String reportFileName = null;
	    String messageFileName = null;

	    try
	    {
		// Only the local-file route reaches here without a stream held by params; every other
		// route has either set one or returned.
		if (params.getInputStream() == null)
		{
		    input = new FileInputStream(dataFile);
		}
		else
		    input = params.getInputStream();

		dataSet.setFileNameToRead(fileNameToRead.getKey());

		ConverterFactory factory = new ConverterFactory();

		ConvertToXML toXmlConverter = factory.newConvertToXML(params
			.getXmlConverterParams());

		Source converterSource = null;
		Result converterResult = null;

		String ediMessage = null;

		if (!Utils.isNothing(params.getQuery()))
		{
		    // The whole message is read as text with the platform charset, and every '\n' becomes
		    // a carriage return (char 13). For example, "ISA*..~\nGS*..~" becomes
		    // "ISA*..~\rGS*..~". The script sees the text as the binding "message", and its
		    // result, or null, replaces the message.
		    ediMessage = new String(Utils.readBytesFromInputStream(
			    input, false)).replace('\n', (char) 13);

		    Script script = new Script();

		    script.compile(null, "postprocessor", params.getQuery(),
			    "JavaScript");

		    Bindings bindings = script.getBindings(null, "JavaScript");

		    bindings.put("message", ediMessage);

		    Object ret = script.eval(null, bindings, "postprocessor",
			    "JavaScript");

		    ediMessage = ret != null ? ret.toString() : null;

		    converterSource = new StreamSource(Utils
			    .getInputStreamFromString(ediMessage));
		}
		else
		    converterSource = new StreamSource(input);

		Result reportResult = null;
		Source reportSource = null;

		String ackFileName = null;
		String receiptFileName = null;

		// The report name is taken from the acknowledgement name when set, otherwise from the
		// receipt name: its directory, its base name and ".xml". So ack.x12 in a folder gives
		// ack.xml in the same folder.
		if (!Utils.isNothing(params.getAckFileName())
			|| !Utils.isNothing(params.getReceiptFileName()))
		{
		    ackFileName = !Utils.isNothing(params.getAckFileName()) ? SystemConfig
			    .instance().getPathUsingAppFolders(
				    params.getAckFileName())
			    : null;
		    receiptFileName = !Utils.isNothing(params
			    .getReceiptFileName()) ? SystemConfig.instance()
			    .getPathUsingAppFolders(params.getReceiptFileName())
			    : null;

		    String nameToUse = Utils.isNothing(ackFileName) ? receiptFileName
			    : ackFileName;

		    reportFileName = FilenameUtils.getFullPath(nameToUse)
			    + FilenameUtils.getBaseName(nameToUse) + ".xml";

		    reportSource = new StreamSource(reportFileName);
		    reportResult = new StreamResult(reportFileName);

		    // The message is read here unless the preprocessor already read it, and it gets the
		    // same newline replacement. It is saved to a temporary file so that analyze and
		    // convert can each open it by name, because the original stream can be read only once.
		    if (ediMessage == null)
			ediMessage = new String(Utils.readBytesFromInputStream(
				input, false)).replace('\n', (char) 13);

		    messageFileName = FileUtils.getTempFileName(null);

		    FileUtils.saveTextFile(messageFileName, ediMessage);

		    // analyze writes the report to reportFileName, and the convert call below reads it
		    // back as reportSource.
		    converterSource = new StreamSource(messageFileName);

		    ((Converter) toXmlConverter).analyze(converterSource, reportResult);
		}

		converterResult = new StreamResult(outputStream);

		// With a report, the conversion also takes the report as a third argument. The
		// acknowledgement and receipt are extracted in finally, so they are attempted even when
		// conversion throws.
		if (reportSource != null)
		{
		    try
		    {
			((Converter) toXmlConverter).convert(converterSource, converterResult,
				reportSource);
		    }
		    finally
		    {
			saveAckAndReceipt(ackFileName, receiptFileName,
				reportFileName, factory);
		    }
		}
		else
		    ((Converter) toXmlConverter).convert(converterSource, converterResult);

		// The converted XML is decoded with the platform default charset.
		String convertedXml = new String(outputStream.toByteArray());

		boolean dumpXml = !Utils.isNothing(params.getXmlFileName());

		if (dumpXml)
		    FileUtils.saveTextFile(SystemConfig.instance()
			    .getPathUsingAppFolders(params.getXmlFileName()),
			    convertedXml);

		ConnectorResult connectorResult = null;

		// Parsing is skipped only when doNotParseXml is set and an XML dump file is named. In that
		// case an empty result is returned and the data set stays empty.
		if (!params.isDoNotParseXml() || !dumpXml)
		{
		    XmlObjectConnector xmlConnector = new XmlObjectConnector();

		    // The params object itself is handed to XmlObjectConnector, fed with the converted
		    // XML. From here the closeInput check in the finally block applies to this XML stream.
		    params.setInputStream(Utils.getInputStreamFromString(convertedXml));

		    connectorResult = xmlConnector.populate(params, dataSet,
			    driver);

		    params.setRealFileName(fileNameToRead.getKey());

		    // When no records were added and ignoreNoRecords is set, the result becomes
		    // VALIDATION_FAILED with a no-records message. Otherwise FILE_POPULATED names the last
		    // segment of the source file.
		    if (dataSet.getAddedRecords() == 0
			    && params.isIgnoreNoRecords())
		    {
			connectorResult
				.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);
			connectorResult
				.addResult(FileConnectorResource.VALIDATION_ERROR_NO_RECORDS
					.getValue());
		    }
		    else
			connectorResult.addResult(Utils.format(
				FileConnectorResource.FILE_POPULATED.getValue(),
				new String[]
				{ FilenameUtils.getName(fileNameToRead
					.getKey()) }));

		    return connectorResult;
		}
		else
		{
		    connectorResult = new ConnectorResult();
		}

		return connectorResult;
	    }
	    finally
	    {
		// Temporary report and message files are deleted. The file input is closed only when it
		// was opened here from dataFile, and a stream held by params follows closeInput. Close
		// errors are logged, not thrown.
		if (outputStream != null)
		    outputStream.close();

		if (reportFileName != null)
		    FileUtils.deleteFile(reportFileName);

		if (messageFileName != null)
		    FileUtils.deleteFile(messageFileName);

		if (dataFile != null && input != null)
		    try
		    {
			input.close();
		    }
		    catch (IOException ex)
		    {
			Logger.log(0, EtlLogger.class,
				Resource.ERROR_GENERAL.getValue(), ex);
		    }

		if (params.getInputStream() != null && params.isCloseInput())
		    try
		    {
			params.getInputStream().close();
		    }
		    catch (IOException ex)
		    {
			Logger.log(0, EtlLogger.class,
				Resource.ERROR_GENERAL.getValue(), ex);
		    }
	    }
	}
	finally
	{
	    // Runs on every path after validation, including early returns: the processor is
	    // disconnected, then the after-callback fires.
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
    public void postPersist(ProgressEdiConnectorParams params,
	    DataSet dataSet, Driver driver) throws Exception
    {
	// Closes any writer held by params before the base post-persist step runs.
	if (params.getWriter() != null)
	{
	    params.getWriter().close();
	    params.setWriter(null);
	}

	basePostPersist(params, dataSet, driver);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void prePersist(ProgressEdiConnectorParams params, DataSet dataSet,
	    Driver driver) throws Exception
    {
	Writer output = getWriter(params, dataSet, -1, driver);

	try
	{
	    String actualMessage = "";

	    XmlObjectConnector xmlConnector = new XmlObjectConnector();

	    // XmlObjectConnector is told not to close the stream it writes into; the
	    // try-with-resources blocks here own the in-memory streams.
	    XmlObjectConnectorParams xmlConnectorParams = params
		    .getXmlObjectConnectorParams();

	    xmlConnectorParams.setCloseOutput(false);

	    String xmlMessage = "";
	    try (ByteArrayOutputStream resultOutputStream = new ByteArrayOutputStream())
	    {
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream())
		{
		    xmlConnectorParams.setOutputStream(outputStream);

		    // With exactly one record and one field, the XML root takes that field's persist name.
		    if (dataSet != null && dataSet.getRecordCount() == 1
			    && dataSet.getFieldCount() == 1)
			xmlConnectorParams.setRootName(dataSet.getFieldDef(0)
				.getNameToPersist());

		    xmlConnector.persist(xmlConnectorParams, dataSet, driver);

		    xmlMessage = new String(outputStream.toByteArray());
		}

		ConverterFactory factory = new ConverterFactory();

		// The same converter parameters as on the read side turn the XML into EDI text in memory.
		Converter fromXml = factory.newConvertFromXML(params
			.getXmlConverterParams());

		StreamSource converterSource = new StreamSource(Utils
			.getInputStreamFromString(xmlMessage));
		StreamResult converterResult = new StreamResult(
			resultOutputStream);

		fromXml.convert(converterSource, converterResult);

		// The EDI bytes are decoded with the platform default charset, then written through the
		// writer, which applies the configured encoding on the routes that honour it.
		actualMessage = new String(resultOutputStream.toByteArray());
	    }

	    output.write(actualMessage);
	    output.flush();
	}
	finally
	{
	    // The writer is closed whether or not the conversion succeeded. Closing a BufferedWriter
	    // also closes the stream beneath it.
	    if (output != null)
		output.close();
	}

	// Reached only when the write completed without an exception.
	params.setPrePersistOccured(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectorResult writeMetaData(ProgressEdiConnectorParams params,
	    DataSet dataSet, Driver driver) throws Exception
    {
	// No metadata is written; an empty result is returned.
	return new ConnectorResult();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String initQueryLabel()
    {
	// The query setting is the JavaScript preprocessor that populate runs on the raw EDI text
	// before conversion.
	return "Message Preprocessor (JavaScript)";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsNested()
    {
	return true;
    }
}
