/*
 * Adapts a Google Drive folder to the framework's file-processor contract. connect builds a Drive
 * client and takes a shared folder ID from the URL, and the path-based operations resolve their
 * paths under that folder through getIdByName, which issues one Drive list query per path segment.
 * Reads download the whole file into memory and return a byte-array stream, while writes update a
 * file in place when its path already resolves and create it otherwise. copy, get, move and put
 * pair this processor with another one, always closing the stream and calling done only after a
 * successful transfer. getOutputStream and dumpOutput share a per-thread file name, so they must
 * be called in that order on the same thread.
 */
package com.solnolix.io;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.solnolix.resource.Resource;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * IoProcessor for the GOOGLE Drive API.
 */

public class GoogleDriveProcessor implements IoProcessor, SplitReceiver {

    /**
     * Scopes requested when connect builds the credential; the full drive scope is listed
     * alongside the narrower ones.
     */
    private static final List<String> SCOPES =
            Arrays.asList("https://www.googleapis.com/auth/drive",
                    "https://www.googleapis.com/auth/drive.file",
                    "https://www.googleapis.com/auth/drive.metadata",
                    "https://www.googleapis.com/auth/drive.metadata.readonly",
                    "https://www.googleapis.com/auth/drive.readonly");

    /**
     * Name of the processor.
     */
    public static final String NAME = "Google Drive";
    /**
     * Wildcard property name.
     */
    public static final String WILDCARD_PROP = "wildcard";

    /**
     * Written by getOutputStream and read by dumpOutput; because it is per-thread, a dumpOutput on
     * a thread that never called getOutputStream reads null.
     */
    private ThreadLocal<String> currentFileName = new ThreadLocal<String>();

    /**
     * Parsed from the connect params; getWildcardAlgorithm reads it, so connect must run before
     * getList.
     */
    private Properties props;
    private Drive service;
    /**
     * Root under which the path-based operations resolve their paths, and the ID returned when a
     * resolved path is empty.
     */
    private String sharedFolderId;

    @Override
    public void connect(String url, String user, String password, boolean passiveMode, String params, Object request) throws Exception {
        props = Utils.getProperties(params);

        // The first folder segment of the URL is used as the Drive ID of the root folder; an empty
        // value aborts the connection before any credential is requested.
        sharedFolderId = FileUtils.getFirstFolderName(url);

        if (Utils.isNothing(sharedFolderId))
            throw new Exception("Shared folder ID is a required field");

        GoogleAuth googleAuth = new GoogleAuth();

        final GoogleCredential credential = googleAuth.getGoogleCredentials(user, password, SCOPES, props);

        // The builder is passed through GoogleAuth.setRootUrl before build, so every later call
        // goes through this configured client.
        service = GoogleAuth.setRootUrl(new Drive.Builder(GoogleAuth.HTTP_TRANSPORT, GoogleAuth.JSON_FACTORY, credential)
                .setApplicationName("Solnolix ETL Framework"))
                .build();
    }

    /**
     * Supplies the sort order for getList: an unset property or "Disabled" in any letter case
     * yields an empty string, which is then handed to FileSorter.needSort.
     */
    public String getWildcardAlgorithm() {
        final String wildcard = props.getProperty(WILDCARD_PROP);
        if (Utils.isNothing(wildcard))
            return "";

        return "Disabled".equalsIgnoreCase(wildcard) ? "" : wildcard;
    }

    @Override
    public IoStatus copy(
            final IoProcessor processor,
            final String fromFolder,
            final String toFolder,
            final String filename,
            final String toFilename)
            throws Exception {
        InputStream in = null;

        // Starts as not-continue so an early return when the source is missing reports failure and
        // the finally block skips done.
        IoStatus ret = new IoStatus(false);

        try {
            in = get(fromFolder, filename);

            if (in == null)
                return ret;

            ret = processor.put(toFolder, toFilename, in);
        } finally {
            if (in != null)
                in.close();

            // done runs only after the stream is closed and the destination reported continue; its
            // result replaces the continue flag.
            if (ret.isContinue())
                ret.setContinue(done());
        }

        return ret;
    }

    @Override
    public void disconnect() {
        // do nothing
    }

    @Override
    public boolean done() throws Exception {
        // do nothing
        return true;
    }

    @Override
    public IoStatus get(final IoProcessor client, final String fromFolder,
                        final String toFolder, final String filename)
            throws Exception {
        InputStream in = null;

        IoStatus ret = new IoStatus(false);

        try {
            in = get(fromFolder, filename);

            if (in == null)
                return new IoStatus(false);

            // Unlike copy, the destination keeps the source file name.
            ret = client.put(toFolder, filename, in);
        } finally {
            if (in != null)
                in.close();

            if (ret.isContinue())
                ret.setContinue(done());
        }

        return ret;
    }

