/*
 * Transfers files over SFTP using one JSch session and one ChannelSftp. Both are opened by connect
 * and released by disconnect, and every transfer, listing and delete method uses that shared
 * channel. connect also loads the optional properties (key file, passphrase, remote directory,
 * wildcard ordering and "ssh." settings), and the helper getters read them afterwards, so connect
 * must run first. Reads hand back remote streams, and puts upload from streams or local files.
 */
package com.solnolix.io;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;
import com.solnolix.config.SystemConfig;
import com.solnolix.resource.Resource;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.IOCase;
import com.solnolix.util.UrlUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.log.Logger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * <code>SftpProcessor</code> provides
 * access to Secure File Transfer Protocol service. 
 */

public class SftpProcessor implements IoProcessor, SplitReceiver, NotThreadSafeProcessor {
    /**
     * These keys are looked up in the properties parsed from connect's optionalParams.
     */
    public static final String KEY_FILE_PROP = "keyfilename";
    public static final String PASSPHRASE_PROP = "passphrase";
    public static final String REMOTE_DIR_PROP = "remotedir";
    public static final String WILDCARD_PROP = "wildcard";

    public static final String SFTP = "sftp";
    public static final String NAME = "SFTP";
    private static final int SSH2_PORT = 22;

    // Needed by JSch
    private static class MyUserInfo implements UserInfo {
        /**
         * Holds the credentials that JSch asks for during session.connect().
         */
        private String _passwd = null;

        private String passphrase = "";

        public MyUserInfo(String passwd, String passphrase) {
            _passwd = passwd;
            this.passphrase = passphrase;
        }

        public String getPassphrase() {
            return passphrase;
        }

        public String getPassword() {
            return _passwd;
        }

        public boolean promptPassphrase(String message) {
            return true;
        }

        public boolean promptPassword(String message) {
            return true;
        }

        /**
         * Each yes/no question JSch asks is answered yes, and the prompts for a password or
         * passphrase also return true, so the stored values are used without interaction.
         */
        public boolean promptYesNo(String str) {
            return true;
        }

        public void showMessage(String message) {
        }
    }

    /**
     * Set by connect. _connected becomes true only after both the session and the channel are
     * open, and disconnect uses it to decide whether there is anything to close.
     */
    private Session _session = null;

    private ChannelSftp _channel = null;
    private boolean _connected = false;

    /**
     * Null until connect runs, so getKeyFileName, getPassphrase and getWildcardAlgorithm need a
     * prior connect.
     */
    private Properties props;

    private static final String IGNORE_EMPTY_PASSWORD_PROP = "ignore_empty_password";

    /**
     * For each group entry, the value of the first listed property name is copied into config
     * under the entry's key when that value is non-empty. The key "ignore_empty_password" (matched
     * without regard to case) is never copied. Instead, its value parsed as a boolean, defaulting
     * to false, makes the method return true.
     */
    private boolean setSshProperties(Properties config, Map<String, List<String>> newProps, Properties actualProps) {
        boolean ignoreEmptyPassword = false;

        for (Map.Entry<String, List<String>> entry : newProps.entrySet()) {
            String propertyName = entry.getKey();

            // Each list must hold at least one name; an empty list makes get(0) throw.
            String actualProperyName = entry.getValue().get(0);

            boolean ignore = IGNORE_EMPTY_PASSWORD_PROP.equalsIgnoreCase(propertyName);

            String value = actualProps.getProperty(actualProperyName);

            if (!ignore && !Utils.isNothing(value)) {
                config.put(propertyName, value);
            }

            ignoreEmptyPassword = (ignoreEmptyPassword || (ignore && Utils.str2Bool(value, false)));
        }

        return ignoreEmptyPassword;
    }

