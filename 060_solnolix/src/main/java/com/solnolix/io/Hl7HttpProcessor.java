package com.solnolix.io;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.hoh.api.IAuthorizationClientCallback;
import ca.uhn.hl7v2.hoh.api.IReceivable;
import ca.uhn.hl7v2.hoh.api.ISendable;
import ca.uhn.hl7v2.hoh.auth.SingleCredentialClientCallback;
import ca.uhn.hl7v2.hoh.hapi.api.MessageSendable;
import ca.uhn.hl7v2.hoh.hapi.client.HohClientSimple;
import ca.uhn.hl7v2.hoh.sockets.TlsSocketFactory;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.Parser;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.connector.hl7.Hl7Connector;
import com.solnolix.etl.connector.hl7.Hl7ConnectorParams;
import com.solnolix.resource.Resource;
import com.solnolix.util.FileUtils;
import com.solnolix.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * HTTP processor which allows to send and receive data using HL7
 * over HTTP protocol.
 */

public class Hl7HttpProcessor
        implements IoProcessor {
    /**
     * Descriptive name returned by getName() so other code can refer to this processor.
     */
    public static final String NAME = "HL7 over HTTP";
    public static final String USE_TLS_PROP = "usetls";
    private static final String ENCODING_PROP = "charencoding";
    public static final String DUMP_RESPONSE_PROP = "dumpresponse";

    private String url;
    private String user;
    private String password;

    private Properties properties = null;

    private HapiContext context;

    public Hl7HttpProcessor() {
        this(null, -1);
    }

    /**
     * The proxy host and port are accepted so getProxyIoProcessor can construct this class. Only a
     * new HapiContext is created per instance.
     */
    public Hl7HttpProcessor(String proxyHost, int proxyPort) {
        context = new DefaultHapiContext();
    }

    public void connect(String url, String user, String password,
                        boolean passiveMode,
                        String parameters, Object request) throws Exception {
        // Until connect() runs, properties stays null and every getter below returns its default:
        // no TLS, no encoding, version "any", type "ER7", no validation.
        properties = Utils.getProperties(parameters);

        this.url = url;
        this.user = user;
        this.password = password;
    }

    private String getEncoding() {
        return properties == null ? null : properties.getProperty(ENCODING_PROP);
    }

    private String getVersion() {
        String value = properties == null ? null : properties.getProperty("hl7version");

        return Utils.isNothing(value) ? "any" : value;
    }

    private boolean useTls() {
        // A missing or unparsable usetls value means plain HTTP.
        return properties == null ? false :
                Utils.str2Bool(properties.getProperty(USE_TLS_PROP), false);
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
        // The dumpresponse value is resolved against the application folders before use.
        return properties == null ? null : SystemConfig.instance().
                getPathUsingAppFolders(properties.getProperty(DUMP_RESPONSE_PROP));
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
        // Rank used when choosing among processors; MllpProcessor uses 12.
        return 14;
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
        return new Hl7HttpProcessor(proxyUrl, proxyPort);
    }

    /**
     * Returns a resource with the name of the properties panel to use in the wizards
     * to configure the processor.
     *
     * @return resource with the name of the properties panel
     */
    public String getPropsWizardResource() {
        return "com/solnolix/io/hl7http.xml";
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
        // One object per batch, because dumpOutput sends the whole buffered text as a single HL7
        // message.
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

        // The input is closed before the source is asked whether it is done. done() is consulted
        // only when the put reported continue; an exception leaves ret false.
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

            // The target's continue flag is kept only if done() also agrees; a false status is
            // returned as is.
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
            // The source is deleted only after the target reported continue, so a failed transfer
            // never removes the original.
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
        // Each call returns a new empty in-memory buffer. The caller writes one message into it
        // and passes the same object back to dumpOutput.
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
        // Always exactly one entry, named by the URL given to connect(). The folder, filename,
        // includeFolders and maxFiles arguments do not change the result.
        List<FileResource> list = new ArrayList<FileResource>();

        FileResource file = new FileResource();
        file.setName(url);
        list.add(file);

        return list;
    }

    public String appendPrefix() {
        return null;
    }

    public void dumpOutput(OutputStream outputStream,
                           String name) throws Exception {
        Hl7Connector connector = new Hl7Connector();

        Hl7ConnectorParams params = new Hl7ConnectorParams();
        params.setVersion(getVersion());
        params.setEncodingType(getEncodingType());
        params.setValidating(isValidating());

        // One parser both parses the outgoing text and encodes the reply. Its settings come from
        // hl7version (default "any"), encodingtype (default "ER7") and validating (default false).
        Parser parser = connector.getParser(context, params);

        HohClientSimple client = null;

        try {
            client = new HohClientSimple(new URL(url), parser);
            // Automatic closing is turned off. The finally block below is the one place that
            // closes the client after the single send and receive.
            client.setAutoClose(false);

            if (useTls())
                client.setSocketFactory(new TlsSocketFactory());

            // Basic credentials are attached only when both user and password are non-empty. If
            // either is missing, the request goes out with no authorization callback.
            if (!Utils.isNothing(user) && !Utils.isNothing(password)) {
                IAuthorizationClientCallback authCalback =
                        new SingleCredentialClientCallback(user, password);
                client.setAuthorizationCallback(authCalback);
            }

            String encoding = getEncoding();

            String msg = null;

            // outputStream must be the ByteArrayOutputStream handed out by getOutputStream(); any
            // other stream type fails here with a ClassCastException. With no charencoding
            // property, the bytes are decoded with the platform default charset.
            if (Utils.isNothing(encoding))
                msg = new String(((ByteArrayOutputStream) outputStream).toByteArray());
            else
                msg = new String(((ByteArrayOutputStream) outputStream).toByteArray(), encoding);

            ISendable<Message> sendable =
                    (ISendable<Message>) new MessageSendable(parser.parse(msg));

            // Blocks until the server answers. The reply is parsed with the same parser, so a
            // reply in another version or encoding can fail here.
            IReceivable<Message> receivable = client.sendAndReceiveMessage(sendable);

            Message message = receivable.getMessage();

            // The reply is written only when the dumpresponse property names a file and the
            // encoded reply is non-empty. Otherwise it is encoded and then discarded.
            String ackFile = getDumpResponseFileName();
            String ack = message.encode();

            if (!Utils.isNothing(ackFile) && !Utils.isNothing(ack))
                FileUtils.saveTextFile(ackFile, ack);
        } finally {
            // The client is closed only if it is still connected, so a failure before connecting
            // does not trigger a second error from close().
            if (client != null && client.isConnected())
                client.close();
        }
    }
}
