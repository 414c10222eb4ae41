package com.solnolix.io;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.CopyStatus;
import com.microsoft.azure.storage.blob.ListBlobItem;
import com.solnolix.config.SystemConfig;
import com.solnolix.resource.Resource;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.IOUtils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

/**
 * AzureStorageProcessor is used to upload/download, list, rename and delete blobs at Azure Storage
 */
public class AzureStorageProcessor implements IoProcessor, SplitReceiver {
    /**
     * Name of the processor
     */
    public static final String NAME = "Azure Storage";

    public static final String WILDCARD_PROP = "wildcard";

    /**
     * Property to get archive format: zip, gzip or null if no archive should be used.
     */
    public static final String ARCHIVE_FORMAT_PROP = "archiveformat";

    /**
     * zip archive format
     */
    public static final String ZIP_FORMAT = "zip";

    /**
     * gzip archive format
     */
    public static final String GZIP_FORMAT = "gzip";

    public static final String ENDPOINT_PROP = "endpoint";

    //current file name
    private ThreadLocal<String> currentFileName = new ThreadLocal<String>();

    //bucket
    private String bucket;

    //query parameters
    private String parameters;

    //parameters converted to properties
    private Properties props;

    //Azure blob client
    private CloudBlobClient blobClient;
    //Azure container
    private CloudBlobContainer container;
    //identity
    private String identity;

