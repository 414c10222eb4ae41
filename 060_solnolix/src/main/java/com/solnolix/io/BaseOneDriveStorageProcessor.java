/*
 * Moves files between a SharePoint-style remote store, reached through a Service built in connect,
 * and other IoProcessors. connect parses params into props and lets the subclass turn the URL into
 * the service address through getUrl, so connect must run before any method that touches service
 * or props. Each remote file path is the subclass's getFolder result, a separator, then the file
 * name, while listing maps its folder through getFolderForList instead. Uploads go either straight
 * through put(toFolder, filename, in) or in two steps, where getOutputStream records the target
 * path for the calling thread and returns an in-memory buffer that dumpOutput later sends to that
 * path. Transfers close their input stream and call done only when the transfer reported success.
 */
package com.solnolix.io;

import com.independentsoft.share.File;
import com.independentsoft.share.MoveOperation;
import com.independentsoft.share.Service;
import com.solnolix.resource.Resource;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Simple implementation of Sharepoint and OneDrive for business.
 *
 */
public abstract class BaseOneDriveStorageProcessor implements IoProcessor, SplitReceiver {
    public static final String WILDCARD_PROP = "wildcard";
    /**
     * Holds the target path from getOutputStream until dumpOutput uploads to it; being per thread,
     * concurrent threads sharing this processor each keep their own pending path.
     */
    private ThreadLocal<String> currentFileName = new ThreadLocal<String>();
    private Service service;
    protected Properties props;

    public ThreadLocal<String> getCurrentFileName() {
        return currentFileName;
    }

    abstract public String getUrl(String url, String user) throws Exception;

    abstract public String getFolder(String folder);

    abstract public String getFolderForList(String folder);

    public void connect(String url, String user, String password,
                        boolean passiveMode, String params, Object request)
            throws Exception {

        // props must be filled before getUrl runs, since SharepointProcessor's getUrl reads its
        // site property from it.
        props = Utils.getProperties(params);

        url = getUrl(url, user);
        service = new Service(url, user, password);
    }

    /**
     * Returns the sort order name taken from the wildcard property; a value Utils.isNothing
     * reports as empty, or "Disabled" in any letter case, gives "", which getList hands to
     * FileSorter.needSort.
     */
    public String getWildcardAlgorithm() {
        final String wildcard = props.getProperty(WILDCARD_PROP);

        if (Utils.isNothing(wildcard))
            return "";
        else
            return "Disabled".equalsIgnoreCase(wildcard) ? "" : wildcard;
    }

    /**
     * Copies the file to the given io processor.
     *
     * @param processor  The io processor to save the file to.
     * @param fromFolder The source folder.
     * @param toFolder   The destination folder.
     * @param filename   The name of the file being processed.
     * @param toFilename The destination name of the file.
     * @return The flag indicating whether or not the file copied successfully.
     * @throws Exception Thrown if there is a problem encountered while
     *                   transferring to the file.
     */
    public IoStatus copy(IoProcessor processor, String fromFolder,
                         String toFolder, String filename, String toFilename)
            throws Exception {
        InputStream in = null;
        // Starting from a failed status means that when get throws or returns null, the finally
        // block sees isContinue false and skips done.
        IoStatus ret = new IoStatus(false);
        try {
            in = get(fromFolder, filename);
            if (in == null)
                return ret;
            else
                ret = processor.put(toFolder, toFilename, in);
        } finally {
            if (in != null)
                in.close();
            // done runs only after a successful put, and its result replaces the continue flag of
            // the returned status.
            if (ret.isContinue())
                ret.setContinue(done());
        }
        return ret;
    }

    public void disconnect() {
    }

    /**
     * Called after the file has been copied or moved. One may want to free
     * resources here.
     *
     * @return The flag indicating whether or not the processing was successful.
     * @throws Exception Thrown if there is a problem encountered while
     *                   performing additional processing after transferring
     *                   the file.
     */
    @Override
    public boolean done() throws Exception {
        return true;
    }

    /**
     * Works like copy except that the file keeps its source name at the destination.
     */
    public IoStatus get(IoProcessor client, String fromFolder, String toFolder,
                        String filename) throws Exception {
        InputStream in = null;
        IoStatus ret = new IoStatus(false);
        try {
            in = get(fromFolder, filename);
            // A fresh failed status is returned; finally still runs, but ret is still false, so
            // done is skipped.
            if (in == null)
                return new IoStatus(false);
            else
                ret = client.put(toFolder, filename, in);
        } finally {
            if (in != null)
                in.close();
            if (ret.isContinue())
                ret.setContinue(done());
        }
        return ret;
    }

    public boolean get(String fromFolder, String toFolder, String filename)
            throws Exception {
        return false;
    }

    /**
     * Gets a native output stream. If it is not possible to obtain the native
     * stream the processor must return the stream to the in-memory based
     * ByteArrayOutputStream.
     *
     * @param fileName the name of the file to get the stream for
     * @return an output stream.
     * @throws Exception
     */
    public OutputStream getOutputStream(String fileName) throws Exception {
        fileName = FileUtils.addLastSeparator(
                getFolder(FilenameUtils.getFullPath(fileName))) + FilenameUtils.getName(fileName);
        currentFileName.set(fileName);
        // The caller writes into this buffer and must then pass it to dumpOutput on the same
        // thread, because only that call sends the bytes to the recorded path.
        return new ByteArrayOutputStream();
    }

    public boolean isFileSystem() {
        return false;
    }

    public boolean isTruncateUrl() {
        return true;
    }