    /**
     * Resolves the host and port, builds a JSch session with optional key identity and "ssh."
     * config, then opens the SFTP channel and changes into remotedir when one is set.
     */
    @Override
    public void connect(String serverName, String userName, String password,
                        boolean setPassive, String optionalParams, Object context) throws Exception {
        URL fUrl = null;
        String host = null;
        int port = SSH2_PORT;

        serverName = UrlUtils.parseUrlWithPath(serverName).getKey();

        // The scheme is removed by cutting off its length from the start, so the text is treated
        // as host[:port] afterwards.
        if (serverName.contains("sftp://"))
            serverName = serverName.substring("sftp://".length());

        // Input without a scheme usually makes the URL constructor throw, so the catch branch
        // below is the common path. A URL with no explicit port reports -1, which becomes 22.
        try {
            fUrl = new URL(serverName);
            host = fUrl.getHost();
            port = fUrl.getPort();

            if (port == -1)
                port = SSH2_PORT;
        } catch (Exception ex) {
            // Example: "host:2222" gives host "host" and port 2222. "host:" keeps port 22, and for
            // unparsable port text str2Int is given SSH2_PORT as its default.
            int portIndex = serverName.indexOf(":");

            if (portIndex > 0) {
                host = serverName.substring(0, portIndex);
                if (portIndex < serverName.length() - 1)
                    port = Utils.str2Int(serverName.substring(portIndex + 1), SSH2_PORT);
            } else
                host = serverName;
        }

        props = Utils.getProperties(optionalParams);


        JSch jsch = new JSch();

        String keyFile = getKeyFileName();

        // A relative key file name is resolved against the application folders before being added
        // as a JSch identity.
        if (!Utils.isNothing(keyFile)) {
            keyFile = SystemConfig.instance().getPathUsingAppFolders(keyFile);
            jsch.addIdentity(keyFile);
        }

        userName = (!Utils.isNothing(userName) ? userName : "anonymous");

        password = Utils.makeString(password);

        String passphrase = getPassphrase();

        // The user name and host are trimmed here. An empty user name has already become
        // "anonymous".
        _session = jsch.getSession(userName.trim(), host.trim(), port);

        Properties config = new Properties();

        boolean ignoreEmptyPassword = false;

        if (props != null && !props.isEmpty()) {
            Map<String, List<String>> groups = Utils.groupByProperties(props, "ssh", '.');
            if (groups != null && !groups.isEmpty()) {
                ignoreEmptyPassword = setSshProperties(config, groups, props);
            }
        }

        // MyUserInfo is left off only when ignore_empty_password is true and both the password and
        // the passphrase are empty. In that case the session offers no password or passphrase of
        // its own.
        if (!ignoreEmptyPassword || !Utils.isNothing(password) || !Utils.isNothing(passphrase))
            _session.setUserInfo(new MyUserInfo(password.trim(), passphrase));

        // The "ssh." settings, e.g. ssh.StrictHostKeyChecking=yes to refuse a host key that is not
        // known, go to the session; without them an unknown host key is accepted.
        _session.setConfig(config);

        _session.connect();

        try {
            Channel channel = _session.openChannel(SFTP);

            _channel = (ChannelSftp) channel;
            _channel.connect();
        } catch (Exception ex) {
            // If the channel cannot be opened, the already connected session is closed before
            // rethrowing, so a failed connect leaves _connected false with nothing open.
            _session.disconnect();
            throw ex;
        }

        _connected = true;

        String remoteDir = props.getProperty(REMOTE_DIR_PROP);

        // The cd makes later relative paths, including getList's "./" default, resolve inside the
        // remote directory.
        if (!Utils.isNothing(remoteDir)) _channel.cd(remoteDir);
    }

