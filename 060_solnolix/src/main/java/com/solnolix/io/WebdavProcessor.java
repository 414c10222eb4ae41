/*
 * Moves files to and from a WebDAV server through the Sardine client. connect must run before any
 * transfer method: it parses the URL, builds an HTTP client with a fixed port rule, loads the
 * options and creates the shared Sardine instance. Every remote address is the base URI plus a
 * folder and file name appended as plain strings. Transfers between processors read an InputStream
 * from one side and pass it to the other side's put, closing the stream and calling done in a
 * finally block. Output written through getOutputStream is buffered in memory and uploaded by
 * dumpOutput, with the target name carried between the two calls in a thread-local.
 */
package com.solnolix.io;

import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.impl.SardineException;
import com.github.sardine.impl.SardineImpl;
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
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpHost;
import org.apache.http.conn.SchemePortResolver;
import org.apache.http.conn.UnsupportedSchemeException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

/**
 * WebDAV io processor.
 */
public class WebdavProcessor implements IoProcessor, SplitReceiver {
    public static final String NAME = "WebDAV";

    public static final String WILDCARD_PROP = "wildcard";
    private static final String PREEMPTIVE_AUTH_PROP = "preemptive.auth";

    public static final String COMPRESSION_PROP = "compression";

    /**
     * Set by getOutputStream and read by dumpOutput, so both calls must run on the same thread; on
     * any other thread dumpOutput reads null as the target.
     */
    private ThreadLocal<String> currentFileName = new ThreadLocal<>();

    /**
     * Options parsed from the props string in connect; getWildcardAlgorithm and the
     * preemptive-auth and compression checks read them.
     */
    private Properties props;
    /**
     * Base address that every remote name is built on, so folders and file names passed in are
     * appended to it as they are.
     */
    private URI uri;
    private Sardine sardine;

    /**
     * {@inheritDoc}
     */
    @Override
    public void connect(String url, String username, String password,
                        boolean userPassiveMode, String props,
                        Object cData) throws Exception {
        final Map<UrlUtils.URL_PARTS, String> parts = UrlUtils.parseUrl(url);
        final boolean isHttps =
                "https".equals(parts.get(UrlUtils.URL_PARTS.PROTOCOL));
        final String port = parts.get(UrlUtils.URL_PARTS.PORT);
        final int httpPort = isHttps ? 80 :
                Utils.isNothing(port) ? 80 : Utils.str2Int(port, 80);
        final int httpsPort = isHttps ?
                (Utils.isNothing(port) ? 443 : Utils.str2Int(port, 443)) : 443;

        // build is overridden so the client Sardine creates uses the resolver below and the JVM's
        // system properties.
        HttpClientBuilder builder = new HttpClientBuilder() {
            @Override
            public CloseableHttpClient build() {
                SchemePortResolver spr = new SchemePortResolver() {
                    @Override
                    public int resolve(HttpHost httpHost)
                            throws UnsupportedSchemeException {
                        // The host argument is not consulted; the answer depends only on the
                        // scheme of the connect URL.
                        return isHttps ? httpsPort : httpPort;
                    }
                };

                // custom SchemePortResolver
                return HttpClients.custom().useSystemProperties()
                                .setSchemePortResolver(spr).build();
            }
        };

        this.props = Utils.getProperties(props);

        TypedKeyValue<String, String> urlWithpathAndFile =
                UrlUtils.getUrlWithPathAndFile(url, false);

        // Only the key of the pair, the URL with its path, becomes the base URI.
        uri = URI.create(urlWithpathAndFile.getKey());

        sardine = new SardineImpl(builder, username, password);

        // Preemptive authentication is registered for the URI's host with both computed ports.
        if (Utils.str2Bool(this.props.getProperty(PREEMPTIVE_AUTH_PROP), false))
            sardine.enablePreemptiveAuthentication(uri.getHost(), httpPort,
                    httpsPort);

        if (Utils.str2Bool(this.props.getProperty(COMPRESSION_PROP), false))
            sardine.enableCompression();
    }

