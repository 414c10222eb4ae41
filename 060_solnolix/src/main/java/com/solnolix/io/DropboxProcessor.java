package com.solnolix.io;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.solnolix.resource.Resource;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Dropbox processor.
 */
public class DropboxProcessor implements IoProcessor, SplitReceiver {
    public static final String NAME = "Dropbox";
    public static final String WILDCARD_PROP = "wildcard";
    public static final String ENDPOINT_PROP = "endpoint";

    private DbxClientV2 client;
    private Properties props;

    /**
     * The target file name is kept per thread, so dumpOutput() must run on the same thread that
     * called getOutputStream(). On any other thread it reads null.
     */
    private ThreadLocal<String> currentFileName = new ThreadLocal<String>();


    public DropboxProcessor() {
    }

    /**
     * Connects to dropbox site.
     *
     * @param ftpUrl        dropbox url, for example  https://api.dropboxapi.com/2/files
     * @param ftpUser       not used
     * @param ftpPassword   client's access token, for example: YOUR_ACCESS_TOKEN
     * @param isFtpPassive  not used
     * @param ftpParams     Properties in the following format:
     *                      prop1=val1|prop2=val2
     *                      wildcard - wildcard algorithm name. Optional.
     *                      endpoint - URL of the API host to use instead of Dropbox's. Optional.
     * @param sessionParams not used
     * @throws Exception
     */
    public void connect(String ftpUrl, String ftpUser, String ftpPassword, boolean isFtpPassive,
                        String ftpParams, Object sessionParams) throws Exception {
        props = Utils.getProperties(ftpParams);
        // ftpUser and isFtpPassive are ignored. ftpPassword is passed to the client as the access
        // token.
        // The "endpoint" param, a URL, sends all requests to that server instead of Dropbox's
        // hosts (e.g. a local stand-in); an http URL is reached without TLS.
        final String endpoint = props.getProperty(ENDPOINT_PROP, "").trim().replaceFirst("/+$", "");
        DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder("etl-framework");
        if (!Utils.isNothing(endpoint))
            builder.withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
                @Override
                protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                    return super.prepRequest(endpoint + url.replaceFirst("^https://[^/]+", ""), headers, streaming);
                }
            });
        DbxRequestConfig config = builder.build();
        client = new DbxClientV2(config, ftpPassword);
    }

    /**
     * Returns wildcard algorithm from the properties used for the bulk file operations, like get, put, etc.
     * It may have one of  the following values: Name, LastModifiedDate, Creation, NameDesc, LastModifiedDateDesc, CreationDesc, Null, Disabled
     * The file names returned from getList() may be sorted based on this algorithm.
     *
     * @return Wildcard algorithm
     */
    public String getWildcardAlgorithm() {
        // props is only set by connect(), so calling this earlier throws NullPointerException.
        final String wildcard = props.getProperty(WILDCARD_PROP);
        if (Utils.isNothing(wildcard))
            return "";

        // "Disabled" (any case) is treated the same as an unset property, which means no wildcard
        // algorithm.
        return "Disabled".equalsIgnoreCase(wildcard) ? "" : wildcard;
    }

    /**
     * Copies a file from Dropbox to other processor.
     *
     * @param otherProcessor other IO processor that corresponds to the source file system or may use other protocol
     * @param fromFolder     The root folder of the file in the source file system
     * @param toFolder       the root destination folder
     * @param filename       file name.
     * @param toFilename     destination file name.
     * @return IO status object which tells if the operation completed without errors. It also may tell if the
     * engine need to continue to the next bulk operation or to exit from the bulk execution.
     * @throws Exception
     */
    public IoStatus copy(IoProcessor otherProcessor, String fromFolder, String toFolder,
                         String filename, String toFilename)
            throws Exception {

        IoStatus ret;
        final InputStream in;

        ret = new IoStatus(false);
        in = get(fromFolder, filename);

        try {
            if (in == null)
                return ret;

            // The status from the other processor replaces the default failed status.
            ret = otherProcessor.put(toFolder, toFilename, in);
        } finally {
            if (in != null)
                in.close();
            // done() is consulted only when put() asked to continue, after the input stream is
            // closed. Its result can turn continue off.
            if (ret.isContinue())
                ret.setContinue(done());
        }

        return ret;
    }

    /**
     * Disconnects from dropbox site.
     */
    public void disconnect() {

    }

    /**
     * Called at the end of the successful bulk file operations, like get, put, etc.
     *
     * @return true if no error and false otherwise.
     * @throws Exception
     */
    @Override
    public boolean done() throws Exception {
        return true;
    }

    /**
     * Gets the content of the specified file on Dropbox and transfers it to another processor.
     *
     * @param otherProcessor other IO processor that corresponds to the source file system or may use other protocol
     * @param fromFolder     The root folder of the file in the source file system
     * @param toFolder       the root destination folder
     * @param filename       file name.
     * @return IO status object which tells if the operation completed without errors. It also may tell if the
     * engine need to continue to the next bulk operation or to exit from the bulk execution.
     * @throws Exception
     */
    public IoStatus get(IoProcessor otherProcessor, String fromFolder, String toFolder, String filename)
            throws Exception {

        IoStatus ret = new IoStatus(false);
        final InputStream in;

        in = get(fromFolder, filename);

        try {
            // A fresh failed status is returned; the finally block still runs but has no stream to
            // close.
            if (in == null)
                return new IoStatus(false);

            ret = otherProcessor.put(toFolder, filename, in);
        } finally {
            if (in != null)
                in.close();
            if (ret.isContinue())
                ret.setContinue(done());
        }

        return ret;
    }

    /**
     * Not supported.
     *
     * @return false
     * @throws Exception
     */
    public boolean get(String fromFolder, String toFolder, String filename) throws Exception {
        return false;
    }

    /**
     * Get the output stream for the file.
     *
     * @param filename file name.
     * @return output stream.
     * @throws Exception
     */
    public OutputStream getOutputStream(String filename) throws Exception {
        // Backslashes are converted so the name is usable as a Dropbox path when dumpOutput()
        // uploads to it.
        currentFileName.set(FilenameUtils.separatorsToUnix(filename));
        return new ByteArrayOutputStream();
    }

    /**
     * Tells if it is a file system processor. The engine supports relative and absolute file name modes. In the relative
     * mode the engine extracts the file path from the url for the file system processors only. IO processor for aws,
     * ftp, ftps, etc., are not file system processors.
     *
     * @return true or false.
     */
    public boolean isFileSystem() {
        return false;
    }

    /**
     * Tells if the url used with this processor should be truncated for the properties with the entity prefix.
     *
     * @return true or false.
     */
    public boolean isTruncateUrl() {
        return false;
    }

    /**
     * Moves a file from this processor to another.
     *
     * @param otherProcessor other IO processor that corresponds to the source file system or may use other protocol
     * @param fromFolder     the root source folder
     * @param toFolder       the root destination folder
     * @param filename       files name
     * @param toFilename     destination file name
     * @return true or false
     * @throws Exception
     */
    public boolean move(IoProcessor otherProcessor, String fromFolder, String toFolder,
                        String filename, String toFilename)
            throws Exception {

        boolean ret = false;
        final InputStream in;

        in = get(fromFolder, filename);
        try {
            if (in == null)
                return false;

            ret = otherProcessor.put(toFolder, toFilename, in).isContinue();
            // Short-circuits, so the source is deleted only after the destination reported
            // continue. A failed upload never removes the original.
            ret = ret && delete(fromFolder, filename);
        } finally {
            if (in != null)
                in.close();
            // done() runs only after the stream is closed and only when both the put and the
            // delete succeeded.
            if (ret)
                ret = done();
        }

        return ret;
    }

    /**
     * Transfers a file from  other processor  to this one.
     *
     * @param otherProcessor other IO processor that corresponds to the source file system or may use other protocol
     * @param fromFolder     the source folder
     * @param toFolder       the root folder
     * @param filename       files name
     * @return true or false
     * @throws Exception
     */
    public boolean put(IoProcessor otherProcessor, String fromFolder, String toFolder, String filename)
            throws Exception {

        boolean ret = false;
        final InputStream in;

        in = otherProcessor.get(fromFolder, filename);
        try {
            if (in == null)
                return false;

            ret = put(toFolder, filename, in).isContinue();
        } finally {
            if (in != null)
                in.close();
            // Here the other processor is the source, so its done() decides the result, not this
            // processor's.
            if (ret)
                ret = otherProcessor.done();
        }

        return ret;
    }

    /**
     * Not supported.
     *
     * @return false
     * @throws Exception
     */
    public boolean put(String fromFolder, String toFolder, String filename) throws Exception {
        return false;
    }

    /**
     * Is used for situations when XML is embedded by CDATA directive into other XML document.
     *
     * @return true or false.
     */
    public boolean supportsCdata() {
        return false;
    }

    /**
     * Tells if it works with files at all.
     *
     * @return true or false.
     */
    public boolean supportsFiles() {
        return true;
    }

    /**
     * Tells if this is a direct processor or not. Direct processor sends the stream to the server rather than
     * writes it to the file.
     *
     * @return true or false.
     */
    public boolean isDirect() {
        return false;
    }

    /**
     * Not supported.
     *
     * @param cData   not used
     * @return null.
     */
    public InputStream get(Object cData) {
        return null;
    }

    /**
     * Deletes the specified file on Dropbox.
     *
     * @param fromFolder   remote folder
     * @param filename     file name
     * @return  true or false
     * @throws Exception
     */
    public boolean delete(String fromFolder, String filename) throws Exception {

        // Errors are logged at level 3 and turned into false rather than thrown. rename, mkDir and
        // put let Dropbox errors propagate instead.
        final String fullName = FileUtils.getNormalizedFilename(fromFolder, filename);
        try {
            client.files().deleteV2(fullName);
            return true;
        } catch (Exception ex) {
            Logger.log(3, this, "Cannot delete file " + fullName, ex);
            return false;
        }
    }

    /**
     * The engine calls this method at the end of the report execution to send the report's output to the destination.
     * Uploads the buffered output to the file set by getOutputStream().
     *
     * @param outputStream output stream with the report output
     * @param params       different params.
     * @throws Exception
     */
    public void dumpOutput(OutputStream outputStream, String params) throws Exception {

        // The cast only works with the stream returned by getOutputStream(); any other
        // OutputStream type throws ClassCastException. The whole report is held in memory and
        // uploaded in one request.
        client.files().uploadBuilder(currentFileName.get())
                .uploadAndFinish(new ByteArrayInputStream(((ByteArrayOutputStream) outputStream).toByteArray()));
    }

    /**
     * Gets the file from the site.
     *
     * @param fromFolder remote folder
     * @param filename   file name
     * @return input stream or null.
     * @throws Exception
     */
    @Override
    public InputStream get(String fromFolder, String filename) throws Exception {

        final String fullName = FileUtils.getNormalizedFilename(fromFolder, filename);
        // The whole file is downloaded into memory before returning. The returned stream reads its
        // own byte array, so closing the buffer here does not affect it. Download errors propagate
        // instead of producing null.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            client.files().downloadBuilder(fullName).download(outputStream);

            return new ByteArrayInputStream(outputStream.toByteArray());
        }
    }

    /**
     * Returns the list of file names in the folder.
     *
     * @param folder         folder
     * @param wildcard       file name mask for wildcard matching
     * @param includeFolders returns folders as well or not. If false, the processor should check if the path does not
     *                       contain "/" - this is how folders are represented in, for example, Amazon S3 URLs.
     * @param maxFiles       max number of files in result. If -1 - all files should be returned
     * @return  list of file names or null
     * @throws Exception
     */
    public List<FileResource> getList(String folder, String wildcard, boolean includeFolders, int maxFiles) throws Exception {
        final String listFolder = FileUtils.getNormalizedFolderName(folder);
        List<FileResource> ret = null;
        ListFolderResult result = client.files().listFolder(listFolder);
        final String wildcardAlgorithm = getWildcardAlgorithm();
        final boolean isTest = (maxFiles == 0);
        // Sorting is considered only when folders are excluded and the wildcard algorithm asks for
        // it.
        final boolean needSort = !includeFolders && FileSorter.needSort(wildcardAlgorithm);

        if (result != null) {
            ret = new ArrayList<FileResource>();

            pages:
            while (true) {
                for (Metadata metadata : result.getEntries()) {
                    // Only FileMetadata entries are collected, so folders and deleted entries
                    // never appear in the result whatever includeFolders is. That flag only
                    // affects whether sorting is considered.
                    if (metadata instanceof FileMetadata) {
                        if (!FilenameUtils.wildcardMatch(metadata.getName(), wildcard))
                            continue;

                        FileResource fileResource = new FileResource();
                        FileMetadata filemetadata = (FileMetadata) metadata;

                        fileResource.setName(metadata.getName());
                        fileResource.setPath(listFolder);
                        // Server modification time, as milliseconds since the epoch.
                        fileResource.setLastModified(filemetadata.getServerModified().getTime());
                        fileResource.setSize(filemetadata.getSize());

                        ret.add(fileResource);

                        // This parses as isTest || (!needSort && maxFiles > 0 && size ==
                        // maxFiles). A test call (maxFiles == 0) stops after the first match. When
                        // sorting is needed, no early stop is made here because the cap is left to
                        // FileSorter.sort.
                        if (isTest || !needSort && (maxFiles > 0 && ret.size() == maxFiles))
                            break pages;

                    }
                }

                // Dropbox pages folder listings; the cursor of the previous page fetches the next
                // one until getHasMore() is false.
                if (result.getHasMore()) {
                    result = client.files().listFolderContinue(result.getCursor());
                } else {
                    break;
                }
            }
        }

        // An empty result returns null, not an empty list. Test calls and unsorted unlimited calls
        // (maxFiles -1) return the list in listing order. Every other case goes through
        // FileSorter.sort with the algorithm and maxFiles, including an unsorted call with
        // maxFiles 5.
        return ((ret == null || ret.isEmpty()) ? null :
                ((isTest || (!needSort && maxFiles < 0)) ? ret : FileSorter.sort(ret, wildcardAlgorithm, maxFiles)));
    }

    /**
     * Returns the name of this processor
     *
     * @return Dropbox
     */
    public String getName() {
        return NAME;
    }

    /**
     * Returns the name of the object editor that can be used for the properties.
     *
     * @return object properties wizard or properties moving editor.
     */
    public String getPropsWizardResource() {
        return "com/solnolix/io/dropbox.xml";
    }

    /**
     * Not used.
     *
     * @param host not used.
     * @param port not used.
     * @return IoProcessor
     */
    public IoProcessor getProxyIoProcessor(String host, int port) {
        // Host and port are ignored. The new instance is unconnected and needs connect() before
        // use.
        return new DropboxProcessor();
    }

    /**
     * Creates a directory on Dropbox.
     *
     * @param folder folder name.
     * @return true or false
     * @throws Exception
     */
    public boolean mkDir(String folder) throws Exception {
        final String fullName = FileUtils.getNormalizedFilename(folder, "");

        // A folder that already exists counts as made; the root always does (Dropbox takes no "/").
        if ("/".equals(fullName))
            return true;

        if (!exists(fullName))
            client.files().createFolderV2(fullName);

        // Success is confirmed by a separate metadata lookup, which costs a second request.
        return exists(fullName);
    }

    /**
     * Puts the file's input stream to Dropbox.
     *
     * @param folder remote folder
     * @param name   file name
     * @param in     input stream
     * @return IoStatus
     * @throws Exception
     */
    @Override
    public IoStatus put(String folder, String name, InputStream in) throws Exception {
        final String fullName = FileUtils.getNormalizedFilename(folder, name);

        client.files().uploadBuilder(fullName).uploadAndFinish(in);

        // The returned status reflects whether the file can be found after the upload, not just
        // that the upload call returned.
        return new IoStatus(exists(fullName));
    }

    /**
     * Checks if the specified input exists in the site.
     *
     * @param fullName full path to the file or folder.
     * @return true or false
     */
    public boolean exists(String fullName) {
        // Any failure, including network or authorization errors, is reported as "does not exist".
        try {
            Metadata metadata = client.files().getMetadata(fullName);

            return (metadata != null);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Priority of the processor, in case more than one can be used for some protocols.
     */
    public int rank() {
        return 8;
    }

    /**
     * Renames a file using the original file folder.
     *
     * @param fromFolder  original folder, the folder from where the file should be taken, for example
     *                    d:\export\events
     * @param toFolder    the folder where the file should be moved to, it may be the same as fromFolder, for example
     *                    d:\export\archive
     * @param filename    old file name
     * @param toFilename  new file name
     * @return true or false.
     */
    public boolean rename(String fromFolder, String toFolder, String filename, String toFilename) throws Exception {
        final String sourceFullName = FileUtils.getNormalizedFilename(fromFolder, filename);
        final String destFullName = FileUtils.getNormalizedFilename(toFolder, toFilename);

        client.files().moveV2(sourceFullName, destFullName);

        // The result comes from a metadata lookup on the destination after the move.
        return exists(destFullName);
    }

    /**
     * Tells if the report extension should be forced to the this processor format or the output gets the report's
     * archive-compress-type extension.
     *
     * @return true or false
     */
    public boolean forceFileExtension() {
        return true;
    }

    @Override
    public String getActualName(String name) {
        // Always null; no name mapping is done for Dropbox.
        return null;
    }

    /**
     * Not supported.
     */
    public boolean isApi() {
        return false;
    }

    /**
     * Returns 1 to enforce deletion of one file at a time.
     */

    public int maxObjectsInBatch() {
        // Callers should send one object per delete call.
        return 1;
    }

    /**
     * Batch delete is not supported.
     */

    public boolean batchDelete(String fromFolder, String filename, boolean includeFolders) throws Exception {
        // Always throws; deletion is only available through delete().
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Tells if this is a streaming processor:
     * 1) if rest supports the upload of the files by chunks
     * 2) does the rest support downloading the response from the endpoint in the chunks and then combine.
     * If it does, then the streaming use the output stream provided by this processor.
     */

    public boolean isStreamingProcessor() {
        return false;
    }

    /**
     * If the folder is different then the one in root then it should append it. For example
     * if the folder is follow/trains, the actual url should be the root url followed by
     * /follow/trains.
     * appendPrefix return the first part after the domain name,
     * for example for AWS S3 it will be '/'
     *
     * @return An appenderPrefix
     */

    public String appendPrefix() {
        return "/";
    }

    @Override
    public boolean preserveUrl() {
        return false;
    }
}
