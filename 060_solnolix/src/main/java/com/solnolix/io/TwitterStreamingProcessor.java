package com.solnolix.io;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solnolix.config.SystemConfig;
import com.solnolix.etl.resource.EtlResource;
import com.solnolix.resource.Resource;
import com.solnolix.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import twitter4j.FilterQuery;
import twitter4j.StallWarning;
import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.StatusListener;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter Streaming Processor. The filter is a comma separated list: numeric
 * entries are followed as user ids, all other entries are tracked as keywords.
 * The processor uses the Twitter4j API.
 *
 */
public class TwitterStreamingProcessor implements IoProcessor, StreamingProcessor {

    public static final String POLL_DURATION_PROP = "poll.duration";

    public static final String FLATTEN_PROP = "flatten";

    /**
     * Default poll duration in milliseconds, one minute.
     */
    private static long DEF_DURATION = 1000 * 60;

    public static final String NAME = "Twitter Streaming";

    private AtomicLong row;

    private StreamingConnector connector = null;

    private StreamingPackage streamingPackage = null;

    /**
     * Shared between the stream listener and consume: it holds the first error and whether the
     * stream was already cleaned up, and counts down the latch that consume waits on.
     */
    private class LifecycleCallback {
        Exception exception;
        boolean alreadyStopped = false;

        /**
         * Records the error, stops the stream and releases the thread waiting in consume, which
         * then rethrows the stored exception.
         */
        private void onError(Exception ex) {
            exception = ex;
            alreadyStopped = true;
            twitterStream.cleanUp();
            latch.countDown();
        }

        private void onDone() {
            alreadyStopped = true;
            twitterStream.cleanUp();
            latch.countDown();
        }

        public Exception getException() {
            return exception;
        }

        public boolean isAlreadyStopped() {
            return alreadyStopped;
        }
    }

    private class StreamListener implements StatusListener {

        LifecycleCallback callback;
        AtomicBoolean stopping = new AtomicBoolean(false);

        StreamListener(final LifecycleCallback callback) {
            this.callback = callback;
            // stops the stream once the poll duration has elapsed
            final Timer stopper = new Timer("Twitter stream stopper " + Utils.getUUID());
            stopper.schedule(new TimerTask() {
                @Override
                public void run() {
                    stopper.cancel();
                    stopping.set(true);
                    // Skips the normal stop when an error has already stopped the stream and
                    // recorded its exception.
                    if (callback.getException() == null)
                        callback.onDone();
                }
            }, duration);
        }

        public void onException(Exception ex) {
            stopping.set(true);
            callback.onError(ex);
        }

        public void onDeletionNotice(StatusDeletionNotice statusDeletionNotice) {
            stopIfInterrupted();
        }

        public void onScrubGeo(long userId, long upToStatusId) {
            stopIfInterrupted();
        }

        public void onStallWarning(StallWarning stallWarning) {
            stopIfInterrupted();
        }

        /**
         * Notices carry no data, but they still give a chance to react to an interrupted thread by
         * stopping the stream with an interrupt error.
         */
        private void stopIfInterrupted() {
            if (Thread.currentThread().isInterrupted()) {
                stopping.set(true);
                callback.onError(new InterruptedException(EtlResource.INTERRUPTED_MSG.getValue()));
            }
        }

        public void onStatus(Status status) {
            // Once a stop or an error has been flagged, statuses still arriving from the stream
            // are dropped instead of being handed to the connector.
            if (!stopping.get()) {
                try {
                    if (Thread.currentThread().isInterrupted())
                        throw new InterruptedException(EtlResource.INTERRUPTED_MSG.getValue());

                    // With flatten on, each status is wrapped in FlatStatus before being written
                    // as JSON; otherwise the twitter4j status object is serialized as it is.
                    if (flatten)
                        connector.consume(streamingPackage, mapper.writeValueAsString(new FlatStatus(status)), row);
                    else
                        connector.consume(streamingPackage, mapper.writeValueAsString(status), row);

                    // The counter is passed before it is incremented, so the first status reaches
                    // the connector with row 0.
                    row.incrementAndGet();
                } catch (Exception ex) {
                    // Any failure, including an interrupt or a serialization or connector error,
                    // stops further consumption and ends the wait in consume.
                    stopping.set(true);
                    callback.onError(ex);
                }
            }
        }

        public void onTrackLimitationNotice(int numberOfLimitedStatuses) {
            stopIfInterrupted();
        }
    }

    private Properties properties;

    private String filter;

    private TwitterStream twitterStream;

    private long duration = DEF_DURATION;

    private boolean flatten = true;

    private ObjectMapper mapper = new ObjectMapper();

    private LifecycleCallback lifecycleCallback = new LifecycleCallback();

    private CountDownLatch latch = new CountDownLatch(1);

