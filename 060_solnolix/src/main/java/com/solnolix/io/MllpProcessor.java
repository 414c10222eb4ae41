package com.solnolix.io;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.app.Initiator;
import ca.uhn.hl7v2.concurrent.DefaultExecutorService;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.Parser;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.connector.hl7.Hl7Connector;
import com.solnolix.etl.connector.hl7.Hl7ConnectorParams;
import com.solnolix.resource.Resource;
import com.solnolix.util.FileUtils;
import com.solnolix.util.UrlUtils;
import com.solnolix.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * A simple class for other applications to send HL7 messages over MLLP.
 */
public class MllpProcessor
        implements IoProcessor {
    public static final String NAME = "MLLP";
    public static final String USE_TLS_PROP = "usetls";
    private static final String ENCODING_PROP = "charencoding";
    public static final String DUMP_RESPONSE_PROP = "dumpresponse";
    public static final String TIMEOUT_PROP = "timeout";
    /**
     * These defaults ("localhost", port 0) hold only until connect(), which overwrites both with
     * the parsed parts.
     */
    private String host = "localhost";
    private int port;

    private Properties properties = null;

    private HapiContext context;

    public MllpProcessor() {
        this(null, -1);
    }

    /**
     * The proxy host and port are accepted so getProxyIoProcessor can construct this class. Only a
     * new HapiContext is created per instance.
     */
    public MllpProcessor(String proxyHost, int proxyPort) {
        context = new DefaultHapiContext();
    }

    public void connect(String url, String user, String password,
                        boolean passiveMode,
                        String parameters, Object request) throws Exception {
        // HAPI's shared executor is given to the context, so the context registers no JVM shutdown
        // hook of its own, which would keep every instance alive until exit.
        context.setExecutorService(DefaultExecutorService.getDefaultService());

        // Until connect() runs, properties stays null and every getter returns its default.
        properties = Utils.getProperties(parameters);
        url = "mllp://" + Utils.makeString(url);

        Map<UrlUtils.URL_PARTS, String> parts = UrlUtils.parseUrl(url);

        host = parts.get(UrlUtils.URL_PARTS.HOST);
        // A missing or non-numeric port becomes -1.
        port = Utils.str2Int(parts.get(UrlUtils.URL_PARTS.PORT), -1);
    }

    private boolean useTls() {
        return properties == null ? false :
                Utils.str2Bool(properties.getProperty(USE_TLS_PROP), false);
    }

    private String getEncoding() {
        return properties == null ? null : properties.getProperty(ENCODING_PROP);
    }

    private String getVersion() {
        String value = properties == null ? null : properties.getProperty("hl7version");

        return Utils.isNothing(value) ? "any" : value;
    }


    private String getEncodingType() {
        String value = properties == null ? null : properties.getProperty("encodingtype");

        return Utils.isNothing(value) ? "ER7" : value;
    }

    private boolean isValidating() {
        return properties == null ? false :
                Utils.str2Bool(properties.getProperty("validating"), false);
    }

    private String getDumpResponseFileName() {
        return properties == null ? null : SystemConfig.instance().
                getPathUsingAppFolders(properties.getProperty(DUMP_RESPONSE_PROP));
    }

    private int getTimeout() {
        // Timeout in seconds, applied to the initiator before sending. It defaults to 10 when
        // properties are absent or the value is missing or not a number.
        return properties == null ? 10 :
                Utils.str2Int(properties.getProperty(TIMEOUT_PROP), 10);
    }

    public boolean done() throws Exception {
        return true;
    }

    /**
     * Returns a short name which this ioprocessor can be referred to by
     * other utils.
     *
     * @return name of ioprocessor
     */
    public String getName() {
        return NAME;
    }

    /**
     * Returns a rank used when selecting the IoProcessor.
     * @return rank
     */
    public int rank() {
        // Rank used when choosing among processors; Hl7HttpProcessor uses 14.
        return 12;
    }

    /**
     * Returns server service location which the actual IoProcessor uses
     * to do the real work of getting and putting data from and to.
     *
     * @param proxyUrl  the location of the proxy server
     * @param proxyPort the port of the proxy server
     * @return server service location which the actual IoProcessor uses
     * to do the real work of getting and putting data from and to
     */
    public IoProcessor getProxyIoProcessor(String proxyUrl, int proxyPort) {
        return new MllpProcessor(proxyUrl, proxyPort);
    }

    /**
     * Returns a resource with the name of the properties panel to use in the wizards
     * to configure the processor.
     *
     * @return resource with the name of the properties panel
     */
    public String getPropsWizardResource() {
        return "com/solnolix/io/mllp.xml";
    }

    /**
     * Returns true if the ioprocessor can copy data directly
     * from the source to target interfaces using just 1 call.
     *
     * @return true if the ioprocessor can copy data directly
     */

    public boolean isApi() {
        return false;
    }

    public boolean supportsFiles() {
        return false;
    }

    /**
     * Gets the actual name of the target source, so, for example,
     * if the ioprocessor is using CDATA tags, and the target relies
     * on the name to create a database table, by looking at this method,
     * the target can resolve the name of the table.
     *
     * @param name name used by source first to indicate the name to be used
     * @return actual name
     */
    public String getActualName(String name) {
        return null;
    }

    /**
     * Returns the max number of objects to use in a batch
     *
     * @return the max number of objects to use in a batch
     */
    public int maxObjectsInBatch() {
        // One object per batch, because dumpOutput sends the buffered text as one HL7 message.
        return 1;
    }


    public boolean batchDelete(String folder, String filename,
                               boolean forceDelete) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Returns true if the ioprocessor supports cdata.
     *
     * @return true if the ioprocessor supports cdata
     */
    public boolean supportsCdata() {
        return true;
    }

    /**
     * Returns the name of the algorithm to use to find files if the
     * source, for example, a file, url etc. can include
     * wildcard strings like *.* or *.xml.
     * Ioprocessors may use different algorithms, so there is no
     * default as to which algorithm to use. If null then it is
     * up to the user of the processor to decide how to
     * use wildcards.
     *
     * @return the name of the algorithm to use
     */
    public String getWildcardAlgorithm() {
        return null;
    }

    public boolean forceFileExtension() {
        return true;
    }

    /**
     * Indicates if this is a direct processor, so, it does not use
     * streams to get and put data.
     * <p/>
     * DirectIoProcessor should implement a method get(cdata). There is
     * no get(filename) anymore, because in this case the connector
     * can't use InputStream to get data.
     *
     * @return true, if this is a direct io processor
     */
    public boolean isDirect() {
        return false;
    }

    /**
     * Indicates that this is a streaming processor which supports
     * getOutputStream method.
     *
     * @return true, if this is a streaming io processor
     */
    public boolean isStreamingProcessor() {
        return false;
    }

    /**
     * Gets data using the given cdata. Not supported, always returns null.
     *
     * @param cdata cdata to use in the get method to get data
     * @return null
     */
    public InputStream get(Object cdata) {
        return null;
    }

    public void disconnect() {
        //nothing to do
    }

    /**
     * Returns true if the processor works with file system.
     */
    public boolean isFileSystem() {
        return false;
    }

    public boolean delete(String folder, String filename) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    public boolean put(IoProcessor processor, String fromFolder,
                       String toFolder, String filename) throws Exception {
        InputStream in = null;
        boolean ret = false;

        // The input is closed before the source's done() is asked, and done() is consulted only
        // after a successful put.
        try {
            in = processor.get(fromFolder, filename);
            if (in == null)
                return false;

            ret = put(toFolder, filename, in).isContinue();
        } finally {
            if (in != null)
                in.close();

            if (ret)
                ret = processor.done();
        }

        return ret;
    }

    public IoStatus put(String toFolder, String filename, InputStream in)
            throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    public boolean put(String fromFolder, String toFolder, String filename)
            throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    public boolean get(String fromFolder, String toFolder, String filename)
            throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    public InputStream get(String fromFolder, String filename) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    public IoStatus get(IoProcessor processor, String fromFolder,
                        String toFolder, String filename) throws Exception {
        InputStream in = null;
        IoStatus ret = new IoStatus(false);

        try {
            in = get(fromFolder, filename);

            if (in == null)
                return new IoStatus(false);

            ret = processor.put(toFolder, filename, in);
        } finally {
            if (in != null)
                in.close();

            // The continue flag survives only if done() also returns true.
            if (ret.isContinue())
                ret.setContinue(done());
        }

        return ret;
    }

    public boolean mkDir(String folder) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    public IoStatus copy(IoProcessor processor, String fromFolder,
                         String toFolder, String filename,
                         String toFilename) throws Exception {
        InputStream in = null;
        IoStatus ret = new IoStatus(false);

        try {
            in = get(fromFolder, filename);
            if (in == null)
                return ret;

            ret = processor.put(toFolder, toFilename, in);
        } finally {
            if (in != null)
                in.close();

            if (ret.isContinue())
                ret.setContinue(done());
        }

        return ret;
    }

    public boolean move(IoProcessor processor, String fromFolder,
                        String toFolder, String filename,
                        String toFilename) throws Exception {
        InputStream in = null;
        boolean ret = false;

        try {
            in = get(fromFolder, filename);
            if (in == null)
                return false;

            ret = processor.put(toFolder, toFilename, in).isContinue();
            // The source is deleted only after the target reports continue, so a failed transfer
            // keeps the original.
            ret = ret && delete(fromFolder, filename);
        } finally {
            if (in != null)
                in.close();

            if (ret)
                ret = done();
        }

        return ret;
    }

    public boolean rename(String fromFolder, String toFolder,
                          String filename, String toFilename) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    public OutputStream getOutputStream(String fileName) throws Exception {
        // A new empty buffer per call. The caller fills it and passes the same object to
        // dumpOutput.
        return new ByteArrayOutputStream();
    }

    public boolean isTruncateUrl() {
        return false;
    }

    public boolean preserveUrl() {
        return false;
    }

    public List<FileResource> getList(String folder,
                                      String filename,
                                      boolean includeFolders,
                                      int maxFiles) throws Exception {
        List<FileResource> list = new ArrayList<FileResource>();

        FileResource file = new FileResource();
        // The single list entry is "host:port", for example "localhost:0" before connect() or
        // "example:-1" when no port was given.
        file.setName(host + ":" + port);
        list.add(file);

        return list;
    }

    public String appendPrefix() {
        return null;
    }

    public void dumpOutput(OutputStream outputStream,
                           String name) throws Exception {
        Connection connection = null;

        try {
            // The connection is opened before the message is parsed. A parse failure still reaches
            // the finally block, which closes the connection.
            connection = context.newClient(host, port, useTls());

            String encoding = getEncoding();

            String msg = null;

            // outputStream must be the ByteArrayOutputStream from getOutputStream(), or the cast
            // fails. Without charencoding, the platform default charset decodes the bytes.
            if (Utils.isNothing(encoding))
                msg = new String(((ByteArrayOutputStream) outputStream).toByteArray());
            else
                msg = new String(((ByteArrayOutputStream) outputStream).toByteArray(), encoding);

            Hl7Connector connector = new Hl7Connector();

            Hl7ConnectorParams params = new Hl7ConnectorParams();
            params.setVersion(getVersion());
            params.setEncodingType(getEncodingType());
            params.setValidating(isValidating());

            // The parser comes from the same HapiContext that opened the connection. Its settings
            // come from hl7version (default "any"), encodingtype (default "ER7") and validating
            // (default false).
            Parser parser = connector.getParser(context, params);

            Initiator initiator = connection.getInitiator();
            initiator.setTimeout(getTimeout(), TimeUnit.SECONDS);
            // Waits up to getTimeout() seconds for the reply to the single message built from the
            // whole buffer.
            Message response = initiator.sendAndReceive(parser.parse(msg));

            String ackFile = getDumpResponseFileName();

            // The reply is encoded and saved only when a dump file is configured and a reply
            // object was returned.
            if (!Utils.isNothing(ackFile) && response != null) {
                String responseString = parser.encode(response);
                FileUtils.saveTextFile(ackFile, responseString);
            }
        } finally {
            // The connection is closed only if it is still open, so a failure before it opened
            // does not raise a second error here.
            if (connection != null && connection.isOpen())
                connection.close();
        }
    }
}
