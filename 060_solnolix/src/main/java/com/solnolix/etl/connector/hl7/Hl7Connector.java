/*
 * Reads and writes HL7 v2 messages by converting them to and from XML, so that XmlObjectConnector
 * does the mapping between message and records. populate gets the raw text from a local file, from
 * an alias's direct payload, or from a remote stream opened through an IoProcessor. It can run a
 * JavaScript preprocessor over that text, then parses it with a HAPI parser picked by getParser,
 * encodes the result as HL7 XML and hands that XML to XmlObjectConnector to fill the data set.
 * persist opens a writer through getWriter, and prePersist turns the stored HAPI Message, or the
 * XML built from the records, back into HL7 text. postPersist and cleanUp then close the writer,
 * the streams and the io processor; every parser gets the same settings through
 * setParserConfiguration.
 */
package com.solnolix.etl.connector.hl7;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.CanonicalModelClassFactory;
import ca.uhn.hl7v2.parser.DefaultXMLParser;
import ca.uhn.hl7v2.parser.Parser;
import ca.uhn.hl7v2.parser.ParserConfiguration;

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
 * The HL7 data set connector.
 * <p/>
 * Connector parameters are listed in {@link Hl7ConnectorParams}
 */
public class Hl7Connector extends BaseDataSetConnector
        implements DataSetConnector<Hl7ConnectorParams, ConnectorResult> {

  /**
   * Neither direction streams: populate reads the whole input into one string and prePersist
   * writes one whole message, which is also why inlinePersist has nothing to do.
   */
  public boolean supportsReadStreaming() {
    return false;
  }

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
   * Runs from the finally block in persist, so it also runs when prePersist throws and postPersist
   * never closed the writer.
   */
  public void cleanUp(final Hl7ConnectorParams params,
                      DataSet dataSet, Driver driver) throws Exception {
    // The writer is closed before the stream so its buffered text is flushed into the stream
    // first; setting it to null stops a second close on a later call.
    if (params.getWriter() != null) {
      params.getWriter().close();
      params.setWriter(null);
    }

    // A stream supplied by the caller with closeOutput left false is neither closed nor cleared,
    // so the caller keeps ownership of it.
    if (params.getOutputStream() != null && params.isCloseOutput()) {
      params.getOutputStream().close();
      params.setOutputStream(null);
    }

    // done is called before disconnect, and each is skipped when no io processor was stored by
    // getWriter.
    if (params.getIoProcessor() != null)
      params.getIoProcessor().done();

    if (params.getIoProcessor() != null)
      params.getIoProcessor().disconnect();

    params.setCleanUpPersistOccurred(true);
  }

  /**
   * Picks one of four targets: a stream already in params, a local file when there is no io
   * processor or it is a file system, a direct processor's output stream, or a remote stream
   * opened through CommonEtlUtils.processFiles. prePersist passes -1 as the batch number, and it
   * is fed into the file name pattern.
   */
  private Writer getWriter(final Hl7ConnectorParams params,
                           final DataSet dataSet, final int batchNumber,
                           final Driver driver) throws Exception {
    Writer output = null;
    // When the caller supplied the stream, no file name is derived, the configured encoding is not
    // applied and closeOutput is left as the caller set it.
    if (params.getOutputStream() == null) {
      // The name is built from the owner name when the data set has one, otherwise from its own
      // name, together with the extension and the file name the data set was read from.
      final String fileName =
              SystemConfig.instance().getPathUsingAppFolders(
                      params.getFileName(
                              dataSet.getOwnerName() != null ?
                                      dataSet.getOwnerName() : dataSet.getName(),
                              params.getExt(), false, false,
                              dataSet.getFileNameToRead(), new Integer[]
                              {batchNumber}));

      final Alias alias = params.getAlias();

      // This overload takes the driver, whereas populate asks the alias for its io processor
      // directly.
      IoProcessor ioProcessor = getIoProcessor(alias, driver);

      // realFileName is set only on this local branch, and persist later reports its base name in
      // its result.
      if (ioProcessor == null || ioProcessor.isFileSystem()) {
        dataSet.setFileNameToWrite(fileName);
        params.setRealFileName(fileName);
        File file = new File(fileName);
        // An encoding name the JVM does not support falls back to the platform default charset
        // instead of failing the write.
        if (params.needToEncode()) {
          FileOutputStream fileStream = new FileOutputStream(file);
          try {
            output = new BufferedWriter(new OutputStreamWriter(
                    fileStream, params.getEncoding()));
          } catch (UnsupportedEncodingException e) {
            output =
                    new BufferedWriter(new OutputStreamWriter(fileStream));
          }
        } else
          output =
                  new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));

        // The new file is registered with the transaction monitor only when params carry one.
        if (params.getTransactionMonitor() != null)
          params.getTransactionMonitor().addFile(fileName);
      } else if (ioProcessor.isDirect()) {
        ((DirectProcessor)ioProcessor).setConsumer(params.getOriginalAlias());
        // closeOutput is set to true so cleanUp closes the consumer stream that the direct
        // processor returns.
        params.setIoProcessor(ioProcessor);
        params.setCloseOutput(true);
        params.setOutputStream(ioProcessor.getOutputStream(null));
        output = new BufferedWriter(new OutputStreamWriter(params.getOutputStream()));
      } else {
        // Only the base name of the local path is kept; the callable joins it to the directory
        // part of each remote path that processFiles supplies.
        dataSet.setFileNameToWrite(fileName);
        final String fName = FilenameUtils.getName(fileName);
        params.setCloseOutput(true);
        params.setIoProcessor(ioProcessor);

        // Runs inside CommonEtlUtils.processFiles, which provides the URL path and io processor
        // through getUrlPath and getIoProcessor. It replaces the io processor stored in params and
        // opens the remote output stream, and the writers built below depend on that stream
        // already being set.
        IoProcessorCallable callable = new IoProcessorCallable() {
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

        // Same encoding rule as on the local branch: an unsupported name falls back to the default
        // charset.
        if (params.needToEncode()) {
          try {
            output =
                    new BufferedWriter(new OutputStreamWriter(
                            params.getOutputStream(), params.getEncoding()));
          } catch (UnsupportedEncodingException e) {
            output = new BufferedWriter(
                    new OutputStreamWriter(params.getOutputStream()));
          }
        } else {
          output = new BufferedWriter(
                  new OutputStreamWriter(params.getOutputStream()));
        }
      }
    } else
      output = new BufferedWriter(new OutputStreamWriter(
              params.getOutputStream()));

    return output;
  }

  /**
   * Each call returns new params, so settings are never shared between connector uses.
   */
  public Hl7ConnectorParams getDataSetConnectorParams() {
    return new Hl7ConnectorParams();
  }

  public String getDisplayName() {
    return getName();
  }

  public String getExt() {
    return "hl7";
  }

  public String getName() {
    return "HL7";
  }

  public String getVendor() {
    return "Solnolix";
  }

  public String getVersion() {
    return "5.0";
  }

  /**
   * Returning null means the connector reads no XML configuration file.
   */
  public String getXmlConfigFileName() {
    return null;
  }

  /**
   * Nothing happens per record because prePersist writes the complete message in one step.
   */
  public void inlinePersist(final Hl7ConnectorParams params,
                            final DataSet dataSet,
                            final Driver driver,
                            final DataSetRecord record, final int row,
                            final int records) throws Exception {
    //do nothing
  }

  public boolean isFileConnector() {
    return true;
  }

  public boolean isTextFormat() {
    return true;
  }

  /**
   * Validation needs a named data set with at least one field, a driver given either as an
   * argument or through the data set, and a file name when params require one. prePersist writes
   * the message, postPersist closes the writer, and cleanUp runs in finally whether or not they
   * succeed.
   */
  public ConnectorResult persist(final Hl7ConnectorParams params,
                                 final DataSet dataSet,
                                 final Driver driver) throws Exception {
    boolean validated =
            (dataSet != null && params != null &&
                    (driver != null || dataSet.getDriver() != null) &&
                    !Utils.isNothing(dataSet.getName()) &&
                    dataSet.getFieldCount() != 0 && (!params.isFileNameRequired()
                    || !Utils.isNothing(params.getFileName())));

    if (validated) {
      if (!params.isSilent())
        Logger.log(
                0, EtlLogger.class,
                EtlResource.PERSISTING_DATASET_MSG.getValue() + dataSet.getName() + "...");

      try {
        prePersist(params, dataSet, driver);

        postPersist(params, dataSet, driver);
      } finally {
        cleanUp(params, dataSet, driver);
      }

      // The success text holds only the base name of realFileName, which getWriter sets on the
      // local-file branch alone.
      ConnectorResult connectorResult = new ConnectorResult();
      connectorResult.addResult(Utils.format(
              FileConnectorResource.FILE_PERSISTED.getValue(), new String[]
              {FilenameUtils.getName(params.getRealFileName())}));

      return connectorResult;
    } else {
      // Every failing condition adds its own message, so one result can report several problems at
      // once.
      ConnectorResult result = new ConnectorResult();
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

      if (params != null && params.isFileNameRequired() &&
              Utils.isNothing(params.getFileName()))
        result.addResult(
                FileConnectorResource.VALIDATION_ERROR_FILE_NAME_NOT_SPECIFIED.getValue());

      return result;
    }
  }

  /**
   * An encodingType of "HL7XML" selects HAPI's DefaultXMLParser and "XML" selects Hl7XmlParser;
   * these checks are case-sensitive. Any other value, null included, uses the context's generic
   * parser. An empty or "any" version (compared ignoring case) keeps the default model classes,
   * while any other version uses a CanonicalModelClassFactory, so every message is parsed into
   * that one version's structures.
   */
  public Parser getParser(final HapiContext context,
                          final Hl7ConnectorParams params) {
    Parser parser = null;
    if ("HL7XML".equals(params.getEncodingType())) {
      if (Utils.isNothing(params.getVersion()) ||
              "any".equalsIgnoreCase(params.getVersion()))
        parser = new DefaultXMLParser();
      else
        parser = new DefaultXMLParser(new CanonicalModelClassFactory(params.getVersion()));
    } else if ("XML".equals(params.getEncodingType())) {
      if (Utils.isNothing(params.getVersion()) ||
              "any".equalsIgnoreCase(params.getVersion()))
        parser = new Hl7XmlParser();
      else
        parser = new Hl7XmlParser(new CanonicalModelClassFactory(params.getVersion()));
    } else {
      // The context passed in by populate and prePersist was already built with the same version
      // rule, so the generic parser follows it.
      parser = context.getGenericParser();
    }

    setParserConfiguration(parser.getParserConfiguration(), params);
    return parser;
  }

  /**
   * Checks less than persist: a field count is not needed here, because the fields come from the
   * XML connector. The data set is cleared before any input is read, so a load that fails or
   * returns early leaves it empty.
   */
  public ConnectorResult populate(final Hl7ConnectorParams params,
                                  DataSet dataSet,
                                  final Driver driver) throws Exception {
    boolean validated =
            (params != null && dataSet != null &&
                    !Utils.isNothing(dataSet.getName()) &&
                    (driver != null || dataSet.getDriver() != null));

    if (validated) {
      dataSet.clear();
      // The driver argument wins over the data set's own driver, and the before and after
      // callbacks both get the one chosen here.
      final Driver workingDriver = driver != null ? driver : dataSet.getDriver();

      if (!params.isSilent())
        Logger.log(
                0, EtlLogger.class,
                EtlResource.LOADING_DATASET_MSG.getValue() + dataSet.getName() + "...");

      IoProcessor ioProcessor = null;

      try {
        if (params.getBeforeCallback() != null) {
          params.getBeforeCallback().onBefore(dataSet, workingDriver);
        }

        String fileName = null;
        File dataFile = null;
        final TypedKeyValue<String, String> fileNameToRead =
                new TypedKeyValue();

        // A stream already in params skips all file lookup; otherwise the alias's io processor
        // decides between a local file, a direct payload and a remote fetch.
        if (params.getInputStream() == null) {
          fileName =
                  SystemConfig.instance().getPathUsingAppFolders(
                          params.getFileName(
                                  dataSet.getOwnerName() != null ?
                                          dataSet.getOwnerName() :
                                          dataSet.getName(),
                                  params.getExt(), false, true, null,
                                  new Integer[0]));

          fileNameToRead.setKey(fileName);

          final Alias alias = params.getAlias();

          ioProcessor = alias.getIoProcessor();

          if (ioProcessor == null || ioProcessor.isFileSystem()) {
            dataFile = new File(fileName);

            // When the derived path does not exist, getFileNameIfFileSystem offers another name;
            // its key reports whether one was found and its value gives the name to use.
            if (!dataFile.exists()) {
              TypedKeyValue<Boolean, String> checkAndFileName =
                      params.getFileNameIfFileSystem(
                              fileName, dataSet.getOwnerName(), alias,
                              ioProcessor);

              fileName = checkAndFileName.getValue();

              // A missing file returns VALIDATION_FAILED when ignoreEmpty is set and ACTION_FAILED
              // otherwise, and is logged at level 3; the after callback still runs in the outer
              // finally.
              if (!checkAndFileName.getKey() ||
                      !FileUtils.fileExists(fileName)) {
                ConnectorResult result = new ConnectorResult();
                result.setRetCode(params.isIgnoreEmpty() ?
                        ConnectorResult.VALIDATION_FAILED_CODE :
                        ConnectorResult.ACTION_FAILED_CODE);
                result.addResult(
                        FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST.getValue());
                Logger.log(
                        3, EtlLogger.class, Utils.format(
                        EtlResource.FILE_NOT_EXIST.getValue(), new String[]{fileName}));
                return result;
              }

              fileNameToRead.setKey(fileName);
              dataFile = new File(fileName);
            }
          } else if (ioProcessor.isDirect()) {
            // A direct alias carries its data in CData. The processor turns that into the input
            // stream, and closeInput is set so the inner finally closes it.
            if (alias.getCData() == null) {
              ConnectorResult result = new ConnectorResult();
              result.setRetCode(params.isIgnoreEmpty() ?
                      ConnectorResult.VALIDATION_FAILED_CODE :
                      ConnectorResult.ACTION_FAILED_CODE);
              result.addResult(
                      FileConnectorResource.VALIDATION_ERROR_NO_DATA.getValue());
              Logger.log(
                      3, EtlLogger.class, Utils.format(
                      EtlResource.RESOURCE_NOT_EXIST.getValue(), new String[]{dataSet.getName()}));
              return result;
            } else {
              params.setInputStream(ioProcessor.get(alias.getCData()));
              params.setCloseInput(true);
            }
          } else {
            // fileName is reassigned earlier in the method, so a final copy is needed for the
            // anonymous callable to capture.
            final String fName = fileName;
            IoProcessorCallable processorCallable = new IoProcessorCallable() {
              public Boolean call() throws Exception {
                // This is the only step on this branch that can set the input stream in params,
                // and that stream is checked as soon as processFiles returns.
                return params.deserializeToInputStream(this, fName, alias, fileNameToRead);
              }
            };

            // With ignoreEmpty set, an exception from processing is swallowed; the null-stream
            // check below then turns it into a VALIDATION_FAILED result.
            try {
              CommonEtlUtils.processFiles(
                      alias, processorCallable, false, true, false,
                      dataSet.getOwnerName(), workingDriver);

              // The io processor that processFiles used is kept so the outer finally can
              // disconnect it.
              ioProcessor = processorCallable.getIoProcessor();
            } catch (Exception ex) {
              if (!params.isIgnoreEmpty())
                throw ex;
            }

            if (params.getInputStream() == null) {
              ConnectorResult result = new ConnectorResult();
              result.setRetCode(params.isIgnoreEmpty() ?
                      ConnectorResult.VALIDATION_FAILED_CODE :
                      ConnectorResult.ACTION_FAILED_CODE);
              result.addResult(
                      FileConnectorResource.VALIDATION_ERROR_FILE_DOESN_EXIST.getValue());
              Logger.log(
                      3, EtlLogger.class, Utils.format(
                      EtlResource.RESOURCE_NOT_EXIST.getValue(), new String[]{dataSet.getName()}));
              // Clearing the reference makes the outer finally skip disconnect on this early
              // return.
              ioProcessor = null;
              return result;
            }
          }
        }

        // The data holder is created when it is absent, so the XML connector has somewhere to add
        // records.
        if (dataSet.getData() == null)
          dataSet.setData(new DataSetData());

        InputStream input = null;

        HapiContext context = null;

        try {
          // With no stream in params, only the local-file branch can have reached this point, so
          // dataFile is set.
          if (params.getInputStream() == null)
            input = new FileInputStream(dataFile);
          else
            input = params.getInputStream();

          if (Utils.isNothing(params.getVersion()) ||
                  "any".equalsIgnoreCase(params.getVersion()))
            context = new DefaultHapiContext();
          else
            context = new DefaultHapiContext(new CanonicalModelClassFactory(params.getVersion()));

          Parser parser = getParser(context, params);

          String hl7Message = "";

          // The whole input is read into one string, using the default charset when no encoding is
          // needed. Each '\n' becomes '\r' because HL7 v2 ends segments with a carriage return, so
          // "MSH|...\nPID|..." is parsed as "MSH|...\rPID|...".
          if (params.needToEncode())
            hl7Message =
                    new String(Utils.readBytesFromInputStream(
                            input, false), params.getEncoding()).replace('\n', '\r');
          else
            hl7Message =
                    new String(Utils.readBytesFromInputStream(
                            input, false)).replace('\n', '\r');

          // The query holds the JavaScript preprocessor named by initQueryLabel. The script sees
          // the text as "message", and the string form of its result replaces the text; a null
          // result sets the text to null before it reaches the parser.
          if (!Utils.isNothing(params.getQuery())) {
            Script script = new Script();
            script.compile(
                    null,
                    "postprocessor",
                    params.getQuery(),
                    "JavaScript");

            Bindings bindings =
                    script.getBindings(null, "JavaScript");

            bindings.put("message", hl7Message);

            Object ret =
                    script.eval(
                            null, bindings, "postprocessor", "JavaScript");

            hl7Message = ret != null ? ret.toString() : null;
          }

          Message hapiMsg = parser.parse(hl7Message);

          // The parsed Message is kept on the data set so prePersist can encode it directly when
          // the same data set is written out.
          dataSet.setActualData(hapiMsg);
          dataSet.setFileNameToRead(fileNameToRead.getKey());

          Hl7XmlParser xmlParser = null;
          try {
            // The XML encoder follows the version of the parsed message; if building it for that
            // version throws, an unversioned parser is used instead.
            xmlParser = new Hl7XmlParser(new CanonicalModelClassFactory(hapiMsg.getVersion()));
          } catch (Exception ex) {
            xmlParser = new Hl7XmlParser();
          }

          if (!Utils.isNothing(params.getEncoding()))
            xmlParser.setTextEncoding(params.getEncoding());

          setParserConfiguration(xmlParser.getParserConfiguration(), params);

          // Records are never taken from the HAPI structures directly; they come from this XML
          // text, read by XmlObjectConnector using the XML settings that
          // updateXmlObjectConnectorParams copies over.
          String xml = xmlParser.encode(hapiMsg);

          XmlObjectConnector xmlConnector = new XmlObjectConnector();
          XmlObjectConnectorParams xmlObjectConnectorParams =
                  xmlConnector.getDataSetConnectorParams();
          params.updateXmlObjectConnectorParams(xmlObjectConnectorParams);
          xmlObjectConnectorParams.setInputStream(
                  Utils.getInputStreamFromString(xml));

          ConnectorResult connectorResult = xmlConnector.populate(
                  xmlObjectConnectorParams, dataSet, workingDriver);

          params.setRealFileName(fileNameToRead.getKey());

          // Zero records with ignoreNoRecords set gives VALIDATION_FAILED; with the flag off, the
          // populated-file message is added even when no record was read.
          if (dataSet.getAddedRecords() == 0 &&
                  params.isIgnoreNoRecords()) {
            connectorResult.setRetCode(ConnectorResult.VALIDATION_FAILED_CODE);
            connectorResult.addResult(FileConnectorResource.VALIDATION_ERROR_NO_RECORDS.getValue());
          } else {
            connectorResult.addResult(
                    Utils.format(
                            FileConnectorResource.FILE_POPULATED.getValue(), new String[]
                            {FilenameUtils.getName(
                                    fileNameToRead.getKey())}));
          }

          return connectorResult;
        } finally {
          // A stream opened here from dataFile is always closed. A stream from params is closed
          // only when closeInput is set, as the direct branch does. Close errors are logged and
          // not rethrown, so they cannot replace the result.
          if (params.getInputStream() == null && input != null) {
            try {
              input.close();
            } catch (IOException ex) {
              Logger.log(
                      0, EtlLogger.class, Resource.ERROR_GENERAL.getValue(), ex);
            }
          }

          if (params.getInputStream() != null && params.isCloseInput()) {
            try {
              params.getInputStream().close();
            } catch (IOException ex) {
              Logger.log(
                      0, EtlLogger.class, Resource.ERROR_GENERAL.getValue(), ex);
            }
          }
        }
      } finally {
        // Runs on every exit from the try, early returns included, except where the reference was
        // set to null.
        if (ioProcessor != null)
          ioProcessor.disconnect();

        if (params.getAfterCallback() != null) {
          params.getAfterCallback().onAfter(dataSet, workingDriver);
        }
      }
    } else {
      // Lists each failing check; there is no field-count check, unlike in persist.
      ConnectorResult result = new ConnectorResult();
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
  }

  /**
   * The same settings go to the HL7 parser and to the XML parser, so reading and writing follow
   * the same rules.
   */
  private void setParserConfiguration(final ParserConfiguration parserConfiguration,
                                      final Hl7ConnectorParams params) {
    // "any" counts as a set version here, so unknown versions are allowed only when the version is
    // empty.
    parserConfiguration.setAllowUnknownVersions(
            Utils.isNothing(params.getVersion()));

    parserConfiguration.setValidating(params.isValidating());
    parserConfiguration.setDefaultObx2Type(params.getDefaultObx2Type());
    parserConfiguration.setEncodeEmptyMandatoryFirstSegments(
            params.isEncodeEmptyMandatoryFirstSegments());
    parserConfiguration.setEscapeSubcomponentDelimiterInPrimitive(
            params.isEscapeSubcomponentDelimiterInPrimitive());
    parserConfiguration.setInvalidObx2Type(params.getInvalidObx2Type());

    // Both lists are comma separated and trimmed, so "PID-8, OBR-4" yields "PID-8" and "OBR-4".
    // Additions are applied before removals, so a path named in both lists ends up not forced.
    if (!Utils.isNothing(params.getAddForcedEncoding())) {
      String[] tokens = params.getAddForcedEncoding().split(",");
      for (String token : tokens)
        parserConfiguration.addForcedEncode(token.trim());
    }

    if (!Utils.isNothing(params.getRemoveForcedEncoding())) {
      String[] tokens = params.getRemoveForcedEncoding().split(",");
      for (String token : tokens)
        parserConfiguration.removeForcedEncode(token.trim());
    }
  }

  /**
   * Closing the writer flushes the buffered message; clearing it keeps cleanUp from closing it a
   * second time.
   */
  public void postPersist(final Hl7ConnectorParams params, DataSet dataSet,
                          final Driver driver) throws Exception {
    if (params.getWriter() != null) {
      params.getWriter().close();
      params.setWriter(null);
    }

    basePostPersist(params, dataSet, driver);
  }

  /**
   * A Message stored by populate is encoded directly. Otherwise XmlObjectConnector writes the
   * records as XML into memory, Hl7XmlParser turns that XML into a Message, and the chosen parser
   * encodes it. The text is always written to a writer opened with batch number -1.
   */
  public void prePersist(final Hl7ConnectorParams params,
                         final DataSet dataSet,
                         final Driver driver) throws Exception {

    Writer output = getWriter(params, dataSet, -1, driver);

    params.setWriter(output);

    HapiContext context = null;

    if (Utils.isNothing(params.getVersion()) ||
            "any".equalsIgnoreCase(params.getVersion()))
      context = new DefaultHapiContext();
    else
      context = new DefaultHapiContext(new CanonicalModelClassFactory(params.getVersion()));

    Parser parser = getParser(context, params);
    setParserConfiguration(parser.getParserConfiguration(), params);

    String actualMessage = "";
    if (dataSet.getActualData() instanceof Message) {
      actualMessage = parser.encode((Message)dataSet.getActualData());
    } else {
      XmlObjectConnector xmlConnector = new XmlObjectConnector();
      XmlObjectConnectorParams xmlObjectConnectorParams = xmlConnector.getDataSetConnectorParams();
      params.updateXmlObjectConnectorParams(xmlObjectConnectorParams);
      // With closeOutput false, XmlObjectConnector does not close the in-memory buffer before it
      // is read below.
      xmlObjectConnectorParams.setCloseOutput(false);

      ByteArrayOutputStream outputStream = null;
      String xmlMessage = "";
      try {
        outputStream = new ByteArrayOutputStream();
        xmlObjectConnectorParams.setOutputStream(outputStream);
        // With exactly one record and one field, that field's persisted name becomes the XML root
        // element. For example, a field persisted as "ORU_R01" gives the root ORU_R01, which the
        // HL7 XML parser reads as the message structure.
        if (dataSet != null && dataSet.getRecordCount() == 1 && dataSet.getFieldCount() == 1)
          xmlObjectConnectorParams.setRootName(dataSet.getFieldDef(0).getNameToPersist());

        xmlConnector.persist(
                xmlObjectConnectorParams,  dataSet, driver);

        // The bytes are decoded with the platform default charset, not the configured encoding.
        xmlMessage = new String(outputStream.toByteArray());
      } finally {
        outputStream.close();
      }

      // An empty or "any" version gives an unversioned parser here, as in getParser.
      Hl7XmlParser xmlParser = (Utils.isNothing(params.getVersion()) ||
              "any".equalsIgnoreCase(params.getVersion())) ?
              new Hl7XmlParser() : new Hl7XmlParser(new CanonicalModelClassFactory(params.getVersion()));

      // The configured encoding is set on the XML parser here, just as populate sets it on its XML
      // encoder.
      if (!Utils.isNothing(params.getEncoding()))
        xmlParser.setTextEncoding(params.getEncoding());

      setParserConfiguration(xmlParser.getParserConfiguration(), params);
      Message message = xmlParser.parse(xmlMessage);
      actualMessage = parser.encode(message);
    }

    // The whole message is written and flushed in one step; the writer itself is closed later by
    // postPersist or cleanUp.
    params.getWriter().write(actualMessage);
    params.getWriter().flush();

    params.setPrePersistOccured(true);
  }

  /**
   * No metadata is written; an empty result is returned.
   */
  public ConnectorResult writeMetaData(final Hl7ConnectorParams params,
                                       DataSet dataSet,
                                       final Driver driver) throws Exception {
    return new ConnectorResult();
  }

  /**
   * Label for the query parameter, which populate runs as a JavaScript preprocessor on the raw
   * message text.
   */
  public String initQueryLabel() {
    return "Message Preprocessor (JavaScript)";
  }

  public boolean supportsNested() {
    return true;
  }
}
