/*
 * Acts as an IoProcessor that has no real storage behind it. Its listing always holds one entry
 * named "payload", and its put turns whatever stream it receives into a string that is returned on
 * the IoStatus. Its own get returns null, so every transfer that reads from it ends with a false
 * status before any data moves. Connect, disconnect and dumpOutput do nothing, and the operations
 * that change storage throw the not-supported error.
 */
package com.solnolix.io;

import com.solnolix.resource.Resource;
import com.solnolix.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>NullProcessor</code>, more or less, conforms to the Null Object Pattern.
 * It's empty IoProcessor, which lists a single file named "payload"
 * and reads the data put into it as a string.
 * <p/>
 */

public class NullProcessor implements IoProcessor {
    public static final String NAME = "Null";

    public NullProcessor() {
    }

    @Override
    public void connect(String serverName, String userName, String passwd,
                        boolean setPassive, String optionalParams, Object context) throws Exception {
    }

    /**
     * Reads the source through this class's get(String, String). That method returns null here, so
     * copy returns the IoStatus(false) built just above it and dest.put is never called.
     */
    @Override
    public IoStatus copy(IoProcessor dest, String absFromFolder,
                         String absToFolder, String fromFileName, String toFileName)
            throws Exception {
        InputStream filein = null;
        IoStatus ret = new IoStatus(false);
        try {
            if ((filein = get(absFromFolder, fromFileName)) == null) return ret;
            ret = dest.put(absToFolder, toFileName, filein);
        } finally {
            // The stream is closed before done() runs, and done() runs only when the destination
            // reported that processing should continue.
            if (filein != null) filein.close();

            if (ret.isContinue()) ret.setContinue(done());
        }

        return ret;
    }

    /**
     * Like mkDir, rename, batchDelete and the two local-file get and put overloads, this throws
     * the NOT_SUPPORTED_ERROR resource text instead of returning false.
     */
    @Override
    public boolean delete(String absFolder, String fileName) throws Exception {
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
    public void dumpOutput(OutputStream log, String logFileName)
            throws Exception {
    }

    /**
     * Uses the same flow as copy but keeps the source file name at the destination. With a null
     * stream from get it returns a new false status.
     */
    @Override
    public IoStatus get(IoProcessor dest, String absFromFolder,
                        String absToFolder, String fileName) throws Exception {
        InputStream in = null;
        IoStatus ret = new IoStatus(false);
        try {
            if ((in = get(absFromFolder, fileName)) == null)
                return new IoStatus(false);
            ret = dest.put(absToFolder, fileName, in);
        } finally {
            if (in != null) in.close();

            if (ret.isContinue())
                ret.setContinue(done());
        }
        return ret;
    }

    /**
     * Returning null is what makes copy, get(dest, ...) and move stop early in this class.
     */
    @Override
    public InputStream get(String path, String fileName) throws Exception {
        return null;
    }

    @Override
    public boolean get(String absFromFolder, String absToFolder,
                       String fileName) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Ignores the path, pattern, directory flag and limit. It returns a new one-element list whose
     * FileResource has only its name set to "payload".
     */
    @Override
    public List<FileResource> getList(String path, String filePattern, boolean getDirectories, int maxFiles)
            throws Exception {
        List<FileResource> list = new ArrayList<>();
        FileResource file = new FileResource();
        file.setName("payload");
        list.add(file);
        return list;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Each call returns a new in-memory stream that this processor keeps no reference to, so
     * anything written to it is not read back here.
     */
    @Override
    public OutputStream getOutputStream(String absToFolder) throws Exception {
        return new ByteArrayOutputStream();
    }

    @Override
    public String getPropsWizardResource() {
        return null;
    }

    /**
     * The proxy host and port are ignored; a fresh NullProcessor with no state is returned.
     */
    @Override
    public IoProcessor getProxyIoProcessor(String proxyHost, int proxyPort) {
        return new NullProcessor();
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

    /**
     * The source would be deleted only after dest.put reports continue. Because get returns null
     * here, move returns false before the stream or delete is reached.
     */
    @Override
    public boolean move(IoProcessor dest, String absFromFolder,
                        String absToFolder, String fromFileName, String toFileName) throws Exception {
        InputStream in = null;
        boolean ret = false;
        try {
            if ((in = get(absFromFolder, fromFileName)) == null) return false;
            ret = dest.put(absToFolder, toFileName, in).isContinue();
            ret = ret && delete(absFromFolder, fromFileName);
        } finally {
            if (in != null) in.close();

            if (ret) ret = done();
        }
        return ret;
    }

    /**
     * Pulls the file from the source processor and hands the stream to this class's put(String,
     * String, InputStream). source.done() is called only after that put reports continue. A null
     * stream from the source returns false.
     */
    @Override
    public boolean put(IoProcessor source, String absFromFolder,
                       String absToFolder, String fileName) throws Exception {
        InputStream in = null;
        boolean ret = false;
        try {
            if ((in = source.get(absFromFolder, fileName)) == null) return false;
            ret = put(absToFolder, fileName, in).isContinue();
        } finally {
            if (in != null) in.close();

            if (ret) ret = source.done();
        }
        return ret;
    }

    /**
     * Always returns a continuing status. The folder and file name are ignored, and the whole
     * stream is read into memory.
     */
    @Override
    public IoStatus put(String absToFolder, String toFileName, InputStream in)
            throws Exception {

        IoStatus status = new IoStatus(true);

        // new String(byte[]) decodes with the platform default charset, so the returned data can
        // differ between machines for non-ASCII input.
        String data = new String(Utils.readBytesFromInputStream(in, false));
        status.setData(data);

        return status;
    }

    @Override
    public boolean put(String absFromFolder, String absToFolder,
                       String fileName) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    @Override
    public int rank() {
        return 5;
    }

    @Override
    public boolean rename(String absFromFolder, String absToFolder,
                          String fromFileName, String toFileName) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    @Override
    public boolean supportsCdata() {
        return false;
    }

    @Override
    public boolean supportsFiles() {
        return true;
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
        return null;
    }

    @Override
    public boolean forceFileExtension() {
        return true;
    }

    @Override
    public String getActualName(String origName) {
        return null;
    }

    @Override
    public boolean isApi() {
        return false;
    }

    @Override
    public int maxObjectsInBatch() {
        return 1;
    }

    @Override
    public boolean batchDelete(String absFolder, String whereCriteria, boolean safeMode) throws Exception {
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