    /**
     * Instantiates a new Twitter streaming processor
     */
    public TwitterStreamingProcessor() {

    }

    public void connect(final String url, final String user, final String password, final boolean passiveMode,
                        final String params, final Object request) throws Exception {
        properties = Utils.getProperties(params);

        String apiKey = null;
        String apiSecret = null;

        apiKey = user;
        apiSecret = password;

        // Consumer credentials are looked up in order: user and password, then the connection
        // params, then system properties, then the bundled twitter.properties; each step applies
        // only if key or secret is still empty.
        if (Utils.isNothing(apiKey) || Utils.isNothing(apiSecret)) {
            apiKey = properties.getProperty("twitter.consumer.key");
            apiSecret = properties.getProperty("twitter.consumer.secret");
        }

        // Access token and secret come only from the connection params, never from the fallbacks
        // used for the consumer key.
        final String accessToken = properties.getProperty("userdefinedaccesstoken");
        final String accessTokenSecret = properties.getProperty("userdefinedaccesssecret");

        final Properties twitterProps = Utils.loadPropsFromClassPath("com/solnolix/io/twitter.properties");

        if (Utils.isNothing(apiKey) || Utils.isNothing(apiSecret)) {
            apiKey = SystemConfig.instance().getSystemProperty("twitter.consumer.key");
            apiSecret = SystemConfig.instance().getSystemProperty("twitter.consumer.secret");

            if (Utils.isNothing(apiKey) || Utils.isNothing(apiSecret)) {
                apiKey = twitterProps.getProperty("twitter.consumer.key");
                apiSecret = twitterProps.getProperty("twitter.consumer.secret");
            }
        }

        // The poll duration property is given in seconds and stored in milliseconds; "30" gives
        // 30000, and a missing value falls back to 60 seconds, 60000.
        duration = Utils.str2Long(properties.getProperty(POLL_DURATION_PROP), DEF_DURATION / 1000) * 1000;

        flatten = Utils.str2Bool(properties.getProperty(FLATTEN_PROP), true);

        final ConfigurationBuilder cb = new ConfigurationBuilder();

        cb.setDebugEnabled(true).setOAuthConsumerKey(apiKey).setOAuthConsumerSecret(apiSecret)
                .setOAuthAccessToken(accessToken).setOAuthAccessTokenSecret(accessTokenSecret);

        // the stream host: twitter.stream.base.url (system property, else twitter.properties)
        final String streamBaseUrl = SystemConfig.instance().getSystemProperty("twitter.stream.base.url",
                twitterProps.getProperty("twitter.stream.base.url"));

        if (!Utils.isNothing(streamBaseUrl))
            cb.setStreamBaseURL(streamBaseUrl.trim());

        // The request names the filter; it is resolved through the app folders, and without a
        // request the filter stays null and consume must get one from the package.
        filter = !Utils.isNothing(request) ?
                SystemConfig.instance().getPathUsingAppFolders(Utils.makeString(request)) : null;

        twitterStream = new TwitterStreamFactory(cb.build()).getInstance();
        lifecycleCallback = new LifecycleCallback();
        latch = new CountDownLatch(1);
        // Only one listener is attached per connect; it also owns the stop timer.
        twitterStream.addListener(new StreamListener(lifecycleCallback));
    }

    public String getWildcardAlgorithm() {
        return null;
    }

    /**
     * Copies content of the originFile to the targetFile using the given processor
     *
     * @param processor         the processor to use when copying the file
     * @param originFolder      the folder to get the origin file from
     * @param destinationFolder the folder to save the file to
     * @param originFile        the origin file name
     * @param targetFile        the target file name
     * @return the status of the operation
     * @throws Exception if the file cannot be read
     */
    public IoStatus copy(final IoProcessor processor, final String originFolder, final String destinationFolder,
                         final String originFile, final String targetFile) throws Exception {
        InputStream in = null;
        IoStatus ret = new IoStatus(false);

        try {
            in = get(originFolder, originFile);

            if (in == null)
                return ret;

            ret = processor.put(destinationFolder, targetFile, in);
        } finally {
            // The input stream is closed in every case, including when put throws.
            if (in != null)
                in.close();

            // done is called only when the put asked to continue, and its result replaces the
            // continue flag.
            if (ret.isContinue())
                ret.setContinue(done());
        }

        return ret;
    }

    /**
     * Deletes the file (not supported)
     *
     * @param folder   the folder to delete the file from
     * @param fileName the file to delete
     * @return true if success
     */
    public boolean delete(final String folder, final String fileName) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Disconnects (nothing to do)
     */
    public void disconnect() {
    }

    @Override
    public boolean done() throws Exception {
        return true;
    }

