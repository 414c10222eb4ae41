/*
 * Moves files between an FTP server and either the local file system or another IoProcessor,
 * handing every protocol operation to an FtpUtils helper. connect parses the parameter string into
 * properties and lets a passive-mode property override the argument. It then runs the authenticate
 * hook and connects the helper; later calls rely on that properties object and connection.
 * Transfers between processors stream one side's get into the other's put, then call done() on the
 * side that supplied the stream, and move also deletes the source. Subclasses supply their own
 * helper by overriding the getFtpUtils factories and can use the authenticate hook.
 */
package com.solnolix.io;

import com.solnolix.resource.Resource;
import com.solnolix.util.FileUtils;
import com.solnolix.util.UrlUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

public class FtpProcessor implements IoProcessor, SplitReceiver {
    public static final String FTP = "ftp";

    public static final String NAME = "FTP";

    private static final String PASSIVE_MODE_PROP = "ftp.passive.mode";

    public static final String WILDCARD_PROP = "wildcard";

    /**
     * Helper shared by every operation; the constructor fills it through the overridable factory,
     * so a subclass's helper can end up here.
     */
    private FtpUtils _ftpUtils;

    private String _proxyHost;

    private int _proxyPort;

    /**
     * Lets disconnect skip the helper when connect never finished.
     */
    private boolean _connected;

    /**
     * Null until connect runs; rebuilt from the parameter string on every connect and read by
     * getWildcardAlgorithm and by subclasses through getProperties.
     */
    private Properties props;

    public FtpProcessor() {
        this(null, -1);
    }

    public FtpProcessor(final String proxyHost, final int proxyPort) {
        _proxyHost = proxyHost;
        _proxyPort = proxyPort;
        _connected = false;

        // This dispatches to a subclass override, which runs before the subclass constructor body.
        _ftpUtils = getFtpUtils(proxyHost, proxyPort);
    }

    /**
     * A blank value and "Disabled" in any letter case both give an empty string; any other value,
     * such as "newest", is passed through unchanged to the file listing.
     */
    public String getWildcardAlgorithm() {
        String wildcard = props.getProperty(WILDCARD_PROP);

        if (Utils.isNothing(wildcard))
            wildcard = "";
        else if ("Disabled".equalsIgnoreCase(wildcard))
            wildcard = "";

        return wildcard;
    }

    public void connect(final String url, final String user, final String password,
                        final boolean passiveMode, final String parameters, Object request)
            throws Exception {
        props = Utils.getProperties(parameters);

        boolean passive = passiveMode;

        // The property wins only when its key is present: with passiveMode true and the property
        // set to a value str2Bool reads as false, the connection is active; false is str2Bool's
        // fallback.
        if (props.containsKey(PASSIVE_MODE_PROP))
            passive = Utils.str2Bool(props.getProperty(PASSIVE_MODE_PROP), false);

        // Runs after props is set, so a subclass can configure the client from the parameters
        // before the helper connects.
        authenticate();

        getFtpUtils().connect(url, user, password, passive, props);

        // Reached only when the helper's connect returned without throwing.
        _connected = true;
    }

    protected void authenticate() throws Exception {

    }

    public Properties getProperties() {
        return props;
    }

    /**
     * Streams the file into the other processor under toFilename; when put reports continue,
     * done() on this side finishes the retrieve and its result replaces the continue flag.
     */
    public IoStatus copy(final IoProcessor processor, final String fromFolder,
                         final String toFolder, final String filename, final String toFilename)
            throws Exception {
        InputStream in = null;
        IoStatus ret = new IoStatus(false);

        try {
            in = get(fromFolder, filename);

            if (in == null)
                return ret;

            ret = processor.put(toFolder, toFilename, in);

        } finally {
            // The retrieve stream is closed before done() is asked to complete the transfer.
            if (in != null)
                in.close();

            if (ret.isContinue())
                ret.setContinue(done());
        }

        return ret;
    }

    public boolean delete(final String folder, final String filename)
            throws Exception {
        return getFtpUtils().deleteFile(FileUtils.getUnixFolderName(folder),
                filename);
    }

    public void disconnect() {
        if (!_connected)
            return;

        try {
            getFtpUtils().disconnect();
        } catch (Exception ex) {
            Logger.log(3, this, Resource.ERROR_GENERAL.getValue(), ex);
        }

        _connected = false;
    }

    public boolean done() throws Exception {
        return getFtpUtils().done();
    }

    public void dumpOutput(OutputStream outputStream, final String name)
            throws Exception {
    }