    public boolean move(IoProcessor processor, String fromFolder,
                        String toFolder, String filename, String toFilename)
            throws Exception {
        // When the target is this same processor, the file is moved on the server through rename
        // rather than copied and deleted.
        if (equals(processor))
            return rename(fromFolder, toFolder, filename, toFilename);
        InputStream in = null;
        boolean ret = false;
        try {
            in = get(fromFolder, filename);
            if (in == null)
                return false;
            else
                ret = processor.put(toFolder, toFilename, in).isContinue();
            // The source is deleted only after put reported continue; delete itself either returns
            // true or throws.
            ret = ret && delete(fromFolder, filename);
        } finally {
            if (in != null)
                in.close();
            // done runs only when both put and delete succeeded, and its result becomes the return
            // value.
            if (ret)
                ret = done();
        }
        return ret;
    }

    public boolean put(IoProcessor client, String fromFolder, String toFolder,
                       String filename) throws Exception {
        InputStream in = null;
        boolean ret = false;
        try {
            in = client.get(fromFolder, filename);
            if (in == null)
                return false;
            else
                ret = put(toFolder, filename, in).isContinue();
        } finally {
            if (in != null)
                in.close();
            if (ret)
                ret = client.done();
        }
        return ret;
    }

    public boolean put(String fromFolder, String toFolder, String filename)
            throws Exception {
        return false;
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

    public boolean delete(String folder, String filename) throws Exception {
        // Success is reported as soon as deleteFile returns; a failure can only show up as an
        // exception.
        service.deleteFile(FileUtils.addLastSeparator(getFolder(folder)) + filename);
        return true;
    }

    public void dumpOutput(OutputStream outputStream, String name) throws Exception {
        // The cast requires the buffer handed out by getOutputStream; its whole content is
        // uploaded to the path that call recorded on this thread.
        try (InputStream in = new ByteArrayInputStream(((ByteArrayOutputStream) outputStream).toByteArray())) {
            service.createFile(currentFileName.get(), in, true);
        }
    }

    @Override
    public InputStream get(String fromFolder, String filename) throws Exception {
        final String fileToGet = FileUtils.addLastSeparator(getFolder(fromFolder)) + filename;
        return service.getFileStream(fileToGet);
    }

    /**
     * Lists files in the folder whose names match filename as a wildcard pattern; every entry is
     * marked as a non-directory, and includeFolders only decides whether sorting may apply.
     */
    public List<FileResource> getList(String folder, String filename,
                                      boolean includeFolders, int maxFiles) throws Exception {

        final List<FileResource> files = new ArrayList<FileResource>();
        final String wildCard = filename;

        folder = getFolderForList(folder);
        final List<File> theFiles = service.getFiles(folder);

        final String orderBy = getWildcardAlgorithm();
        // maxFiles of 0 marks a test listing that keeps only the first match.
        final boolean isTest = maxFiles == 0;

        // Sorting applies only when folders are excluded and FileSorter.needSort accepts the order
        // name from getWildcardAlgorithm.
        final boolean needSort = !includeFolders && FileSorter.needSort(orderBy);

        for (File file : theFiles) {
            if (!FilenameUtils.wildcardMatch(file.getName(), wildCard))
                continue;
            final FileResource fileResource = new FileResource();
            fileResource.setName(FilenameUtils.getName(file
                    .getName()));
            // The stored path is the folder as mapped by getFolderForList, not the caller's folder
            // argument.
            fileResource.setPath(folder);
            fileResource.setIsDirectory(false);
            fileResource.setLastModified(file.getLastModifiedTime()
                    .getTime());
            fileResource.setSize(file.getLength());
            files.add(fileResource);

            // stop after the first file in test mode, or once maxFiles is reached when no sorting is needed
            if (isTest || (!needSort && maxFiles > 0 && files.size() == maxFiles))
                break;
        }

        // No match gives null rather than an empty list. Test mode, or no sorting with maxFiles
        // below 1, returns the list as built; otherwise it goes through FileSorter.sort, e.g.
        // maxFiles 5 without sorting stops the loop at 5 matches and still passes them to sort
        // with 5, while with sorting all 8 of 8 matches are collected and sort gets 5.
        return files.isEmpty() ? null : (isTest || (!needSort && maxFiles <= 0)) ? files : FileSorter
                .sort(files, orderBy, maxFiles);
    }

    public boolean mkDir(String folder) throws Exception {
        folder = getFolder(folder);
        // Success means createFolder returned a non-null result for the mapped folder.
        return service.createFolder(folder) != null;
    }

    @Override
    public IoStatus put(String toFolder, String filename, InputStream in)
            throws Exception {
        // The continue flag is true when createFile returns non-null; the stream is not closed
        // here, so closing stays with the caller, as copy, get and move do.
        return new IoStatus(service.createFile(FileUtils.addLastSeparator(getFolder(toFolder)) + filename, in, true) != null);
    }

    public int rank() {
        return 7;
    }

    public boolean rename(String fromFolder, String toFolder, String filename,
                          String toFilename) throws Exception {
        // Both ends are mapped through getFolder and the move overwrites any existing target; the
        // result is whatever moveFile returns.
        return service.moveFile(FileUtils.addLastSeparator(getFolder(fromFolder)) + filename, FileUtils.addLastSeparator(getFolder(toFolder)) + toFilename, MoveOperation.OVERWRITE);
    }

    public boolean forceFileExtension() {
        return true;
    }

    public String getActualName(String name) {
        return null;
    }

    public boolean isApi() {
        return false;
    }

    public int maxObjectsInBatch() {
        return 1;
    }

    public boolean batchDelete(String folder, String filename,
                               boolean forceDelete) throws Exception {
        // Batch deletion always fails with the not-supported message.
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    public boolean isStreamingProcessor() {
        return false;
    }

    public String appendPrefix() {
        return null;
    }
}
