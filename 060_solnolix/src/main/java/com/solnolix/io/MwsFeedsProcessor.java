/*
 * Submits data to Amazon MWS as feed uploads and acts as a write-only IoProcessor. connect turns
 * the params string into the client, merchant, marketplace list, feed type, purge flag and retry
 * limits, so it must run before put(toFolder, filename, in), which uses all of them. put builds a
 * SubmitFeedRequest with a Base64 MD5 of the content, retries it through a Repeater, and maps the
 * returned processing status through STATUSES. Reading, listing, deleting and renaming either
 * throw the not-supported error or yield nothing, so the copy, get and move paths end early with a
 * failed status.
 */
package com.solnolix.io;

import com.amazonaws.mws.MarketplaceWebService;
import com.amazonaws.mws.MarketplaceWebServiceClient;
import com.amazonaws.mws.MarketplaceWebServiceConfig;
import com.amazonaws.mws.model.IdList;
import com.amazonaws.mws.model.SubmitFeedRequest;
import com.amazonaws.mws.model.SubmitFeedResponse;
import com.solnolix.config.SystemConfig;
import com.solnolix.resource.Resource;
import com.solnolix.util.Repeater;
import com.solnolix.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.commons.codec.binary.Base64;

public class MwsFeedsProcessor
        implements IoProcessor {
    /**
     * Each MWS processing status appears both with and without the surrounding underscores and
     * maps to one of three labels. A status missing from the table gives null, which is then
     * passed to setStatus.
     */
    private static final Map<String, String> STATUSES = new HashMap<String, String>();

    static {
        STATUSES.put("_AWAITING_ASYNCHRONOUS_REPLY_", "in-progress");
        STATUSES.put("AWAITING_ASYNCHRONOUS_REPLY", "in-progress");
        STATUSES.put("_IN_PROGRESS_", "in-progress");
        STATUSES.put("IN_PROGRESS", "in-progress");
        STATUSES.put("_IN_SAFETY_NET_", "in-progress");
        STATUSES.put("IN_SAFETY_NET", "in-progress");
        STATUSES.put("_SUBMITTED_", "in-progress");
        STATUSES.put("SUBMITTED", "in-progress");
        STATUSES.put("_UNCONFIRMED_", "in-progress");
        STATUSES.put("UNCONFIRMED", "in-progress");

        STATUSES.put("_DONE_", "ok");
        STATUSES.put("DONE", "ok");

        STATUSES.put("_CANCELLED_", "cancelled");
        STATUSES.put("CANCELLED", "cancelled");
    }

    private static final String MERCHANT_ID_PROP = "seller";
    private static final String MARKETPLACES_PROP = "marketplaces";
    private static final String FEED_TYPE_PROP = "feedtype";
    private static final String PURGE_AND_REPLACE_PROP = "purgereplace";
    public static final String NUMBER_OF_RETRIES_PROP = "retries";
    public static final String DELAY_BETWEEN_RETRIES_PROP = "delay";

    public static final String NAME = "Amazon MWS Feeds";

    /**
     * Upper caps applied in connect; they bound only large values, so negative settings pass
     * through unchanged.
     */
    private static int MAX_RETRIES = 10;
    private static int MAX_DELAY = 300000;

    private MarketplaceWebService service;
    private String merchantId;
    private IdList marketplaces;
    private String feedType;
    private boolean purgeAndReplace;
    /**
     * -1 means unset until connect reads the retries and delay properties.
     */
    private int retries = -1;
    private int delay = -1;

    @Override
    public void connect(String url, String user, String password, boolean passiveMode, String params, Object request)
            throws Exception {
        Properties props = Utils.getProperties(params);

        MarketplaceWebServiceConfig config = new MarketplaceWebServiceConfig();
        config.setServiceURL(url);

        service = new MarketplaceWebServiceClient(user, password, SystemConfig.instance().getAppName(), SystemConfig.instance().getVersion(), config);

        merchantId = Utils.makeString(props.getProperty(MERCHANT_ID_PROP));

        // The marketplaces property is split on commas without trimming, so "A,B" gives two ids
        // while "A, B" gives "A" and " B".
        marketplaces = new IdList(Arrays.asList(Utils.makeString(props.getProperty(MARKETPLACES_PROP)).split(",")));

        feedType = getFeedType(Utils.makeString(props.getProperty(FEED_TYPE_PROP)));

        purgeAndReplace = Utils.str2Bool(props.getProperty(PURGE_AND_REPLACE_PROP), false);

        // Math.min only caps from above: retries=25 becomes 10 and delay=600000 becomes 300000,
        // while the -1 default passes through unchanged.
        retries = Math.min(Utils.str2Int(props.getProperty(NUMBER_OF_RETRIES_PROP), -1), MAX_RETRIES);
        delay = Math.min(Utils.str2Int(props.getProperty(DELAY_BETWEEN_RETRIES_PROP), -1), MAX_DELAY);
    }

    /**
     * Builds the MWS feed type from a short name, with "PRODUCT" when none is given. For example,
     * "PRODUCT" becomes "_POST_PRODUCT" and then "_POST_PRODUCT_DATA_", and "inventory
     * availability" becomes "_POST_inventory_availability_DATA_". Case is kept as typed.
     */
    private String getFeedType(String type) {
        if (Utils.isNothing(type))
            type = "PRODUCT";

        type = "_POST_" + Utils.findAndReplace(type.trim(), " ", "_", false);

        // The suffix is added only when the name does not already end in an underscore, so a full
        // type such as "FLAT_FILE_LISTINGS_DATA_" gets only the prefix.
        if (type.lastIndexOf("_") != (type.length() - 1))
            type = type + "_DATA_";

        return type;
    }

    @Override
    public IoStatus copy(IoProcessor processor, String fromFolder, String toFolder, String filename, String toFilename) throws Exception {
        InputStream in = null;
        // Starting with a false status keeps the isContinue check in finally valid when the method
        // returns early.
        IoStatus ret = new IoStatus(false);

        try {
            in = get(fromFolder, filename);
            // get(fromFolder, filename) returns null in this class, so copy always stops here with
            // a false status.
            if (in == null)
                return ret;

            ret = processor.put(toFolder, toFilename, in);
        } finally {
            if (in != null)
                in.close();
            // done() runs only after a put that asked to continue, and it can turn that result
            // off.
            if (ret.isContinue())
                ret.setContinue(done());
        }

        return ret;
    }

    @Override
    public boolean delete(String folder, String filename) throws Exception {
        // Like the other unsupported operations, this throws an exception carrying the
        // NOT_SUPPORTED_ERROR resource text.
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean done() throws Exception {
        return true;
    }

    @Override
    public void dumpOutput(OutputStream outputStream, String name) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    @Override
    public IoStatus get(IoProcessor processor, String fromFolder, String toFolder, String filename) throws Exception {
        InputStream in = null;
        IoStatus ret = new IoStatus(false);

        try {
            in = get(fromFolder, filename);
            // A fresh false status is returned, but the finally block still checks ret, which is
            // also false, so done() is skipped.
            if (in == null)
                return new IoStatus(false);

            ret = processor.put(toFolder, filename, in);
        } finally {
            if (in != null)
                in.close();
            if (ret.isContinue())
                ret.setContinue(done());
        }

        return ret;
    }

    // reading feeds is not supported, so there is never a stream to return
    @Override
    public InputStream get(String fromFolder, String filename) throws Exception {
        return null;
    }

    @Override
    public boolean get(String fromFolder, String toFolder, String filename) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    @Override
    public List<FileResource> getList(String folder, String filename, boolean includeFolders, int maxFiles)
            throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public OutputStream getOutputStream(String fileName) throws Exception {
        // The returned buffer is new on each call and nothing in this class reads it back or
        // submits it.
        return new ByteArrayOutputStream();
    }

    @Override
    public String getPropsWizardResource() {
        return "com/solnolix/io/mws-feeds.xml";
    }

    @Override
    public IoProcessor getProxyIoProcessor(String proxyUrl, int proxyPort) {
        // The proxy host and port are ignored. The new instance is unconnected and needs its own
        // connect call.
        return new MwsFeedsProcessor();
    }

    @Override
    public boolean isFileSystem() {
        return false;
    }

    @Override
    public boolean isTruncateUrl() {
        return false;
    }

    @Override
    public boolean mkDir(String folder) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    @Override
    public boolean move(IoProcessor processor, String fromFolder, String toFolder, String filename, String toFilename)
            throws Exception {
        InputStream in = null;
        boolean ret = false;

        try {
            in = get(fromFolder, filename);
            // With get(fromFolder, filename) returning null here, move returns false before put or
            // the throwing delete are reached.
            if (in == null)
                return false;

            ret = processor.put(toFolder, toFilename, in).isContinue();

            ret = ret && delete(fromFolder, filename);
        } finally {
            if (in != null)
                in.close();

            if (ret)
                ret = done();
        }

        return ret;
    }

    @Override
    public boolean put(IoProcessor processor, String fromFolder, String toFolder, String filename) throws Exception {
        InputStream in = null;
        boolean ret = false;

        try {
            in = processor.get(fromFolder, filename);
            if (in == null)
                return false;

            ret = put(toFolder, filename, in).isContinue();
        } finally {
            if (in != null)
                in.close();

            // The source processor's done() result becomes the final result only when the
            // submission asked to continue.
            if (ret)
                ret = processor.done();
        }

        return ret;
    }

    @Override
    public IoStatus put(final String toFolder, final String filename, final InputStream in) throws Exception {
        Repeater repeater = new Repeater(retries, delay);
        // A FileInputStream is left unread so each attempt can rewind it through its channel. Any
        // other stream is read fully into memory once, because a consumed stream could not be sent
        // again on a retry.
        final byte[] data = (in instanceof FileInputStream) ? null : Utils.readBytesFromInputStream(in, false);
        // Each attempt builds a fresh request but reuses the same input stream or buffered content.
        return repeater.repeat(new Callable<IoStatus>() {
            @Override
            public IoStatus call() throws Exception {
                // The request is rebuilt on every attempt so that each submission gets a fresh
                // feed-content stream.
                SubmitFeedRequest request = new SubmitFeedRequest();
                request.setMerchant(merchantId);
                request.setMarketplaceIdList(marketplaces);
                request.setFeedType(feedType);
                request.setPurgeAndReplace(purgeAndReplace);
                if (data == null) {
                    request.setFeedContent(in);
                    // For a FileInputStream the MD5 pass reads it to the end, then moves the file
                    // channel back to 0 so that submitFeed sends the whole content.
                    request.setContentMD5(computeContentMD5HeaderValue((FileInputStream) in));
                } else {
                    request.setFeedContent(new ByteArrayInputStream(data));
                    // Content-MD5 is the Base64 text of the 16-byte MD5 digest of the whole
                    // buffered content, computed before sending.
                    request.setContentMD5(new String(Base64.encodeBase64(MessageDigest.getInstance("MD5").digest(data))));
                }

                SubmitFeedResponse response = service.submitFeed(request);

                // Without a SubmitFeedResult the attempt returns a non-continuing status instead
                // of throwing.
                if (response.isSetSubmitFeedResult()) {
                    IoStatus status = new IoStatus(true);
                    // The feed submission id becomes the request id, so callers can track the
                    // submitted feed.
                    status.setRequestId(response.getSubmitFeedResult().getFeedSubmissionInfo().getFeedSubmissionId());
                    status.setStatus(STATUSES.get(response.getSubmitFeedResult().getFeedSubmissionInfo().getFeedProcessingStatus()));

                    return status;
                } else {
                    return new IoStatus(false);
                }
            }
        });
    }

    /**
     * Moving the channel to 0 first makes the digest cover the whole file even when an earlier
     * attempt already read the stream. The DigestInputStream updates the MD5 as the loop reads
     * 8192-byte blocks.
     */
    private String computeContentMD5HeaderValue(FileInputStream fis)
            throws IOException, NoSuchAlgorithmException {
        fis.getChannel().position(0);
        DigestInputStream dis = new DigestInputStream(fis, MessageDigest.getInstance("MD5"));
        byte[] buffer = new byte[8192];
        // read returns -1 at end of file, and it cannot return 0 with a non-empty buffer, so the
        // loop stops exactly at the end.
        while (dis.read(buffer) > 0)
            ;

        String md5Content = new String(Base64.encodeBase64(dis.getMessageDigest().digest()));

        // reset the file input stream
        fis.getChannel().position(0);

        return md5Content;
    }

    @Override
    public boolean put(String fromFolder, String toFolder, String filename) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    @Override
    public int rank() {
        return 8;
    }

    @Override
    public boolean rename(String fromFolder, String toFolder, String filename, String toFilename) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    @Override
    public boolean supportsCdata() {
        // With cdata support on, callers can hand values to get(Object cData), which converts them
        // to a stream through Utils.
        return true;
    }

    @Override
    public boolean supportsFiles() {
        return false;
    }

    @Override
    public String getWildcardAlgorithm() {
        return null;
    }

    @Override
    public boolean isDirect() {
        return false;
    }

    @Override
    public InputStream get(Object cData) throws Exception {
        return Utils.value2InputStream(cData);
    }

    @Override
    public boolean forceFileExtension() {
        return true;
    }

    @Override
    public String getActualName(String name) {
        return null;
    }

    @Override
    public boolean isApi() {
        return true;
    }

    @Override
    public int maxObjectsInBatch() {
        // Only one object may be placed in each batch.
        return 1;
    }

    @Override
    public boolean batchDelete(String folder, String filename, boolean forceDelete) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    @Override
    public boolean isStreamingProcessor() {
        return false;
    }

    @Override
    public String appendPrefix() {
        return null;
    }

    @Override
    public boolean preserveUrl() {
        return false;
    }
}
