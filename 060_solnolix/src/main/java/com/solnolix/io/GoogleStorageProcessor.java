/*
 * Moves files between the program and a Google Cloud Storage bucket through a jets3t
 * GoogleStorageService. connect must run first because it builds gsService, which the storage
 * operations all call. Most operations split their folder argument with getBacketAndFolder into a
 * bucket and a key prefix, and build object keys by joining that prefix and a file name. Uploads
 * can archive the source with archiveFile first and remove any temporary files in finally blocks.
 * The batch operations are not supported and throw.
 */
package com.solnolix.io;

import com.solnolix.config.SystemConfig;
import com.solnolix.resource.Resource;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.IOUtils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.UrlUtils;
import com.solnolix.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jets3t.service.Constants;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.impl.rest.httpclient.GoogleStorageService;
import org.jets3t.service.model.GSObject;
import org.jets3t.service.security.GSCredentials;

/**
 * Google Storage Processor.
 *
 */
public class GoogleStorageProcessor extends BaseCloudStorageProcessor implements SplitReceiver {
    /**
     * Name.
     */
    public static final String NAME = "Google Storage";

    /**
     * Null until connect assigns it, so every method that calls it needs connect to have run
     * first.
     */
    private GoogleStorageService gsService;

    /**
     * Checks if two Google Storage Processors are equal.
     *
     * @param toObject the object to compare to
     * @return true if two Google Cloud Storage Processors are equal, false otherwise.
     */
    @Override
    public boolean equals(Object toObject) {
        try {
            // Two processors are equal when both the bucket and the identity match.
            return toObject instanceof GoogleStorageProcessor
                    && ((GoogleStorageProcessor) toObject).getBucket().equals(getBucket())
                    && ((GoogleStorageProcessor) toObject).getIdentity().equals(getIdentity());
        } catch (Exception ex) {
            // A null bucket or identity on the compared processor ends here as not equal rather
            // than throwing.
            return false;
        }
    }

    @Override
    public void connect(String url, String user, String password, boolean passiveMode, String params, Object request) throws Exception {
        // Runs before getEndpoint is read so the base class has first handled the URL, credentials
        // and params.
        super.connect(url, user, password, passiveMode, params, request);

        String endpoint = getEndpoint();

        // Only a non-empty endpoint that differs from the jets3t default host gets custom
        // properties; otherwise the service uses its default endpoint.
        if (!Utils.isNothing(endpoint) && !Constants.GS_DEFAULT_HOSTNAME.equals(endpoint)) {
            // Build GoogleStorageService object using custom properties
            Jets3tProperties properties = new Jets3tProperties();
            // The system properties are loaded first, so the endpoint set on the next line
            // overrides any endpoint among them.
            properties.loadAndReplaceProperties(SystemConfig.instance().getSystemPropertiesAsProperties(), "jets3t.properties");
            properties.setProperty("gsservice.gs-endpoint", endpoint);
            gsService = new GoogleStorageService(
                    new GSCredentials(user, password), null, null, properties);
        } else
            gsService = new GoogleStorageService(new GSCredentials(user, password));
    }

    @Override
    public boolean delete(String folder, String filename) throws Exception {
        TypedKeyValue<String, String> folderInfo = getBacketAndFolder(folder);

        // Checking existence first means a missing object gives false instead of a failed delete;
        // with prefix docs/ and name a.txt the key checked and deleted is docs/a.txt.
        if (gsService.isObjectInBucket(folderInfo.getKey(), folderInfo.getValue() + filename)) {
            gsService.deleteObject(folderInfo.getKey(), folderInfo.getValue() + filename);
            return true;
        }

        return false;
    }

    /**
     * Maximum allowed number of objects to batch process by next call(s) to batchPut or batchDelete.
     *
     * @return maximum number of objects to be processed by next call(s) to <code>batchPut</code> or
     * <code>batchDelete</code>
     */
    public int maxObjectsInBatch() {
        // One object per batch, which matches the batch methods below all throwing.
        return 1;
    }