    /**
     * Writes output to the stream (nothing to do)
     *
     * @param outputStream the stream to write output to
     * @param message      the message to write
     */
    public void dumpOutput(final OutputStream outputStream, final String message) throws Exception {
    }

    /**
     * Copies the originFile into toFolder using the given processor
     *
     * @param processor         the processor to use when copying the file
     * @param fromFolder        from folder
     * @param toFolder          the folder to copy the file to
     * @param originFile        the origin file name
     * @return the status of the operation
     */
    public IoStatus get(final IoProcessor processor, final String fromFolder, final String toFolder,
                        final String originFile) throws Exception {
        InputStream in = null;
        IoStatus ret = new IoStatus(false);

        try {
            in = get(fromFolder, originFile);

            if (in == null)
                return new IoStatus(false);

            ret = processor.put(toFolder, originFile, in);
        } finally {
            if (in != null)
                in.close();

            if (ret.isContinue())
                ret.setContinue(done());
        }

        return ret;
    }

    /**
     * Prepares to stream (not supported)
     *
     * @throws Exception always
     */
    public void prepareToStream() throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Streams data to the connector (not supported)
     *
     * @param connector       the streaming connector
     * @param producerPackage the producer package
     */
    public void stream(final StreamingConnector connector, final ProducerPackage producerPackage) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Gets the file as a stream (not supported)
     *
     * @param fromFolder the folder to get the file from
     * @param fileName   the file name
     * @return the stream
     */
    public InputStream get(final String fromFolder, final String fileName) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Copies the file from fromFolder to toFolder (not supported, always returns false)
     *
     * @param fromFolder from folder
     * @param toFolder   the folder to copy the file to
     * @param fileName   the file name
     * @return false
     */
    public boolean get(final String fromFolder, final String toFolder, final String fileName) throws Exception {
        return false;
    }

    /**
     * Gets a list with a single entry named after the filter
     *
     * @param fromFolder         the folder (not used)
     * @param fileName           the file mask (not used)
     * @param includeDirectories includeDirectories (not used)
     * @param maxNumberOfFiles   maxNumberOfFiles (not used)
     * @return the list with a single entry
     */
    public List<FileResource> getList(final String fromFolder, final String fileName, final boolean includeDirectories,
                                      final int maxNumberOfFiles) throws Exception {
        final List<FileResource> list = new ArrayList<FileResource>();
        final FileResource file = new FileResource();
        // The entry name is the filter set in connect, which is null when no request was given.
        file.setName(filter);

        list.add(file);

        return list;
    }

    /**
     * Gets OutputStream for the fileName (returns an in-memory stream)
     *
     * @param fileName the file to get OutputStream for
     * @return OutputStream
     */
    public OutputStream getOutputStream(final String fileName) throws Exception {
        return new ByteArrayOutputStream();
    }

    /**
     * Moves originFile from fromFolder to the targetFile into toFolder
     *
     * @param processor  the processor to use when moving the file
     * @param fromFolder from folder
     * @param toFolder   the folder to move the file to
     * @param originFile the origin file name
     * @param targetFile the file to move to
     * @return true if success
     */
    public boolean move(final IoProcessor processor, final String fromFolder, final String toFolder,
                        final String originFile, final String targetFile) throws Exception {
        InputStream in = null;
        boolean ret = false;

        try {
            in = get(fromFolder, originFile);

            if (in == null)
                return false;

            ret = processor.put(toFolder, targetFile, in).isContinue();

            // The source is deleted only after a successful put.
            ret = ret && delete(fromFolder, originFile);
        } finally {
            if (in != null)
                in.close();

            // A failed put or delete skips done and leaves the result false.
            if (ret)
                ret = done();
        }

        return ret;
    }

    /**
     * Copies originFile from fromFolder of the given processor into toFolder
     *
     * @param processor  the processor to read the file from
     * @param fromFolder from folder
     * @param toFolder   the folder to copy the file to
     * @param originFile the origin file name
     * @return true if success
     */
    public boolean put(final IoProcessor processor, final String fromFolder, final String toFolder,
                       final String originFile) throws Exception {
        InputStream in = null;
        boolean ret = false;

        try {
            in = processor.get(fromFolder, originFile);

            if (in == null)
                return false;

            ret = put(toFolder, originFile, in).isContinue();
        } finally {
            if (in != null)
                in.close();

            // Here done is called on the source processor, not on this one, once the content was
            // written.
            if (ret) {
                ret = processor.done();
            }
        }

        return ret;
    }

    @Override
    public IoStatus put(final String folder, final String fileName, final InputStream content) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Copies the file from fromFolder to toFolder (not supported, always returns false)
     *
     * @param fromFolder from folder
     * @param toFolder   the folder to copy the file to
     * @param fileName   the file name
     * @return false
     */
    public boolean put(final String fromFolder, final String toFolder, final String fileName) throws Exception {
        return false;
    }