    /**
     * Gets an wildcards algorithm.
     *
     * @return wildcards algorithm
     */
    @Override
    public String getWildcardAlgorithm() {
        // Returns an empty string when the option is unset or is "Disabled" in any letter case,
        // and the raw value otherwise; getList passes this value to FileSorter as the sort order.
        final String wildcard = props.getProperty(WILDCARD_PROP);

        if (Utils.isNothing(wildcard))
            return "";
        else
            return "Disabled".equalsIgnoreCase(wildcard) ? "" : wildcard;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IoStatus copy(IoProcessor toClient,
                         String fromFolder,
                         String toFolder, String fileName,
                         String newFileName) throws Exception {
        // If the source stream is null the result stays IoStatus(false). A status that allows
        // continuing is then replaced by this processor's done(), which returns true.
        InputStream in = null;
        IoStatus ret = new IoStatus(false);

        try {
            in = get(fromFolder, fileName);

            if (in == null) return ret;

            ret = toClient.put(toFolder, newFileName, in);
        } finally {
            if (in != null) in.close();
            if (ret.isContinue()) ret.setContinue(done());
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void disconnect() {
        try {
            sardine.shutdown();
        } catch (Exception ex) {
            Logger.log(3, EtlLogger.class,
                    "Error disconnecting from WebDAV server", ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean done() throws Exception {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IoStatus get(IoProcessor toClient,
                        String fromFolder,
                        String toFolder, String fileName) throws Exception {
        // Same flow as copy, but the file keeps its name at the destination.
        InputStream in = null;
        IoStatus ret = new IoStatus(false);

        try {
            in = get(fromFolder, fileName);

            if (in == null) return new IoStatus(false);

            ret = toClient.put(toFolder, fileName, in);
        } finally {
            if (in != null) in.close();
            if (ret.isContinue()) ret.setContinue(done());
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean get(
            String fromFolder, String toFolder,
            String fileName) throws Exception {
        // Returns false without contacting the server.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OutputStream getOutputStream(String fileName) throws Exception {
        // The target is the base URI plus fileName, with no folder inserted between them.
        currentFileName.set(uri.toString() + fileName);

        return new ByteArrayOutputStream();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFileSystem() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTruncateUrl() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean move(IoProcessor toClient,
                        String fromFolder,
                        String toFolder, String fileName,
                        String newFileName) throws Exception {
        // The source is deleted only after the upload reports that it may continue. If the delete
        // fails, the result is false even though the copy already exists at the destination.
        // done() is called only when both steps succeed.
        InputStream in = null;
        boolean ret = false;

        try {
            in = get(fromFolder, fileName);

            if (in == null) return false;

            ret = toClient.put(toFolder, newFileName, in).isContinue();
            ret = ret && delete(fromFolder, fileName);
        } finally {
            if (in != null) in.close();
            if (ret) ret = done();
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean put(IoProcessor client,
                       String fromFolder,
                       String toFolder,
                       String fileName) throws Exception {
        // Reads from the other processor and uploads here. The other processor's done() is called
        // only after a successful upload.
        InputStream in = null;
        boolean ret = false;

        try {
            in = client.get(fromFolder, fileName);

            if (in == null) return false;

            ret = put(toFolder, fileName, in).isContinue();
        } finally {
            if (in != null) in.close();
            if (ret) ret = client.done();
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean put(
            String fromFolder, String toFolder,
            String fileName) throws Exception {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsCdata() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsFiles() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDirect() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream get(Object cData) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean delete(String folder, String filename) throws Exception {
        // Returns false when the file does not exist before the delete, and true only when it is
        // gone afterwards, so a single call sends up to three requests.
        String file = uri.toString() + folder + filename;

        if (!sardine.exists(file)) return false;

        sardine.delete(file);

        return !sardine.exists(file);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dumpOutput(
            OutputStream outputStream,
            String fileName) throws Exception {
        // The cast requires the stream returned by getOutputStream. The whole buffer is sent in
        // one PUT to the name stored for this thread, and the fileName argument is not used.
        sardine.put(currentFileName.get(), ((ByteArrayOutputStream) outputStream).toByteArray());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream get(String directory,
                           String filename) throws Exception {
        // The stream returned by Sardine must be closed by the caller, as copy, get and move do in
        // their finally blocks.
        String file = uri.toString() + directory + filename;

        return sardine.get(file);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FileResource> getList(String directory, String filename,
                                      boolean includeFolders, int maxFiles)
            throws Exception {
        // Lists the directory and keeps each entry whose name matches the wildcard pattern.
        // Folders are not filtered out; includeFolders only decides whether sorting applies.
        List<DavResource> resources = sardine.list(uri.toString() + directory);

        List<FileResource> files = null;

        String orderBy = getWildcardAlgorithm();

        // A maxFiles of 0 is a probe: the loop stops at the first match and the result is not
        // sorted.
        boolean isTest = maxFiles == 0;

        boolean needSort =
                !includeFolders && FileSorter.needSort(orderBy);

        if (resources != null && !resources.isEmpty()) {
            files = new ArrayList<>();
            FileResource fileResource;

            for (DavResource davResource : resources) {
                if (FilenameUtils.wildcardMatch(davResource.getName(), filename)) {
                    fileResource = new FileResource();

                    fileResource.setName(davResource.getName());
                    // An entry with no modification date gets 0.
                    fileResource.setLastModified(davResource.getModified() != null ? davResource.getModified().getTime() : 0L);
                    fileResource.setPath(davResource.getPath());
                    fileResource.setSize(davResource.getContentLength());

                    files.add(fileResource);

                    // Without sorting, the loop stops once the limit is reached, so maxFiles 5
                    // ends the scan at the fifth match. With sorting, every match is collected and
                    // FileSorter applies the limit after ordering.
                    if (isTest ||
                            (!needSort && maxFiles > 0 && files.size() == maxFiles))
                        break;
                }
            }
        }

        // Returns null, not an empty list, when nothing matched or the listing was empty.
        if (files != null && !files.isEmpty()) {
            return !isTest && (needSort || maxFiles > 0) ?
                    FileSorter.sort(files, orderBy, maxFiles) : files;
        } else
            return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPropsWizardResource() {
        return "com/solnolix/io/webdav.xml";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IoProcessor getProxyIoProcessor(String proxyUrl, int proxyPort) {
        // The proxy arguments are ignored; the returned instance is unconnected and needs connect
        // before use.
        return new WebdavProcessor();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean mkDir(String directory) throws Exception {
        // Success is judged by a final existence check, so a 405 is accepted only if the folder is
        // really there.
        String name = uri.toString() + directory;

        try {
            sardine.createDirectory(name);
        } catch (SardineException ex) {
            // MKCOL answers 405 for a folder that exists, which counts as made.
            if (ex.getStatusCode() != 405)
                throw ex;
        }

        return sardine.exists(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IoStatus put(String directory, String filename,
                         InputStream stream) throws Exception {
        // Success is judged by an existence check after the upload, not by the PUT response alone.
        String name = uri.toString() + directory + filename;

        sardine.put(name, stream);

        return new IoStatus(sardine.exists(name));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int rank() {
        return 8;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean rename(String fromFolder,
                          String toFolder,
                          String fileName,
                          String newFileName) throws Exception {
        // Success means the target exists after the MOVE; the source is not checked.
        String from = uri.toString() + fromFolder + fileName;
        String to = uri.toString() + toFolder + newFileName;

        sardine.move(from, to);

        return sardine.exists(to);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean forceFileExtension() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getActualName(String name) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isApi() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int maxObjectsInBatch() {
        // Objects are handled one at a time; batchDelete below always throws, so callers must
        // delete files individually.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean batchDelete(String folder,
                               String filename,
                               boolean forceDelete) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStreamingProcessor() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String appendPrefix() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean preserveUrl() {
        return false;
    }
}