    /**
     * Uses the same flow as NullProcessor.copy: read the remote file, put it to dest, close the
     * stream, then call done() if dest said continue.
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
            if (filein != null) filein.close();

            if (ret.isContinue()) ret.setContinue(done());
        }

        return ret;
    }

    /**
     * An empty fileName means delete the folder absFolder recursively. Otherwise absFolder and
     * fileName are joined directly, so absFolder must already end with a separator. Failures
     * surface as exceptions from the channel.
     */
    @Override
    public boolean delete(String absFolder, String fileName) throws Exception {
        boolean isDir = Utils.isNothing(fileName);

        String path = isDir ? absFolder : absFolder + fileName;

        if (isDir) {
            // A limit of -1 lists every entry without the test stop, and directories are included.
            // getList returns null for an empty folder, which the null check covers.
            List<FileResource> list = this.getList(FileUtils.getUnixFolderName(absFolder), "*", true, -1);

            if (list != null) {
                for (FileResource file : list) {
                    if (file.isDirectory()) {
                        if (!delete(FileUtils.getUnixFolderName(file.getPath()), ""))
                            return false;
                    } else {
                        if (!delete(FileUtils.getUnixFolderName(FilenameUtils.getFullPath(file.getPath())), file.getName()))
                            return false;
                    }
                }
            }
        }

        // Contents are removed before rmdir because SFTP removes only an empty directory.
        if (isDir)
            _channel.rmdir(path);
        else
            _channel.rm(path);

        return true;
    }