    @Override
    public boolean equals(Object toObject) {
        try {
            // Any exception, such as getBucket throwing on an empty url or a null identity, makes
            // the processors unequal instead of propagating.
            return toObject instanceof AzureStorageProcessor
                    && ((AzureStorageProcessor) toObject).getBucket()
                    .equals(getBucket())
                    && ((AzureStorageProcessor) toObject).getIdentity()
                    .equals(getIdentity());
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Gets current file name.
     *
     * @return current file name
     */
    public ThreadLocal<String> getCurrentFileName() {
        return currentFileName;
    }

    /**
     * Url is the same as bucket (container).
     * The format is: mybucket/folder1
     * @return bucket name
     */
    public String getUrl() {
        return bucket;
    }

    /**
     * Gets query parameters
     *
     * @return query parameters
     */
    public String getParameters() {
        return parameters;
    }

    /**
     * Extracts the key/value pairs whose keys start with the given prefix. The prefix is
     * removed from the names and the values are resolved using the application folders.
     *
     * @param prefix prefix
     * @return list of the key/value pairs
     */
    public List<TypedKeyValue<String, String>> getKeyValues(String prefix) {
        List<TypedKeyValue<String, String>> list = null;
        if (!Utils.isNothing(parameters)) {
            LinkedHashMap<String, String> props = Utils.getPropertiesMap(parameters, false);

            if (props != null && !props.isEmpty()) {
                list = new ArrayList<TypedKeyValue<String, String>>();
                for (String key : props.keySet()) {
                    // The prefix is removed from each matching key: with prefix "meta." the key
                    // "meta.owner" yields the name "owner".
                    if (key.startsWith(prefix)) {
                        String name = key.substring(prefix.length());
                        String value = SystemConfig.instance().getPathUsingAppFolders(props.get(key));
                        list.add(new TypedKeyValue(name, value));
                    }
                }
            }
        }

        return list;
    }

    /**
     * Archives file.
     *
     * @param file input file
     * @return archived file and true if it was archived, else the original file and false
     * @throws Exception exception
     */
    public TypedKeyValue<File, Boolean> archiveFile(File file) throws Exception {
        // Returns the flag so callers know a new file was created that they must delete. With no
        // format, or an unknown one, the original file is returned unchanged.
        String format = getArchiveFormat();
        String zipName = null;
        if (ZIP_FORMAT.equalsIgnoreCase(format)) {
            zipName = FileUtils.getFilename(
                    FilenameUtils.getBaseName(file.getAbsolutePath()),
                    FilenameUtils.getFullPath(file.getAbsolutePath()),
                    ".zip", true);
            FileUtils.zip(zipName, false, null, null,
                    new String[]{file.getAbsolutePath()});

            File ret = new File(zipName);

            // Existence is checked because the zip helper is not relied on to report a failed
            // archive.
            if (!ret.exists())
                throw new Exception(FilenameUtils.getName(zipName)
                        + " wasn't created");

            return new TypedKeyValue(ret, true);
        } else if (GZIP_FORMAT.equalsIgnoreCase(format)) {
            zipName = FileUtils.getFilename(
                    FilenameUtils.getBaseName(file.getAbsolutePath()),
                    FilenameUtils.getFullPath(file.getAbsolutePath()),
                    ".gz", true);
            FileUtils.gzipFile(file.getAbsolutePath(), zipName);

            File ret = new File(zipName);

            if (!ret.exists())
                throw new Exception(FilenameUtils.getName(zipName)
                        + " wasn't created");

            return new TypedKeyValue(ret, true);
        } else
            return new TypedKeyValue(file, false);
    }


    /**
     * Connects to the Azure storage and creates the container if it does not exist.
     *
     * @param url         bucket (container) name
     * @param user        storage account name
     * @param password    storage account key
     * @param passiveMode is not used in this processor
     * @param params      query parameters
     * @param request     is not used in this processor
     * @throws Exception exception
     */
    public void connect(String url, String user, String password, boolean passiveMode, String params, Object request) throws Exception {
        this.bucket = url;

        // An empty url becomes "", and getBucket then throws "Container name cannot be null"
        // before any container is opened.
        if (Utils.isNothing(this.bucket))
            this.bucket = "";
        this.parameters = params;
        this.props = Utils.getProperties(this.parameters);

        // The identity holds the account name and key, and equals compares it to tell accounts
        // apart.
        setIdentity(Utils.makeString(user) + "|" + Utils.makeString(password));

        // The protocol comes from the "endpoint" property and defaults to https. An endpoint given as
        // a URL is the blob service endpoint (e.g. a local stand-in), its scheme the protocol.
        final String endpoint = getEndpointProtocol();
        final int scheme = endpoint.indexOf("://");
        final String storageConnectionString =
                String.format("DefaultEndpointsProtocol=%s;AccountName=%s;AccountKey=%s", scheme > 0 ? endpoint.substring(0, scheme) : endpoint, user, password)
                        + (scheme > 0 ? ";BlobEndpoint=" + endpoint : "");

        CloudStorageAccount storageAccount = CloudStorageAccount.parse(storageConnectionString);
        blobClient = storageAccount.createCloudBlobClient();
        container = blobClient.getContainerReference(getBucket());
        // Creates the container on first connect, so later uploads need no existence check.
        container.createIfNotExists();
    }

    /**
     * How to order the files if more than one file matches.
     * Returns an empty string if the property is not set or is 'Disabled'.
     *
     * @return wildcard algorithm
     */
    public String getWildcardAlgorithm() {
        // props is set only by connect, so this and the other property getters need a prior
        // connect.
        String wildcard = props.getProperty(WILDCARD_PROP);

        if (Utils.isNothing(wildcard))
            return "";

        return "Disabled".equalsIgnoreCase(wildcard) ? "" : wildcard;
    }

    /**
     * Https or http protocol, or the URL of the blob service endpoint. The default is Https
     *
     * @return endpoint protocol.
     */
    public String getEndpointProtocol() {
        String endpoint = Utils.makeString(props.getProperty(ENDPOINT_PROP)).trim();

        if (Utils.isNothing(endpoint))
            return "https";

        return endpoint;
    }


    /**
     * Archive format: zip, gzip or null if no archive should be used.
     *
     * @return archive format
     */
    public String getArchiveFormat() {
        return props.getProperty(ARCHIVE_FORMAT_PROP);
    }

    /**
     * Copy file or object from the server to another server.
     *
     * @param processor  instance of the IoProcesor to connect to
     * @param fromFolder remote folder
     * @param toFolder   folder where the file or object needs to be copied
     * @param filename   file or object name
     * @param toFilename destination file or object name
     * @return status of the operation
     * @throws Exception exception
     */
    public IoStatus copy(IoProcessor processor, String fromFolder, String toFolder, String filename, String toFilename) throws Exception {
        InputStream in = null;
        IoStatus ret = new IoStatus(false);
        try {
            in = get(fromFolder, filename);
            if (in == null) return ret;

            ret = processor.put(toFolder, toFilename, in);
        } finally {
            if (in != null)
                in.close();

            // done() is called only when the transfer reported success, and its result becomes the
            // final status.
            if (ret.isContinue())
                ret.setContinue(done());
        }

        return ret;
    }

    /**
     * Disconnects from remote server
     */
    public void disconnect() {
    }

    /**
     * Called when the current batch is done.
     *
     * @return always true
     * @throws Exception exception
     */
    @Override
    public boolean done() throws Exception {
        return true;
    }

    /**
     * Copy file or object from the server to another processor.
     *
     * @param client     instance of the IoProcesor to connect to
     * @param fromFolder remote folder
     * @param toFolder   folder where the file or object needs to be copied
     * @param filename   file or object name
     * @return status of the operation
     * @throws Exception exception
     */
    public IoStatus get(IoProcessor client, String fromFolder, String toFolder, String filename) throws Exception {
        InputStream in = null;
        IoStatus ret = new IoStatus(false);
        try {
            in = get(fromFolder, filename);
            // A missing source gives a failed status without calling the destination.
            if (in == null) return new IoStatus(false);

            ret = client.put(toFolder, filename, in);
        } finally {
            if (in != null)
                in.close();

            if (ret.isContinue())
                ret.setContinue(done());
        }

        return ret;
    }

    /**
     * Not supported by this processor.
     *
     * @param fromFolder remote folder
     * @param toFolder   folder where the file or object needs to be copied
     * @param filename   file or object name
     * @return always false
     * @throws Exception exception
     */
    public boolean get(String fromFolder, String toFolder, String filename) throws Exception {
        return false;
    }

    /**
     * Because bucket passed as URL use this method to get actual bucket name and folder.
     *
     * @param folder folder
     * @return actual bucket name and folder
     * @throws Exception exception
     */
    public TypedKeyValue<String, String> getBacketAndFolder(String folder) throws Exception {
        if (Utils.isNothing(bucket))
            throw new Exception("Container name cannot be null");

        String actualBucket = "";
        String theFolder = "";

        // Only the part before the first slash is the container; the rest is a folder prefix. For
        // "mybucket/folder1" the container is "mybucket" and the folder is "folder1/". A leading
        // slash (index 0) leaves the whole string as the container name.
        int index = bucket.indexOf("/");
        if (index <= 0)
            actualBucket = bucket;
        else {
            actualBucket = bucket.substring(0, index);
            theFolder = bucket.substring(index + 1) + "/";
        }

        // A folder already contained in the url, or a url with a wildcard, replaces the url
        // folder. Otherwise it is prepended: folder "sub/" with url "mybucket/folder1" gives
        // "sub/folder1/".
        if (!Utils.isNothing(folder)) {
            if (bucket.contains(folder) || FileUtils.hasWildCard(bucket))
                theFolder = folder;
            else
                theFolder = folder + theFolder;
        }

        if (!Utils.isNothing(theFolder)) {
            theFolder = theFolder.trim();

            // Ensures a trailing slash so callers can append a blob name directly, e.g. "folder1"
            // becomes "folder1/".
            if (theFolder.lastIndexOf("/") != theFolder.length() - 1)
                theFolder = theFolder + "/";
        }

        return new TypedKeyValue(actualBucket, theFolder);
    }

    /**
     * Gets current bucket.
     *
     * @return bucket
     * @throws Exception exception
     */
    public String getBucket() throws Exception {
        TypedKeyValue<String, String> backetAndFolder = getBacketAndFolder("");
        return backetAndFolder.getKey();
    }

    /**
     * Gets OutputStream, because files are used this function just returns
     * FileOutputStream. The file store in the Data folder.
     *
     * @param fileName file name
     * @return OutputStream
     * @throws Exception exception
     */
    public OutputStream getOutputStream(String fileName) throws Exception {
        currentFileName.set(fileName);
        return new FileOutputStream(FileUtils.getTempFileNameInDataFolder(fileName));
    }

    /**
     * The IO processor is/or not is file system.
     *
     * @return true if file system, else false
     */
    public boolean isFileSystem() {
        return false;
    }

    /**
     * Should the destination file name be truncated and removed from the url
     *
     * @return true
     */
    public boolean isTruncateUrl() {
        return true;
    }

    /**
     * Copy file or object from the server to another server and delete original file or object.
     *
     * @param processor  instance of the IoProcesor to connect to
     * @param fromFolder remote folder
     * @param toFolder   folder where the file or object needs to be copied
     * @param filename   file or object name
     * @param toFilename destination file or object name
     * @return true is success and false if failure
     * @throws Exception exception
     */
    public boolean move(IoProcessor processor, String fromFolder, String toFolder, String filename, String toFilename) throws Exception {
        // Two processors are equal when container and account name plus key match. A move within
        // the same account becomes a server-side rename instead of a download and upload.
        if (this.equals(processor))
            return rename(fromFolder, toFolder, filename, toFilename);

        InputStream in = null;
        boolean ret = false;
        try {
            in = get(fromFolder, filename);
            if (in == null) return false;

            ret = processor.put(toFolder, toFilename, in).isContinue();

            // The source is deleted only when the destination accepted the data.
            ret = ret && container.getBlockBlobReference(fromFolder + filename).deleteIfExists();
        } finally {
            if (in != null)
                in.close();

            if (ret)
                ret = done();
        }

        return ret;
    }

    /**
     * Copy file or object from another processor to the server.
     *
     * @param client     instance of the IoProcesor to connect to
     * @param fromFolder remote folder
     * @param toFolder   folder where the file or object needs to be copied
     * @param filename   file or object name
     * @return true is success and false if failure
     * @throws Exception exception
     */
    public boolean put(IoProcessor client, String fromFolder, String toFolder, String filename) throws Exception {
        InputStream in = null;
        boolean ret = false;
        try {
            in = client.get(fromFolder, filename);
            if (in == null) return false;

            ret = put(toFolder, filename, in).isContinue();
        } finally {
            if (in != null)
                in.close();

            // Completion is reported to the source processor, not to this one.
            if (ret)
                ret = client.done();
        }

        return ret;
    }

    /**
     * Not supported by this processor.
     *
     * @param fromFolder local folder
     * @param toFolder   folder where the file or object needs to be copied
     * @param filename   file or object name
     * @return always false
     * @throws Exception exception
     */
    public boolean put(String fromFolder, String toFolder, String filename) throws Exception {
        return false;
    }

    /**
     * Does the processor support CDATA?
     *
     * @return true if does, else false
     */
    public boolean supportsCdata() {
        return false;
    }

    /**
     * Does the processor support files?
     *
     * @return true if does, else false
     */
    public boolean supportsFiles() {
        return true;
    }

    /**
     * Does the processor want to be used directly during import/export
     *
     * @return true if does, else false
     */
    public boolean isDirect() {
        return false;
    }

    /**
     * Gets object for the cdata.
     *
     * @return null for this processor because it does not support cdata
     */
    public InputStream get(Object cData) {
        return null;
    }

    /**
     * Delete file from the server.
     *
     * @param folder   folder
     * @param filename file name
     * @return true if file was deleted
     * @throws Exception exception
     */
    public boolean delete(String folder, String filename) throws Exception {
        TypedKeyValue<String, String> backetAndFolder = getBacketAndFolder(folder);

        String theFolder = FilenameUtils.getFullPath(backetAndFolder.getValue());

        // A folder resolved to a wildcard pattern is dropped, so the name is deleted from the
        // container root.
        if (FileUtils.isWildCard(theFolder))
            theFolder = "";

        CloudBlockBlob blob = container.getBlockBlobReference(theFolder + filename);
        return blob.deleteIfExists();
    }


    /**
     * Uploads the temporary file created for the current file name to the server
     * and deletes the temporary files.
     *
     * @param outputStream OutputStream (file OutputStream as example)
     * @param name         file name
     * @throws Exception exception
     */
    public void dumpOutput(OutputStream outputStream, String name) throws Exception {

        if (Utils.isNothing(getUrl()))
            throw new Exception("Container name cannot be null");

        // Relies on getOutputStream having set the current name on this same thread, since the
        // name is a ThreadLocal.
        TypedKeyValue<File, Boolean> fileAndFlag = archiveFile(new File(FileUtils.getTempFileNameInDataFolder(getCurrentFileName().get())));

        File tempFile = fileAndFlag.getKey();

        File actualFile = null;

        if (Boolean.TRUE.equals(fileAndFlag.getValue()))
            actualFile = new File(FileUtils.getTempFileNameInDataFolder(getCurrentFileName().get()));

        try {
            String key = getCurrentFileName().get();

            // When the file was archived, the blob takes the archive's name but keeps the folder
            // path of the current name, with separators converted to "/" as blob names require.
            if (!FilenameUtils.getName(tempFile.getAbsolutePath()).equals(FilenameUtils.getName(key))) {
                String path = FilenameUtils.separatorsToUnix(FilenameUtils.getPath(key));

                key = (Utils.isNothing(path) ? "" : path + "/") + FilenameUtils.getName(tempFile.getAbsolutePath());
            }

            CloudBlockBlob blob = container.getBlockBlobReference(key);

            try (FileInputStream fis = new FileInputStream(tempFile)) {
                blob.upload(fis, tempFile.length());
            }
        } finally {
            // Always removes the uploaded temp file or archive. When archived, the original temp
            // file is removed too, so nothing is left in the data folder.
            if (tempFile != null)
                tempFile.delete();

            if (actualFile != null && actualFile.exists())
                actualFile.delete();
        }
    }

    /**
     * Gets InputStream from remote server.
     *
     * @param fromFolder folder
     * @param filename   file name
     * @return InputStream
     * @throws Exception exception
     */
    @Override
    public InputStream get(String fromFolder, String filename) throws Exception {

        if (Utils.isNothing(getUrl()))
            throw new Exception("Container name cannot be null");

        // The name is used as fromFolder + filename without resolving the url folder, so the
        // caller supplies the full prefix with its trailing slash.
        CloudBlockBlob blob = container.getBlockBlobReference(fromFolder + filename);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            // The whole blob is buffered in memory before a stream is returned.
            blob.download(outputStream, null, null, null);
            return new ByteArrayInputStream(outputStream.toByteArray());

        } finally {
            if (outputStream != null)
                outputStream.close();
        }

    }

    /**
     * Gets list of the FileResource
     *
     * @param folder         folder
     * @param filename       file name (can contain wildcards)
     * @param includeFolders true if folders should be included
     * @param maxFiles       Max number of the files that will be returned. 0 returns only the first match,
     *                       a negative value returns all files.
     * @return list of the FileResource or null if nothing was found
     * @throws Exception exception
     */
    public List<FileResource> getList(String folder, String filename, boolean includeFolders, int maxFiles) throws Exception {
        TypedKeyValue<String, String> backetAndFolder = getBacketAndFolder(folder);

        List<FileResource> files = new ArrayList<FileResource>();
        String wildCard = backetAndFolder.getValue() + filename;
        String orderBy = getWildcardAlgorithm();
        // A maxFiles of 0 is a probe. The loop stops at the first match and the result is never
        // sorted.
        boolean isTest = maxFiles == 0;
        // When an order is requested, every match is collected and FileSorter applies the order
        // and the maxFiles limit. Otherwise the loop stops as soon as maxFiles is reached.
        boolean needSort = !includeFolders && FileSorter.needSort(orderBy);

        // Items that are not blobs, such as virtual directories, are skipped, so folders are never
        // returned even when includeFolders is true.
        for (ListBlobItem blobItem : container.listBlobs(backetAndFolder.getValue())) {
            if (blobItem instanceof CloudBlob && FilenameUtils.wildcardMatch(((CloudBlob) blobItem).getName(), wildCard)) {

                CloudBlob theBlob = (CloudBlob) blobItem;

                FileResource fileResource = new FileResource();

                fileResource.setName(FilenameUtils.getName(theBlob.getName()));
                fileResource.setPath(backetAndFolder.getValue());
                fileResource.setIsDirectory(false);
                fileResource.setLastModified(theBlob.getProperties().getLastModified().getTime());
                fileResource.setSize(theBlob.getProperties().getLength());

                files.add(fileResource);

                if (isTest || (!needSort && maxFiles > 0 && files.size() == maxFiles))
                    break;
            }
        }

        // Returns null instead of an empty list when nothing matched.
        return !files.isEmpty() ? (isTest || (!needSort && maxFiles <= 0) ? files : FileSorter.sort(files, orderBy, maxFiles)) : null;
    }

    /**
     * Gets actual processor name. The name will be displayed in the UI
     *
     * @return processor name
     */
    public String getName() {
        return NAME;
    }


    /**
     * Gets properties wizard resource.
     *
     * @return properties wizard
     */
    public String getPropsWizardResource() {
        return "com/solnolix/io/azure_storage.xml";
    }

    /**
     * Returns a new instance of this processor for the given proxy.
     *
     * @param proxyUrl  proxy url
     * @param proxyPort proxy port
     * @return new instance of the processor
     */
    public IoProcessor getProxyIoProcessor(String proxyUrl, int proxyPort) {
        // The proxy arguments are not used, and the new instance is not connected.
        return new AzureStorageProcessor();
    }

    /**
     * Creates a folder, because bucket in Azure cloud is flat, the
     * folder could be just a prefix in a file/object name. The method do nothing and
     * return true.
     *
     * @param folder folder
     * @return true
     * @throws Exception exception
     */
    public boolean mkDir(String folder) throws Exception {
        return true;
    }

    /**
     * Put file or object to a remote server.
     *
     * @param toFolder folder where the file or object needs to be put
     * @param filename file or object name
     * @param in       InputStream. A FileInputStream is archived if needed and uploaded from its file,
     *                 a ByteArrayInputStream is uploaded directly, any other stream is dumped into a
     *                 temporary file first.
     * @return IoStatus
     * @throws Exception exception
     */
    @Override
    public IoStatus put(String toFolder, String filename, InputStream in) throws Exception {
        if (Utils.isNothing(getUrl()))
            throw new Exception("Container name cannot be null");

        String folder = "";

        File file = null;
        boolean zipped = false;
        String key = null;

        // Only a file stream gets the url folder and toFolder prefix and optional archiving. Other
        // streams are stored under toFolder + filename as given, without the url folder.
        if (in instanceof FileInputStream) {
            int index = getUrl().indexOf("/");

            if (index > 0) folder = getUrl().substring(index + 1) + "/";

            // toFolder is appended as is, so it must end with "/" to act as a folder.
            if (!Utils.isNothing(toFolder))
                folder += toFolder;

            // Reads the path the stream was opened with, through reflection on a private JDK
            // field (java.io is opened to the program at its start), so the file can be archived
            // and uploaded from disk rather than read through the stream.
            Field pathField = FileInputStream.class.getDeclaredField("path");
            pathField.setAccessible(true);
            String path = (String) pathField.get(in);

            TypedKeyValue<File, Boolean> ret = archiveFile(new File(path));

            file = ret.getKey();
            zipped = ret.getValue();

            if (file == null)
                return new IoStatus(false);

            // An empty or wildcard name takes the name of the file being uploaded, the archive if
            // one was made. Otherwise the given name is used with the extension of that file, so
            // an archived upload keeps its archive extension.
            key = folder + (Utils.isNothing(filename) || FileUtils.isWildCard(filename)
                    ? FilenameUtils.getName(file.getAbsolutePath()) :
                    FileUtils.getFileNameWithExtFromOtherFilename(filename, file.getAbsolutePath()));
        } else if (in == null)
            return new IoStatus(false);

        else {
            key = toFolder + filename;
        }

        boolean tempFile = false;
        try {
            CloudBlockBlob blob = container.getBlockBlobReference(key);
            if (file != null) {

                try (FileInputStream fis = new FileInputStream(file)) {
                    blob.upload(fis, file.length());
                }
            } else {
                // A ByteArrayInputStream reports all remaining bytes through available(), so it
                // can be uploaded with a known length. Any other stream is first copied to a temp
                // file to learn its length.
                if (in instanceof ByteArrayInputStream)
                    blob.upload(in, in.available());
                else {
                    file = new File(FileUtils.getTempFileNameInDataFolder(null));

                    try (OutputStream outputStream = new FileOutputStream(file)) {
                        IOUtils.copy(in, outputStream);
                    }
                    tempFile = true;

                    try (FileInputStream fis = new FileInputStream(file)) {
                        blob.upload(fis, file.length());
                    }
                }
            }

            return new IoStatus(true);
        } finally {
            // Deletes only files this method created, the archive or the temp copy. A caller's own
            // file is never deleted, because zipped is false when it was not archived.
            if ((zipped || tempFile) && file != null)
                file.delete();
        }
    }

    /**
     * Rank of this processor.
     *
     * @return 7
     */
    public int rank() {
        return 7;
    }

    /**
     * Rename file or object by copying it to the new name and deleting the original.
     *
     * @param fromFolder remote folder
     * @param toFolder   folder where the file or object needs to be renamed
     * @param filename   file or object name
     * @param toFilename new file or object name
     * @return true is success and false if the original does not exist
     * @throws Exception exception
     */
    public boolean rename(String fromFolder, String toFolder, String filename, String toFilename) throws Exception {
        TypedKeyValue<String, String> from = getBacketAndFolder(fromFolder);
        CloudBlockBlob oldBlob = container.getBlockBlobReference(from.getValue() + filename);

        // Blob storage has no rename, so this is a server-side copy followed by deleting the
        // original. Returns false without touching anything when the original is missing.
        if (oldBlob.exists()) {
            TypedKeyValue<String, String> to = getBacketAndFolder(toFolder);
            CloudBlockBlob newBlob = container.getBlockBlobReference(to.getValue() + toFilename);
            newBlob.startCopy(oldBlob);

            // The copy is asynchronous. The state is polled every 100 ms until it leaves PENDING,
            // so this call blocks for the whole copy.
            while (newBlob.getCopyState().getStatus() == CopyStatus.PENDING) {
                Thread.sleep(100);
                // refresh the copy state from the server
                newBlob.downloadAttributes();
            }

            // Any final state other than SUCCESS throws before the delete, so the original blob is
            // kept when the copy fails.
            if (newBlob.getCopyState().getStatus() != CopyStatus.SUCCESS) {
                throw new Exception("Rename failed: " + newBlob.getCopyState().getStatus());
            }

            oldBlob.deleteIfExists();

            return true;
        } else
            return false;
    }

    /**
     * Gets identity which is the account name and the account key
     *
     * @return processor identity
     */
    public String getIdentity() {
        return identity;
    }

    /**
     * Sets processor identity
     *
     * @param identity processor identity
     */
    public void setIdentity(String identity) {
        this.identity = identity;
    }

    /**
     * Does the processor force a file extension.
     *
     * @return true if need to force, else false
     */
    public boolean forceFileExtension() {
        return true;
    }

    /**
     * Gets actual file name.
     *
     * @param name file name
     * @return null - no actual name
     */
    public String getActualName(String name) {
        return null;
    }

    /**
     * Does the processor provide programmatic api to operate with the repository?
     *
     * @return true if does, else false
     */
    public boolean isApi() {
        return false;
    }

    /**
     * How many objects can be in the batch
     *
     * @return max number of objects can be in the batch
     */
    public int maxObjectsInBatch() {
        // One object per batch, so every transfer is followed by its own done() call.
        return 1;
    }

    /**
     * Batch delete is not supported by this processor.
     *
     * @param folder      folder
     * @param filename    file name
     * @param forceDelete force delete
     * @return never returns
     * @throws Exception always, because the operation is not supported
     */
    public boolean batchDelete(String folder, String filename, boolean forceDelete) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Does the processor support streaming?
     *
     * @return true if does, else false
     */
    public boolean isStreamingProcessor() {
        return false;
    }

    /**
     * Should we append a prefix to the file name?
     *
     * @return prefix
     */
    public String appendPrefix() {
        return null;
    }

    /**
     * Should we preserve url as the file or object server destination folder.
     *
     * @return true if need to preserve the url, else false
     */
    public boolean preserveUrl() {
        return false;
    }
}