    /**
     * Renames the file (not supported)
     *
     * @param fromFolder from folder
     * @param toFolder   the folder to rename the file to
     * @param fileName   the origin file name
     * @param toFileName the file to rename to
     * @return true if success
     */
    public boolean rename(final String fromFolder, final String toFolder, final String fileName,
                          final String toFileName) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Gets the name of the processor
     */
    public String getName() {
        return NAME;
    }

    /**
     * Gets the name of the wizard resource (xml)
     */
    public String getPropsWizardResource() {
        return "com/solnolix/io/twitter_streaming.xml";
    }

    /**
     * Gets the rank of the processor. A higher rank puts the connector closer
     * to the top of the list of connectors in the wizard.
     */
    public int rank() {
        return 12;
    }

    /**
     * Returns true if it's a file system processor
     */
    public boolean isFileSystem() {
        return false;
    }

    /**
     * Returns true if the processor supports files
     */
    public boolean supportsFiles() {
        return false;
    }

    /**
     * Returns true if the processor supports cdata
     */
    public boolean supportsCdata() {
        return true;
    }

    /**
     * Returns true if directly connected to database
     */
    public boolean isDirect() {
        return false;
    }

    /**
     * Returns data object as a stream (not supported, returns null)
     *
     * @param data       data to convert
     */
    public InputStream get(final Object data) {
        return null;
    }

    /**
     * Returns true if the connection URL should be truncated
     */
    public boolean isTruncateUrl() {
        return true;
    }

    /**
     * Forces including file extension in the file name when generating it
     *
     * @return true to force including file extension in the file name
     */
    public boolean forceFileExtension() {
        return false;
    }

    @Override
    public boolean preserveUrl() {
        return false;
    }

    @Override
    public String getActualName(final String name) {
        return null;
    }

    @Override
    public boolean isApi() {
        return true;
    }

    @Override
    public String appendPrefix() {
        return null;
    }

    @Override
    public boolean mkDir(final String name) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    @Override
    public int maxObjectsInBatch() {
        // Each batch holds a single object.
        return 1;
    }

    @Override
    public boolean batchDelete(final String folderName, final String fileBeginsWith,
                               final boolean saveResults) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    @Override
    public boolean isStreamingProcessor() {
        return true;
    }

    @Override
    public IoProcessor getProxyIoProcessor(final String binUrl, final int binPort) {
        // Returns a new instance that has not been connected; connect must be called on it before
        // consuming.
        return new TwitterStreamingProcessor();
    }

    @Override
    public boolean consume(final StreamingConnector connector, final StreamingPackage producerPackage) throws Exception {
        // A filter on the package takes precedence over the one set up in connect; an empty result
        // returns false without starting the stream.
        final String theFilter = producerPackage.getFilter() != null ? producerPackage.getFilter() : filter;

        if (Utils.isNothing(theFilter))
            return false;

        this.connector = connector;

        streamingPackage = producerPackage;
        // Row numbering restarts at zero for every consume call.
        row = new AtomicLong(0);

        final ArrayList<Long> follow = new ArrayList<Long>();
        final ArrayList<String> track = new ArrayList<String>();

        // Entries are split on commas and trimmed; empty entries are skipped, numeric ones become
        // user ids to follow and everything else becomes a keyword to track. "123, java" follows
        // user 123 and tracks "java".
        final List<String> args = Arrays.asList(theFilter.split(","));

        for (String arg : args) {
            if (Utils.isNothing(arg))
                continue;

            arg = arg.trim();

            if (Utils.isNumber(arg))
                follow.add(Utils.str2Long(arg, -1));
            else
                track.add(arg);
        }

        // FilterQuery needs a primitive long array, so the boxed list is copied element by
        // element.
        final long[] followArray = new long[follow.size()];
        for (int i = 0; i < follow.size(); i++) {
            followArray[i] = follow.get(i);
        }

        final String[] trackArray = track.toArray(new String[track.size()]);

        try {
            // Starts the filtered stream; this returns at once and statuses arrive on the
            // listener.
            twitterStream.filter(new FilterQuery(0, followArray, trackArray));

            // Blocks until the stop timer or an error counts the latch down; the stream delivers
            // statuses on its own thread meanwhile, so this call lasts about the poll duration.
            latch.await();
        } finally {
            // An error recorded by the listener is rethrown here, after the wait, so it reaches
            // the caller of consume rather than dying on the stream thread.
            if (lifecycleCallback.getException() != null)
                throw lifecycleCallback.getException();

            // The callback cleans up the stream itself when it fires, so cleanup happens here only
            // when this method leaves without either callback having run.
            if (!lifecycleCallback.isAlreadyStopped())
                twitterStream.cleanUp();
        }

        return true;
    }
}