    /**
     * Works like copy but keeps the source filename on the target side.
     */
    public IoStatus get(final IoProcessor processor, final String fromFolder,
                        final String toFolder, final String filename) throws Exception {
        InputStream in = null;
        IoStatus ret = new IoStatus(false);

        try {
            in = get(fromFolder, filename);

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

    /**
     * The folder is converted with getUnixFolderName before the retrieve; a null stream is treated
     * as failure by the transfer methods.
     */
    public InputStream get(final String fromFolder, final String filename)
            throws Exception {

        return getFtpUtils().retrieveFile(
                FileUtils.getUnixFolderName(fromFolder), filename);
    }

    public boolean get(final String fromFolder, final String toFolder,
                       final String filename) throws Exception {
        OutputStream out = null;
        boolean ret = false;

        // The local target path is the converted folder name with the filename appended directly.
        String to = FileUtils.getUnixFolderName(toFolder) + filename;

        File toFile = new File(to);

        try {
            out = new FileOutputStream(to);

            ret = getFtpUtils().retrieveFile(
                    FileUtils.getUnixFolderName(fromFolder), filename, out);

            // On failure the stream is closed first and the partial local file removed.
            if (ret)
                out.flush();
            else {
                out.close();
                toFile.delete();
            }
        } finally {
            if (out != null)
                out.close();
        }

        // The result comes from whether the local file exists, not from the retrieve result.
        return toFile.exists();
    }

    /**
     * Creates a helper without a proxy only when none exists; otherwise the existing one is
     * returned.
     */
    protected FtpUtils getFtpUtils() {
        if (_ftpUtils == null)
            _ftpUtils = new FtpUtils();

        return _ftpUtils;
    }

    /**
     * The proxy arguments take effect only on first creation; later calls return the existing
     * helper unchanged.
     */
    protected FtpUtils getFtpUtils(final String proxy, final int proxyPort) {
        if (_ftpUtils == null)
            _ftpUtils = new FtpUtils(proxy, proxyPort);

        return _ftpUtils;
    }

    /**
     * Unlike get and put, the folder reaches the helper without getUnixFolderName.
     */
    public List<FileResource> getList(final String folder,
                                      final String filename, final boolean includeFolders,
                                      final int maxFiles) throws Exception {
        return getFtpUtils().getFileList(folder, filename, includeFolders,
                maxFiles, getWildcardAlgorithm());
    }

    public String getName() {
        return NAME;
    }

    public OutputStream getOutputStream(String fileName) throws Exception {
        // Returns the underlying client's store stream for the name with its leading slash
        // removed, bypassing the helper's storeFile.
        return getFtpUtils().getFTPClient().storeFileStream(UrlUtils.stripLeadingSlash(fileName));
    }

    public String getPropsWizardResource() {
        return "com/solnolix/io/ftp.xml";
    }

    public String getProxyHost() {
        return _proxyHost;
    }

    /**
     * Builds a separate, unconnected processor with its own helper for the given proxy.
     */
    public IoProcessor getProxyIoProcessor(String proxyHost, int proxyPort) {
        return new FtpProcessor(proxyHost, proxyPort);
    }

    public int getProxyPort() {
        return _proxyPort;
    }

    public boolean isFileSystem() {
        return false;
    }

    public boolean isTruncateUrl() {
        return true;
    }

    public boolean mkDir(final String folder) throws Exception {
        return getFtpUtils().mkDir(folder);
    }

    public boolean move(final IoProcessor processor, final String fromFolder, final String toFolder,
                        final String filename, final String toFilename) throws Exception {
        InputStream in = null;
        boolean ret = false;

        try {
            in = get(fromFolder, filename);

            if (in == null)
                return false;

            // The retrieve stream is closed and done() completes the transfer after put reports
            // continue; the source is deleted only when both steps succeeded.
            ret = processor.put(toFolder, toFilename, in).isContinue();

            // Nulling the reference keeps the finally block from closing the stream a second time.
            in.close();
            in = null;

            ret = ret && done();

            // The && short-circuits, so the source is never deleted when put or done() failed.
            ret = ret && delete(fromFolder, filename);
        } finally {
            if (in != null)
                in.close();
        }

        return ret;
    }

    /**
     * Reads from the other processor and stores here; done() is called on that other processor
     * because it supplied the stream, and its result becomes the return value.
     */
    public boolean put(final IoProcessor processor, final String fromFolder,
                       final String toFolder, final String filename) throws Exception {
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

            if (ret)
                ret = processor.done();
        }

        return ret;
    }

    public IoStatus put(final String toFolder, final String filename,
                        final InputStream in) throws Exception {
        // Wraps storeFile's boolean so cross-processor callers can read it as the continue flag.
        return new IoStatus(getFtpUtils().storeFile(
                FileUtils.getUnixFolderName(toFolder), filename, in));
    }

    public boolean put(final String fromFolder, final String toFolder,
                       final String filename) throws Exception {
        InputStream in = null;
        boolean ret = false;

        // The local source path is the converted folder name plus the filename; FileInputStream
        // throws if it is missing.
        String from = FileUtils.getUnixFolderName(fromFolder) + filename;

        try {
            in = new FileInputStream(from);

            ret = getFtpUtils().storeFile(FileUtils.getUnixFolderName(toFolder),
                    filename, in);
        } finally {
            if (in != null)
                in.close();
        }

        return ret;
    }

    public int rank() {
        return 1;
    }

    public boolean rename(final String fromFolder, final String toFolder,
                          final String filename, final String toFilename) throws Exception {
        return getFtpUtils().rename(fromFolder, toFolder, filename, toFilename);
    }

    public boolean supportsCdata() {
        return false;
    }

    public boolean supportsFiles() {
        return true;
    }

    @Override
    public boolean isDirect() {
        return false;
    }

    @Override
    public InputStream get(Object cData) {
        return null;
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
        return false;
    }

    @Override
    public int maxObjectsInBatch() {
        // One object per batch, matching batchDelete, which always throws.
        return 1;
    }

    @Override
    public boolean batchDelete(String folder, String filename,
                               boolean forceDelete) throws Exception {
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