    @Override
    public boolean get(final String fromFolder, final String toFolder,
                       final String filename)
            throws Exception {
        return false;
    }

    @Override
    public OutputStream getOutputStream(final String fileName) throws Exception {
        // Separators become forward slashes and the shared-folder prefix is stripped before the
        // name is stored; the returned buffer holds all written bytes in memory until dumpOutput
        // uploads them.
        currentFileName.set(FileUtils.getNameWithoutPrefix(
                FilenameUtils.separatorsToUnix(fileName), sharedFolderId));

        return new ByteArrayOutputStream();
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
    public boolean move(final IoProcessor processor, final String fromFolder,
                        final String toFolder, final String filename,
                        final String toFilename)
            throws Exception {
        InputStream in = null;
        boolean ret = false;

        try {
            in = get(fromFolder, filename);

            if (in == null)
                return false;

            // The source is deleted only when the destination accepted the file, because &&
            // short-circuits; a failed put leaves the source in place.
            ret = processor.put(toFolder, toFilename, in).isContinue();

            ret = ret && delete(fromFolder, filename);
        } finally {
            if (in != null)
                in.close();

            // done runs only when both the put and the delete succeeded.
            if (ret)
                ret = done();
        }

        return ret;
    }

    @Override
    public boolean put(final IoProcessor client, final String fromFolder,
                       final String toFolder, final String filename)
            throws Exception {
        InputStream in = null;
        boolean ret = false;

        try {
            in = client.get(fromFolder, filename);

            if (in == null)
                return false;

            // Here the other processor is the source, so it is the client's done, not this one's,
            // that finishes a successful transfer.
            ret = put(toFolder, filename, in).isContinue();
        } finally {
            if (in != null)
                in.close();

            if (ret)
                ret = client.done();
        }

        return ret;
    }

    @Override
    public boolean put(final String fromFolder, final String toFolder,
                       final String filename)
            throws Exception {
        return false;
    }

    @Override
    public boolean supportsCdata() {
        return false;
    }

    @Override
    public boolean supportsFiles() {
        return true;
    }

    /**
     * @param cData
     * @return null
     */
    public InputStream get(Object cData) {
        return null;
    }

    @Override
    public boolean isDirect() {
        return false;
    }

    @Override
    public boolean delete(final String folder, final String filename) throws Exception {
        final String path = FileUtils.getNameWithoutPrefix(
                FileUtils.getNormalizedFilename(folder, filename), sharedFolderId);

        // A path that does not resolve returns false without any Drive call.
        String fileId = getIdByName(path, sharedFolderId, false, true);

        if (fileId == null)
            return false;

        try {
            service.files().delete(fileId).execute();
            return true;
        } catch (Exception ex) {
            // Drive errors are logged at level 3 and reported as false instead of being thrown to
            // the caller.
            Logger.log(3, this, "Cannot delete file " + path, ex);
            return false;
        }
    }

    @Override
    public void dumpOutput(final OutputStream outputStream, String name) throws Exception {
        // The cast requires the stream returned by getOutputStream; the folder and name come from
        // this thread's stored file name, and the status returned by put is discarded.
        try (final InputStream in = new ByteArrayInputStream(((ByteArrayOutputStream) outputStream).toByteArray())) {
            final String folder = FileUtils.getNormalizedFolderName(currentFileName.get());
            final String fileName = FilenameUtils.getName(currentFileName.get());

            put(folder, fileName, in);
        }
    }

    /**
     * Open InputStream and returns an InputStream that can be used by the other
     * processor to read file contents.
     *
     * @param fromFolder Absolute path to the file. The Absolute path always starts
     *                   with forward slash: /
     * @param filename   Name of the file to open. It cannot be null.
     * @return InputStream
     */
    @Override
    public InputStream get(final String fromFolder, final String filename) throws Exception {
        final String path = FileUtils.getNameWithoutPrefix(
                FileUtils.getNormalizedFilename(fromFolder, filename), sharedFolderId);

        // A path that does not resolve yields null, which copy, get and move treat as a missing
        // source.
        String fileId = getIdByName(path, sharedFolderId, false, true);

        if (fileId == null)
            return null;

        try (final ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

            // The whole file is downloaded into memory, and toByteArray makes a second copy for
            // the returned stream.
            service.files().get(fileId)
                    .executeMediaAndDownloadTo(outputStream);

            return new ByteArrayInputStream(outputStream.toByteArray());
        }
    }

    /**
     * Resolves a slash-separated path to a Drive ID; an empty name resolves to the shared folder
     * itself. With parse true, each nonblank segment is looked up inside the ID found for the
     * previous one, earlier segments being searched as folders; for example "a/b/c.txt" with
     * isFolder false makes three queries: folder a in parentId, folder b in a, then non-folder
     * c.txt in b. With parse false a single query finds one direct child.
     */
    private String getIdByName(final String name, final String parentId, final boolean isFolder, final boolean parse) throws Exception {
        String query = "";

        if (Utils.isNothing(name))
            return sharedFolderId;

        // Trashed items are always excluded, and the folder MIME type decides whether only folders
        // or only non-folders can match.
        final String mimeType = isFolder
                ? "trashed = false and mimeType = 'application/vnd.google-apps.folder'" :
                "trashed = false and mimeType != 'application/vnd.google-apps.folder'";

        if (!parse) {
            // escape backslashes and quotes so the name stays a literal in the query
            final String escapedName = name.replace("\\", "\\\\").replace("'", "\\'");

            query = String.format("%s and '%s' in parents and name = '%s'",
                    mimeType,
                    parentId,
                    escapedName);

            // Page size 1 with only the id field: when several children share the name, the first
            // one Drive returns is used.
            FileList fileList = service.files().list()
                    .setQ(query)
                    .setPageSize(1)
                    .setFields("files(id)")
                    .setSpaces("drive")
                    .execute();

            // No match resolves to null.
            if (fileList == null || fileList.isEmpty() || fileList.getFiles().isEmpty()) {
                return null;
            }

            return fileList.getFiles().get(0).getId();
        }

        final String[] tokens = name.split(Utils.str2Regexp("/"));

        String id = parentId;

        for (int index = 0; index < tokens.length; index++) {
            String token = tokens[index];

            // Empty tokens from a leading or doubled slash are skipped, so "/a//b" resolves like
            // "a/b".
            if (Utils.isNothing(token))
                continue;

            id = getIdByName(token, id, isFolder ||
                    index < (tokens.length - 1), false);
        }

        return id;
    }

    /**
     * Returns files in the given folder using a wildcard pattern.
     *
     * @param folder            Absolute path to the folder. The Absolute path always starts
     *                          with forward slash: /
     * @param filename          Wildcard pattern to filter out files.
     * @param includeFolders    Indicates if to include folder into result list
     * @param maxFiles          Max number of files to return. The acceptable values are:
     *                          <p>
     *                          -1 - return all files;
     *                          0 - test functionality, return only one file;
     *                          any number greater than zero - return this number of files.
     * @return List of the FileResource object, or null if no file matches.
     */
    @Override
    public List<FileResource> getList(final String folder, final String filename,
                                      final boolean includeFolders, final int maxFiles) throws Exception {

        final String path = FileUtils.getNameWithoutPrefix(FileUtils.getNormalizedFolderName(folder), sharedFolderId);

        // The folder path is resolved with every segment treated as a folder.
        String folderId = getIdByName(path, sharedFolderId, true, true);

        List<FileResource> files = null;

        // The query always excludes folders and matches only direct children of folderId;
        // includeFolders changes nothing but whether sorting is applied.
        String query = String.format("trashed = false and mimeType != 'application/vnd.google-apps.folder' and '%s' in parents", folderId);

        Drive.Files.List request = service.files().list()
                .setQ(query)
                .setFields("files(id,name,parents,size,modifiedTime)")
                .setSpaces("drive");

        String orderBy = getWildcardAlgorithm();

        // maxFiles 0 is a test call that stops at the first match and is never sorted.
        boolean isTest = maxFiles == 0;

        // When sorting is needed, every page is read so the sorter sees the full set before
        // maxFiles is applied.
        boolean needSort = !includeFolders && FileSorter.needSort(orderBy);

        pages:
        do {
            FileList allFiles = request.execute();
            // The next page token is set before the empty check, so the continue jumps to the loop
            // condition and an empty page still advances to the next one.
            request.setPageToken(allFiles != null ? allFiles.getNextPageToken() : null);

            if (allFiles == null || allFiles.isEmpty())
                continue;

            // The list stays null until a non-empty page arrives, which lets the method return
            // null when nothing is listed.
            if (files == null)
                files = new ArrayList<FileResource>();

            for (File file : allFiles.getFiles()) {
                // When the folder did not resolve, only items without parents are kept.
                if (folderId == null && !(file.getParents() == null))
                    continue;

                // The file name is matched against the filename argument as a wildcard pattern.
                if (!FilenameUtils.wildcardMatch(file.getName(), filename))
                    continue;

                FileResource fileResource = new FileResource();
                fileResource.setId(file.getId());
                fileResource.setName(file.getName());
                fileResource.setPath(folder);
                fileResource.setSize(file.getSize() != null ? file.getSize().longValue() : 0);
                fileResource.setLastModified(file.getModifiedTime() != null ? file.getModifiedTime().getValue() : 0);

                files.add(fileResource);

                // Without sorting the loop stops once maxFiles matches exist; for example maxFiles
                // 5 leaves the pages after the fifth match unread.
                if (isTest || (!needSort && maxFiles > 0 && files.size() == maxFiles))
                    break pages;
            }
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);

        // An empty or null result gives null; otherwise FileSorter.sort runs unless this is a test
        // call or the call has neither sorting nor a positive limit, as with maxFiles -1 and an
        // empty order, where the list is returned as collected.
        return files != null && !files.isEmpty()
                ? (!isTest && (needSort || maxFiles > 0)
                ? FileSorter.sort(files, orderBy, maxFiles)
                : files) : null;
    }

    /**
     * Returns name of the processor.
     *
     * @return name of the processor
     */
    public String getName() {
        return NAME;
    }

    /**
     * Returns name of the properties wizard resource xml file. This file
     * contains definition of the properties wizard dialog that will be used
     * in various part of the framework to get properties of the processor.
     *
     * @return properties wizard resource xml file.
     */
    @Override
    public String getPropsWizardResource() {
        return "com/solnolix/io/googledrive.xml";
    }

    @Override
    public IoProcessor getProxyIoProcessor(final String proxyUrl, final int proxyPort) {
        // Returns a new instance with no client or properties, which must be connected before use.
        return new GoogleDriveProcessor();
    }

    @Override
    public boolean mkDir(final String folder) throws Exception {
        // Unlike the other operations, the folder is not normalized before the shared-folder
        // prefix is stripped.
        final String path = FileUtils.getNameWithoutPrefix(folder, sharedFolderId);

        String id = getIdByName(path, sharedFolderId, true, true);

        // An existing folder counts as success without creating anything.
        if (!Utils.isNothing(id))
            return true;

        String parentFolder = FileUtils.getParentFolderName(path);
        // Only the last segment is created, so the parent must already exist; an empty parent
        // means the new folder goes directly under the shared folder.
        String parentId = Utils.isNothing(parentFolder) ?
                sharedFolderId : getIdByName(parentFolder, sharedFolderId, true, true);

        if (parentId == null)
            return false;

        File fileMetadata = new File();
        fileMetadata.setName(FileUtils.getActualFolderName(path));
        fileMetadata.setMimeType("application/vnd.google-apps.folder");
        fileMetadata.setParents(Arrays.asList(parentId));

        return service.files().create(fileMetadata)
                .setFields("id, name")
                .execute() != null;
    }

    @Override
    public IoStatus put(String toFolder, final String filename,
                    final InputStream in)
            throws Exception {
        // URLConnection.guessContentTypeFromStream needs a stream that supports mark and gives
        // null when it cannot tell the type; the byte-array streams produced by this class support
        // mark.
        final AbstractInputStreamContent uploadStreamContent = new InputStreamContent(
                URLConnection.guessContentTypeFromStream(in), in);

        String fullName = FileUtils.getNameWithoutPrefix(FileUtils.getNormalizedFilename(toFolder, filename), sharedFolderId);
        // toFolder is replaced by the directory part of the prefix-stripped full name, so the
        // parent is looked up relative to the shared folder.
        toFolder = FilenameUtils.getPath(fullName);

        String fileId = getIdByName(fullName, sharedFolderId, false, true);

        File file = null;

        File fileMetadata = new File();
        fileMetadata.setName(filename);

        // An existing file has its content and name updated in place under the same ID; otherwise
        // a new file is created under the resolved parent folder.
        if (fileId == null) {
            String parentId = getIdByName(toFolder, sharedFolderId, true, true);
            fileMetadata.setParents(Arrays.asList(parentId));

            file = service.files().create(fileMetadata, uploadStreamContent)
                    .setFields("id, webContentLink, webViewLink, parents")
                    .execute();

        } else
            file = service.files().update(fileId, fileMetadata, uploadStreamContent).execute();

        // The status continues only when Drive returned the created or updated file.
        return new IoStatus(file != null);
    }

    @Override
    public int rank() {
        return 8;
    }

    @Override
    public boolean rename(final String fromFolder, final String toFolder, final String filename,
                          final String toFilename) throws Exception {
        // Renaming always throws; move does the equivalent by downloading, uploading and deleting.
        throw new Exception("Rename is not supported. Use move instead");
    }

    @Override
    public boolean forceFileExtension() {
        return true;
    }

    @Override
    public String getActualName(final String name) {
        //no op
        return null;
    }

    @Override
    public boolean isApi() {
        return false;
    }

    @Override
    public int maxObjectsInBatch() {
        // Batches hold one object each, and batchDelete always throws.
        return 1;
    }

    @Override
    public boolean batchDelete(final String folder, final String filename, final boolean forceDelete) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    @Override
    public boolean isStreamingProcessor() {
        return false;
    }

    @Override
    public String appendPrefix() {
        // The slash matches the leading slash that get and getList expect on absolute paths.
        return "/";
    }

    @Override
    public boolean preserveUrl() {
        return false;
    }
}
