/*
 * Exposes Redis as a file-like store: each folder plus filename becomes a string key, and each
 * file's content is stored as that key's string value. connect must run first, because it creates
 * the connection pool and records the url-derived bucket and the parameters that the other methods
 * read. All key names are built by getBacketAndFolder. Writes follow one of two paths. put reads a
 * stream and SETs it at once. getOutputStream remembers the target name for the calling thread and
 * returns a buffer, which dumpOutput stores later on that same thread. copy, move and the
 * two-processor get and put pass content through another IoProcessor's get and put.
 */
package com.solnolix.io;

import com.solnolix.resource.Resource;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.UrlUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class RedisProcessor implements IoProcessor, SplitReceiver {
    public static final String NAME = "Redis";
    private static final String ENCODING_PROP = "redis-charencoding";
    public static final String WILDCARD_PROP = "wildcard";
    private JedisPool jedisPool;
    /**
     * Per-thread so that concurrent writers each keep their own target name between
     * getOutputStream and dumpOutput.
     */
    private ThreadLocal<String> currentFileName = new ThreadLocal<>();
    private String bucket;
    private String parameters;

    /**
     * Host and port come from parseUrl; if it throws, the url's host part is split on ":" instead,
     * so "cache01:6380" gives host cache01 and port 6380, while a single token leaves the port
     * null. A missing host becomes localhost, a missing port uses the pool's default, and str2Int
     * gets 6379 as its fallback.
     */
    public void connect(String url, String user, String password, boolean passiveMode, String params, Object request)
            throws Exception {
        String host;
        String port;

        // The url without its protocol doubles as the bucket; getBacketAndFolder later splits it at
        // the first "/" into a bucket and a default folder.
        bucket = Utils.makeString(url).replaceFirst("^[^:/]+://", "");

        // An empty url leaves the bucket as "localhost", which has no "/" and so adds no default
        // folder to keys.
        if (Utils.isNothing(bucket))
            bucket = "localhost";

        parameters = params;

        try {
            host = UrlUtils.parseUrl(url, UrlUtils.URL_PARTS.HOST);
            port = UrlUtils.parseUrl(url, UrlUtils.URL_PARTS.PORT);
        } catch (Exception ex) {
            TypedKeyValue<String, String> urlAndPath = UrlUtils.getUrlAndPath(url);

            String[] tokens = urlAndPath != null && urlAndPath.getKey() != null ?
                    urlAndPath.getKey().split(Utils.str2Regexp(":")) : null;

            host = tokens != null ? tokens[0] : null;
            port = tokens != null && tokens.length == 2 ? tokens[1] : null;
        }

        if (Utils.isNothing(port))
            jedisPool = new JedisPool(Utils.isNothing(host) ? "localhost" : host);
        else
            jedisPool = new JedisPool(Utils.isNothing(host) ? "localhost" : host, Utils.str2Int(port, 6379));
    }

    /**
     * Returns "" when the wildcard property is absent or equals "Disabled" in any letter case, and
     * the raw value otherwise.
     */
    public String getWildcardAlgorithm() {
        final Properties props = Utils.getProperties(parameters);

        final String wildcard = props.getProperty(WILDCARD_PROP);

        if (Utils.isNothing(wildcard))
            return "";

        if ("Disabled".equalsIgnoreCase(wildcard))
            return "";

        return wildcard;
    }

    /**
     * The finally block also runs on the early return, but ret is still false there, so done is
     * not called.
     */
    public IoStatus copy(IoProcessor processor, String fromFolder, String toFolder, String filename,
                         String toFilename)
            throws Exception {
        InputStream in = null;

        IoStatus ret = new IoStatus(false);

        try {
            in = get(fromFolder, filename);

            if (in == null)
                return ret;

            ret = processor.put(toFolder, toFilename, in);
        } finally {
            if (in != null) {
                in.close();
            }

            if (ret.isContinue()) {
                ret.setContinue(done());
            }
        }

        return ret;
    }

    /**
     * True only when DEL reports at least one removed key, so a missing key gives false.
     */
    public boolean delete(String folder, String filename) throws Exception {
        final TypedKeyValue<String, String> backetAndFolder = getBacketAndFolder(folder);

        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.del(backetAndFolder.getValue() + filename) > 0;
        }
    }

    /**
     * A failure while destroying the pool is logged, not thrown; if connect never ran, the pool is
     * null and nothing happens.
     */
    public void disconnect() {
        if (jedisPool != null) {
            try {
                jedisPool.destroy();
            } catch (Throwable ex) {
                Logger.log(3, EtlLogger.class,
                        Resource.ERROR_GENERAL.getValue(), ex);
            }
        }
    }

    public boolean done() throws Exception {
        return true;
    }

    /**
     * The cast requires the buffer returned by getOutputStream. The key is that stored name
     * exactly as given, with no folder prefix. The text is decoded with the encoding property, or
     * with the platform default charset when that property is unset.
     */
    public void dumpOutput(OutputStream outputStream, String name) throws Exception {
        String encoding = getEncoding();

        String value = null;

        if (Utils.isNothing(encoding))
            value = new String(((ByteArrayOutputStream) outputStream).toByteArray());
        else
            value = new String(((ByteArrayOutputStream) outputStream).toByteArray(), encoding);

        try (Jedis jedis = jedisPool.getResource()) {
            jedis.set(currentFileName.get(), value);
        }
    }

    /**
     * Same flow as copy, except that the target keeps the source filename.
     */
    public IoStatus get(IoProcessor client, String fromFolder, String toFolder, String filename)
            throws Exception {
        InputStream in = null;

        IoStatus ret = new IoStatus(false);

        try {
            in = get(fromFolder, filename);

            if (in == null)
                return new IoStatus(false);

            ret = client.put(toFolder, filename, in);
        } finally {
            if (in != null) {
                in.close();
            }

            if (ret.isContinue()) {
                ret.setContinue(done());
            }
        }

        return ret;
    }

    /**
     * Returns null when the key does not exist; otherwise the stored string is wrapped as a
     * stream.
     */
    public InputStream get(String fromFolder, String filename) throws Exception {
        String value = null;

        try (Jedis jedis = jedisPool.getResource()) {
            value = jedis.get(getBacketAndFolder(fromFolder).getValue() + filename);
        }

        if (value == null)
            return null;

        return Utils.getInputStreamFromString(value);
    }

    public boolean get(String fromFolder, String toFolder, String filename) throws Exception {
        return false;
    }

    /**
     * Splits the bucket at its first "/" and puts the caller's folder ahead of the default folder.
     * For example, bucket "store/data" with folder "in" gives "store" and "in/data/". Bucket
     * "localhost" with folder "in" gives "in" first, and the trailing-slash step makes it "in/". A
     * bucket that starts with "/" (index 0) is kept whole, with no default folder. Only the
     * returned value prefixes keys.
     */
    private TypedKeyValue<String, String> getBacketAndFolder(String folder) throws Exception {
        String actualBucket = "";
        String theFolder = "";

        int index = bucket.indexOf("/");

        if (index <= 0)
            actualBucket = bucket;
        else {
            actualBucket = bucket.substring(0, index);

            theFolder = bucket.substring(index + 1) + "/";
        }

        if (!Utils.isNothing(folder))
            theFolder = (folder.endsWith("/") || theFolder.isEmpty() ? folder : folder + "/") + theFolder;

        if (!Utils.isNothing(theFolder)) {
            theFolder = theFolder.trim();

            // Guarantees that a non-empty prefix ends with "/", so prefix plus filename forms a
            // path.
            if (theFolder.lastIndexOf("/") != theFolder.length() - 1)
                theFolder = theFolder + "/";
        }

        return new TypedKeyValue(actualBucket, theFolder);
    }

    /**
     * Returns the part of the bucket before the first "/".
     */
    public String getBucket() throws Exception {
        final TypedKeyValue<String, String> backetAndFolder = getBacketAndFolder("");

        return backetAndFolder.getKey();
    }

    private String getEncoding() {
        final Properties props = Utils.getProperties(parameters);

        return props.getProperty(ENCODING_PROP);
    }

    public List<FileResource> getList(String folder, String filename, final boolean includeFolders, int maxFiles) throws Exception {
        final TypedKeyValue<String, String> backetAndFolder = getBacketAndFolder(folder);
        final String wildCard = backetAndFolder.getValue() + filename;

        Set<String> keys = null;
        try (Jedis jedis = jedisPool.getResource()) {
            keys = jedis.keys(wildCard);
        }

        if (keys == null || keys.isEmpty())
            return null;

        final List<FileResource> files = new ArrayList<>();

        for (String key : keys) {
            final FileResource fileResource = new FileResource();
            fileResource.setName(FilenameUtils.getName(key));
            fileResource.setPath(backetAndFolder.getValue());
            fileResource.setIsDirectory(false);
            files.add(fileResource);

            if (maxFiles > 0 && files.size() == maxFiles)
                break;
        }

        return files;
    }

    public String getName() {
        return NAME;
    }

    public OutputStream getOutputStream(String fileName) throws Exception {
        currentFileName.set(fileName);

        return new ByteArrayOutputStream();
    }

    public String getPropsWizardResource() {
        return "com/solnolix/io/redis.xml";
    }

    /**
     * The proxy arguments are ignored; the new instance has no pool until connect is called on it.
     */
    public IoProcessor getProxyIoProcessor(String proxyUrl, int proxyPort) {
        return new RedisProcessor();
    }

    public boolean isFileSystem() {
        return false;
    }

    public boolean isTruncateUrl() {
        return true;
    }

    public boolean mkDir(String folder) throws Exception {
        return false;
    }

    /**
     * The bucket comparison uses the whole url-derived string, default folder included. In the
     * copy path, the source is deleted only after a successful put, and false is returned if the
     * source key is missing.
     */
    public boolean move(IoProcessor processor, String fromFolder, String toFolder, String filename, String toFilename)
            throws Exception {
        // If both sides share a bucket and default folder, a single Redis RENAME is used.
        // Otherwise the value is copied and the source is deleted.
        if (processor instanceof RedisProcessor &&
                ((RedisProcessor) processor).bucket.equals(bucket)) {
            return rename(fromFolder, toFolder, filename, toFilename);
        } else {
            InputStream in = null;

            boolean ret = false;

            try {
                in = get(fromFolder, filename);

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
    }

    /**
     * Reads from the client and writes here; on success the result is replaced by the client's
     * done().
     */
    public boolean put(IoProcessor client, String fromFolder, String toFolder, String filename) throws Exception {
        InputStream in = null;

        boolean ret = false;

        try {
            in = client.get(fromFolder, filename);

            if (in == null)
                return false;

            ret = put(toFolder, filename, in).isContinue();
        } finally {
            if (in != null)
                in.close();

            if (ret)
                ret = client.done();
        }

        return ret;
    }

    /**
     * Empty or unreadable input returns false without writing anything. Success means the SET
     * reply was "OK".
     */
    public IoStatus put(String toFolder, String filename, InputStream in) throws Exception {
        final TypedKeyValue<String, String> backetAndFolder = getBacketAndFolder(toFolder);

        final byte[] bytes = Utils.readBytesFromInputStream(in, false);

        if (bytes == null || bytes.length == 0)
            return new IoStatus(false);

        String encoding = getEncoding();

        String status = null;
        try (Jedis jedis = jedisPool.getResource()) {
            // Uses the encoding property when set, otherwise the platform default charset.
            status = jedis.set(backetAndFolder.getValue() + filename,
                    Utils.isNothing(encoding) ? new String(bytes) : new String(bytes, encoding));
        }

        return new IoStatus("OK".equals(status));
    }

    public boolean put(String fromFolder, String toFolder, String filename) throws Exception {
        return false;
    }

    public int rank() {
        return 7;
    }

    /**
     * Each folder is resolved separately. If the source key is missing, Redis replies with an
     * error, which Jedis raises as an exception instead of returning false.
     */
    public boolean rename(String fromFolder, String toFolder, String filename, String toFilename)
            throws Exception {
        final TypedKeyValue<String, String> from = getBacketAndFolder(fromFolder);
        final TypedKeyValue<String, String> to = getBacketAndFolder(toFolder);

        String status = null;
        try (Jedis jedis = jedisPool.getResource()) {
            status = jedis.rename(from.getValue() + filename, to.getValue() + toFilename);
        }

        return "OK".equals(status);
    }

    public boolean supportsCdata() {
        return false;
    }

    public boolean supportsFiles() {
        return true;
    }

    public boolean isDirect() {
        return false;
    }

    public InputStream get(Object cData) {
        return null;
    }

    public boolean forceFileExtension() {
        return false;
    }

    public String getActualName(String name) {
        return null;
    }

    public boolean isApi()
    {
        return false;
    }

    public int maxObjectsInBatch()
    {
        return 1;
    }

    /**
     * Unsupported, so it always throws.
     */
    public boolean batchDelete(String folder, String filename, boolean forceDelete)
            throws Exception
    {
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