    /**
     * Batch delete is not supported; always throws.
     */
    public boolean batchDelete(String folder, String filename, boolean forceDelete) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    public void dumpOutput(OutputStream outputStream, String name) throws Exception {
        // The whole URL is used as the bucket here, unlike put, which cuts the bucket off at the
        // first slash.
        if (Utils.isNothing(getUrl()))
            throw new Exception("Bucket name cannot be null");

        TypedKeyValue<File, Boolean> ret;
        File zipped = null;
        File file = null;

        try {
            String format = getArchiveFormat();

            // archiveFile returns the file to upload and a flag; put treats the flag as whether a
            // new archive was made, and here a true flag also queues the original temp file for
            // deletion.
            ret = archiveFile(format, new File(
                    FileUtils.getTempFileNameInDataFolder(getCurrentFileName().get())));

            zipped = ret.getKey();

            if (Boolean.TRUE.equals(ret.getValue()))
                file = new File(FileUtils.getTempFileNameInDataFolder(getCurrentFileName().get()));

            GSObject s3Object = new GSObject(zipped);

            setHeaders(s3Object, null, false);

            String key = UrlUtils.stripLeadingSlash(getCurrentFileName().get());

            // When archiving changed the file name, for example by adding an archive extension,
            // the key keeps the directory part of the current name but takes the archive's file
            // name.
            if (!FilenameUtils.getName(zipped.getAbsolutePath()).equals(FilenameUtils.getName(key))) {
                String path = FilenameUtils.separatorsToUnix(FilenameUtils.getPath(key));
                key = (Utils.isNothing(path) ? "" : path + "/") + FilenameUtils.getName(zipped.getAbsolutePath());
            }

            s3Object.setKey(key);
            gsService.putObject(getUrl(), s3Object);
        } finally {
            // Both temporary files are removed even when the upload fails.
            if (zipped != null)
                zipped.delete();

            if (file != null && file.exists())
                file.delete();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream get(String fromFolder, String filename) throws Exception {
        if (Utils.isNothing(getUrl()))
            throw new Exception("Bucket name cannot be null");

        // The bucket is the whole URL and the key is the folder as adjusted by getCorrectFolder
        // followed by the file name.
        String name = FileUtils.getCorrectFolder(fromFolder) + filename;

        GSObject objectComplete = gsService.getObject(getUrl(),
                name);

        // The returned stream reads the object's content, and the caller must close it.
        return objectComplete.getDataInputStream();
    }

    public List<FileResource> getList(String folder, String filename, boolean includeFolders, int maxFiles) throws Exception {
        TypedKeyValue<String, String> folderInfo = getBacketAndFolder(folder);

        // The "/" delimiter limits the listing to objects directly under the prefix, not those in
        // deeper folders.
        GSObject[] gsObjects = gsService.listObjects(folderInfo.getKey(), folderInfo.getValue(), "/");

        if (gsObjects != null) {
            String wildcardAlgorithm = getWildcardAlgorithm();
            boolean getAllFiles = maxFiles == 0;
            // Sorting is needed only for file-only listings whose wildcard algorithm FileSorter
            // says requires it.
            boolean sort = !includeFolders && FileSorter.needSort(wildcardAlgorithm);

            List<FileResource> files = new ArrayList<FileResource>();

            String key = folderInfo.getValue() + filename;

            for (GSObject gsObject : gsObjects) {
                // The pattern is matched against the full key, prefix included, so filename can
                // hold wildcards such as *.csv.
                if (!FilenameUtils.wildcardMatch(gsObject.getKey(), key))
                    continue;

                String name = FilenameUtils.getName(gsObject.getKey());

                // A key that yields no file name, such as a folder marker ending in a slash, is
                // skipped.
                if (Utils.isNothing(name))
                    continue;

                FileResource fileObject = new FileResource();
                fileObject.setName(name);
                fileObject.setPath(folderInfo.getValue());
                fileObject.setIsDirectory(false);
                fileObject.setLastModified(gsObject.getLastModifiedDate().getTime());
                fileObject.setSize(gsObject.getContentLength());

                files.add(fileObject);

                // Without sorting, collecting stops as soon as maxFiles matches are gathered; when
                // sorting, all matches are kept so FileSorter can pick which ones to return.
                if (getAllFiles || (!sort && maxFiles > 0 && files.size() == maxFiles)) {
                    break;
                }
            }

            // FileSorter.sort gets the whole match list and maxFiles whenever sorting is needed or
            // a positive limit applies.
            return getAllFiles || (!sort && maxFiles <= 0) ? files : FileSorter.sort(files, wildcardAlgorithm, maxFiles);
        }

        // Null, not an empty list, when the service returned no object array.
        return null;
    }

    public String getName() {
        return NAME;
    }

    public String getPropsWizardResource() {
        return "com/solnolix/io/google_storage.xml";
    }

    /**
     * Returns a new processor that is not connected; the proxy host and port are not applied to
     * it.
     */
    public IoProcessor getProxyIoProcessor(String proxyUrl, int proxyPort) {
        return new GoogleStorageProcessor();
    }

    public boolean mkDir(String folder) throws Exception {
        TypedKeyValue<String, String> folderInfo = getBacketAndFolder(folder);

        GSObject object = new GSObject();
        // Storage has no real directories, so the folder is made as an empty object keyed by the
        // folder prefix.
        object.setKey(folderInfo.getValue());
        return gsService.putObject(folderInfo.getKey(), object) != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IoStatus put(String toFolder, String filename, InputStream in) throws Exception {
        if (Utils.isNothing(getUrl()))
            throw new Exception("Bucket name cannot be null");

        String actualBucket = "";
        String localFolder = "";

        File zipped = null;
        GSObject s3Object = null;
        String key = null;

        boolean wasZipped = false;

        // The bucket is the URL up to its first slash; for URL media/backup the bucket is media,
        // and a file upload gets the key prefix backup/.
        int paramsPos = getUrl().indexOf("/");

        if (paramsPos <= 0)
            actualBucket = getUrl();
        else
            actualBucket = getUrl().substring(0, paramsPos);

        boolean deleteFileName = false;

        // Only file streams use the URL path and archiving; the other branches build their key
        // from toFolder alone.
        if (in instanceof FileInputStream) {
            if (paramsPos > 0)
                localFolder = getUrl().substring(paramsPos + 1) + "/";

            if (!Utils.isNothing(toFolder))
                localFolder += UrlUtils.stripLeadingSlash(toFolder);

            // Reads the private path of the FileInputStream (java.io is opened to the program at its
            // start) so the source file can be archived and uploaded from disk; in this branch the
            // stream itself is never read.
            Field field = FileInputStream.class.getDeclaredField("path");
            field.setAccessible(true);
            String path = (String) field.get(in);

            String format = getArchiveFormat();

            TypedKeyValue<File, Boolean> ret = archiveFile(format, new File(path));

            zipped = ret.getKey();
            // A true value means archiveFile made a new file, which is deleted after the upload; a
            // false value leaves the caller's source file in place.
            wasZipped = ret.getValue();

            if (zipped == null)
                return new IoStatus(false);

            s3Object = new GSObject(zipped);

            // An empty or wildcard filename takes the archive's own name; otherwise the name is
            // derived from filename and the archive path.
            key = localFolder +
                    (Utils.isNothing(filename) || FileUtils.isWildCard(filename) ? FilenameUtils.getName(zipped.getAbsolutePath()) :
                            FileUtils.getFileNameWithExtFromOtherFilename(filename, zipped.getAbsolutePath()));
        } else if (in == null)
            return new IoStatus(false);
        else {
            // if stream is not a file move data to temp unless it is a byte array stream
            if (in instanceof ByteArrayInputStream) {
                // A byte array stream is sent as is, and available() gives its remaining byte
                // count as the content length.
                s3Object = new GSObject();
                s3Object.setDataInputStream(in);
                s3Object.setContentLength(in.available());
            } else {
                // Any other stream is first copied to a temporary file, so the upload has a file
                // of known length, and the file is deleted afterwards.
                zipped = new File(FileUtils.getTempFileNameInDataFolder(null));

                try (OutputStream os = new FileOutputStream(zipped)) {
                    IOUtils.copy(in, os);
                }

                deleteFileName = true;

                s3Object = new GSObject(zipped);
            }

            key = FileUtils.getCorrectFolder(toFolder) + filename;
        }

        try {
            setHeaders(s3Object, null, false);
            s3Object.setKey(key);

            gsService.putObject(actualBucket, s3Object);

            return new IoStatus(true);
        } finally {
            // Deletes only files this method created, never the caller's original file.
            if ((wasZipped || deleteFileName) && zipped != null)
                zipped.delete();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean rename(String fromFolder, String toFolder, String filename, String toFilename) throws Exception {
        TypedKeyValue<String, String> folderInfo = getBacketAndFolder(fromFolder);

        // Returns false without renaming when the source object does not exist.
        if (gsService.isObjectInBucket(folderInfo.getKey(), folderInfo.getValue() + filename)) {
            TypedKeyValue<String, String> newFolderInfo = getBacketAndFolder(toFolder);

            // Only the key part of toFolder is used, so the renamed object stays in the source
            // bucket.
            Map<String, Object> srcToDstKeyMap = gsService.renameObject(folderInfo.getKey(),
                    folderInfo.getValue() + filename, new GSObject(newFolderInfo.getValue() + toFilename));

            // Success means the service reported at least one source-to-destination key mapping.
            return srcToDstKeyMap != null && !srcToDstKeyMap.isEmpty();
        }

        return false;
    }

    public int rank() {
        return 6;
    }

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
     * Batch put is not supported; always throws.
     */
    public IoStatus batchPut(String toFolder, String filename, InputStream in, boolean forcePut) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Enabling batch put is not supported; always throws.
     */
    public void enableBatchPut(boolean value) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Forcing batch put is not supported; always throws.
     */
    public void forceBatchPut(boolean value) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }
}