    /**
     * Errors while closing are logged, not thrown. _connected is reset anyway, so a second call
     * does nothing.
     */
    @Override
    public void disconnect() {
        if (!_connected) return;
        try {
            _channel.disconnect();
            _session.disconnect();
        } catch (Exception ex) {
            Logger.log(3, this, Resource.ERROR_GENERAL.getValue(), ex);
        }

        _connected = false;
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
     * Hands the remote stream to dest.put and calls done() when dest reports continue. The stream
     * is not closed here; this class's own put(String, String, InputStream) closes it.
     */
    @Override
    public IoStatus get(IoProcessor dest, String absFromFolder,
                        String absToFolder, String fileName) throws Exception {
        InputStream in = get(absFromFolder, fileName);

        if (in == null) return new IoStatus(false);

        IoStatus ret = dest.put(absToFolder, fileName, in);
        if (ret.isContinue()) ret.setContinue(done());

        return ret;
    }

    /**
     * Wraps the remote stream in a BufferedInputStream, which retrieveFile relies on when it casts
     * the result.
     */
    @Override
    public InputStream get(String path, String fileName) throws Exception {
        String from = FileUtils.getUnixFolderName(path) + fileName;

        return new BufferedInputStream(_channel.get(from, ChannelSftp.OVERWRITE));
    }

    /**
     * Downloads the remote file into the local file absToFolder + fileName, flushes it on success
     * and always closes it.
     */
    @Override
    public boolean get(String absFromFolder, String absToFolder,
                       String fileName) throws Exception {
        OutputStream out = null;
        boolean ret = false;
        String to = FileUtils.getUnixFolderName(absToFolder) + fileName;
        try {
            // The local file is created or truncated before the download starts, so a failed
            // retrieval can leave it empty.
            out = new FileOutputStream(to);

            ret = retrieveFile(absFromFolder, fileName, out);

            if (ret) out.flush();
        } finally {
            if (out != null) out.close();
        }

        return ret;
    }

    private String getKeyFileName() {
        return props.getProperty(KEY_FILE_PROP);
    }

    /**
     * Lists a remote folder and filters entries by a case-insensitive wildcard on the name. It
     * fills each entry's path, size and, when the long name parses, its modification time. The
     * result is null when nothing matches.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<FileResource> getList(String absFolder, String extension, boolean dirs, int maxFileCount)
            throws Exception {
        List<FileResource> remoteFileList = new ArrayList<>();

        // An empty folder means the channel's current directory.
        absFolder = (Utils.isNothing(absFolder) ? "./" : absFolder);

        List<ChannelSftp.LsEntry> files = _channel.ls(absFolder);
        String orderBy = getWildcardAlgorithm();

        // A maxFileCount of 0 is a probe: the loop stops after the first accepted entry, which is
        // returned unsorted.
        boolean isTest = maxFileCount == 0;

        // Sorting applies only to file listings and only when the wildcard property names an
        // ordering that FileSorter needs.
        boolean needSort = !dirs && FileSorter.needSort(orderBy);

        if (files != null) {
            for (ChannelSftp.LsEntry entry : files) {
                String longname = entry.getLongname();
                String shortname = entry.getFilename();
                long size = entry.getAttrs().getSize();
                boolean isDir = entry.getAttrs().isDir();

                // file in the list starting from `.`. normally this is a dot folder. ignore it
                if ((!dirs && isDir) || (Utils.isNothing(shortname) || (isDir && shortname.charAt(0) == '.')))
                    continue;

                // The extension argument is used as a wildcard pattern, for example "*.csv",
                // matched against the short name.
                if (!FilenameUtils.wildcardMatch(FilenameUtils.getName(shortname), extension, IOCase.INSENSITIVE))
                    continue;

                FileResource fileResource = new FileResource();
                fileResource.setPath(FileUtils.getUnixFolderName(absFolder) + shortname);
                fileResource.setName(shortname);
                fileResource.setIsDirectory(isDir);

                // After Utils.removeWhiteSpace, the long name is split on single spaces. In an
                // ls-style line, tokens 5 to 7 are month, day and either year or time, and more
                // than 8 tokens are required.
                String[] tokens = Utils.removeWhiteSpace(longname).split(" ", -1);

                if (tokens.length > 8) {
                    String dateStr = tokens[5] + " " + tokens[6] + " " + tokens[7];
                    Date date = Utils.str2Date(dateStr, new String[]{"MMM d yyyy", "MMM d HH:mm"});
                    if (date != null) {
                        // A month-day-time form carries no year, so it parses to 1970 and the
                        // current year is put in its place.
                        if (Utils.getDate(date, Calendar.YEAR, null) == 1970)
                            date = Utils.setDate(date, Utils.getDate(new Date(), Calendar.YEAR, null), Calendar.YEAR, null);
                        fileResource.setLastModified(date.getTime());
                    }
                }

                fileResource.setSize(size);
                remoteFileList.add(fileResource);

                // Without sorting, the loop can stop as soon as maxFileCount entries are
                // collected. With sorting, every entry is kept so the sort sees them all.
                if (isTest || (!needSort && maxFileCount > 0 && remoteFileList.size() == maxFileCount)) break;
            }
        }

        // A positive limit also routes through FileSorter.sort, which receives the limit along
        // with the ordering, possibly "".
        return remoteFileList.isEmpty() ? null :
                ((!isTest && (needSort || maxFileCount > 0)) ? FileSorter.sort(remoteFileList, orderBy, maxFileCount) :
                        remoteFileList);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * The leading slash is stripped, so the path is taken relative to the current remote
     * directory, and the remote file is overwritten.
     */
    @Override
    public OutputStream getOutputStream(String absToFolder) throws Exception {
        return _channel.put(UrlUtils.stripLeadingSlash(absToFolder), ChannelSftp.OVERWRITE);
    }

    /**
     * Returns "" when the passphrase property is unset or empty, never null.
     */
    private String getPassphrase() {
        String passphrase = props.getProperty(PASSPHRASE_PROP);

        if (Utils.isNothing(passphrase)) return "";

        return passphrase;
    }

    /**
     * Returns "" when the property is empty or equals "Disabled" in any case, and otherwise the
     * raw value used by getList for ordering.
     */
    @Override
    public String getWildcardAlgorithm() {
        String wildcard = props.getProperty(WILDCARD_PROP);

        if (Utils.isNothing(wildcard))
            return "";

        return "Disabled".equalsIgnoreCase(wildcard) ? "" :
                wildcard;
    }

    @Override
    public String getPropsWizardResource() {
        return "com/solnolix/io/sftp.xml";
    }

    /**
     * The proxy host and port are ignored, and the same connected instance is returned.
     */
    @Override
    public IoProcessor getProxyIoProcessor(String proxyHost, int proxyPort) {
        // Assuming that the properties are already set to get the remote file
        return this;
    }

    @Override
    public boolean isFileSystem() {
        return false;
    }

    @Override
    public boolean isTruncateUrl() {
        return true;
    }

    /**
     * Errors from the channel are logged and reported as false rather than thrown.
     */
    @Override
    public boolean mkDir(String folder) throws Exception {
        try {
            _channel.mkdir(folder);

            return true;
        } catch (Exception ex) {
            Logger.log(3, this, Resource.ERROR_GENERAL.getValue(), ex);
        }

        return false;
    }

    @Override
    public boolean move(IoProcessor dest, String absFromFolder,
                        String absToFolder, String fromFileName, String toFileName) throws Exception {
        InputStream in = get(absFromFolder, fromFileName);

        if (in == null) return false;

        // The && short-circuit means the source file is deleted only after dest.put reports
        // continue, so a failed put keeps the original.
        boolean ret = dest.put(absToFolder, toFileName, in).isContinue()
                && delete(absFromFolder, fromFileName);

        if (ret) ret = done();

        return ret;
    }

    /**
     * Uploads a file read from the source processor. The stream is closed by put(String, String,
     * InputStream), and source.done() runs only after a successful upload.
     */
    @Override
    public boolean put(IoProcessor source, String absFromFolder,
                       String absToFolder, String fileName) throws Exception {
        InputStream in = null;
        boolean ret = false;

        try {
            if ((in = source.get(absFromFolder, fileName)) == null)
                return false;

            ret = put(absToFolder, fileName, in).isContinue();
        } finally {
            if (ret) ret = source.done();
        }

        return ret;
    }

    /**
     * Uploads with overwrite and always closes the incoming stream, even when the upload throws. A
     * failure propagates as an exception rather than a false status.
     */
    @Override
    public IoStatus put(String absToFolder, String toFileName, InputStream in) throws Exception {
        boolean flag = false;

        try {
            String to = FileUtils.getUnixFolderName(absToFolder) + toFileName;

            _channel.put(in, to, ChannelSftp.OVERWRITE);

            flag = true;

            return new IoStatus(flag);

        } finally {
            if (in != null) in.close();
        }
    }

    /**
     * Uploads the local file absFromFolder + fileName under the same name into absToFolder.
     */
    @Override
    public boolean put(String absFromFolder, String absToFolder,
                       String fileName) throws Exception {
        InputStream in = null;
        boolean ret = false;
        String from = FileUtils.getUnixFolderName(absFromFolder) + fileName;

        try {
            in = new FileInputStream(from);

            ret = (put(absToFolder, fileName, in).isContinue());
        } finally {
            if (in != null) in.close();
        }

        return ret;
    }

    @Override
    public int rank() {
        return 2;
    }

    /**
     * Always returns true; a failed rename surfaces as an exception from the channel.
     */
    @Override
    public boolean rename(String absFromFolder, String absToFolder,
                          String fromFileName, String toFileName) throws Exception {
        _channel.rename(FileUtils.getUnixFolderName(absFromFolder)
                + fromFileName, FileUtils.getUnixFolderName(absToFolder) + toFileName);

        return true;
    }

    /**
     * The parameters are the remote folder and file name passed to get. The file is copied byte by
     * byte, and the buffering keeps each read from going to the channel.
     */
    private boolean retrieveFile(String remote, String local,
                                 OutputStream outStream) throws Exception {
        boolean flag = false;
        BufferedInputStream bufferedInStream = null;

        try {
            bufferedInStream = (BufferedInputStream) get(remote, local);

            int aByte = 0;

            while ((aByte = bufferedInStream.read()) != -1) {
                outStream.write(aByte);
            }

            flag = true;

        } finally {
            // A failure while closing is only logged, so the result from the completed copy
            // stands.
            if (bufferedInStream != null) {
                try {
                    bufferedInStream.close();
                } catch (Exception ex) {
                    Logger.log(0, this, Resource.ERROR_GENERAL.getValue(), ex);
                }
            }
        }

        return flag;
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
