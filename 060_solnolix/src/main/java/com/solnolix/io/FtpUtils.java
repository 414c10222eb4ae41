package com.solnolix.io;

import com.solnolix.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOCase;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * File operations over one commons-net FTP connection. The connection URL is "ftp://host:port/dir",
 * "host:port" or "host"; the port defaults to 21 and a directory in the URL becomes the working
 * directory. Folders are given with '/' separators.
 */
public class FtpUtils {
    private static final int DEFAULT_PORT = 21;

    private final FTPClient _ftpClient;

    /**
     * Stream of the last retrieveFile(folder, name) call; done() closes it.
     */
    private InputStream _pendingStream;

    public FtpUtils() {
        this(null, -1);
    }

    /**
     * Creates the helper; a proxy host makes the client connect through that SOCKS proxy.
     *
     * @param proxyHost the proxy host or null
     * @param proxyPort the proxy port, or -1
     */
    public FtpUtils(final String proxyHost, final int proxyPort) {
        _ftpClient = new ProxyFtpClient(proxyHost, proxyPort);
    }

    /**
     * Parses the URL, connects, logs in (as "anonymous" when no user is given), runs the post-login
     * command, switches to binary transfers and the chosen data connection mode.
     *
     * @param url      the connection URL
     * @param user     the user
     * @param password the password
     * @param passive  true for passive data connections
     * @param props    the connection parameters
     * @throws Exception if the server refuses the connection or the login
     */
    public void connect(final String url, final String user, final String password,
                        final boolean passive, final Properties props) throws Exception {
        String host = Utils.makeString(url).trim();
        String path = null;
        int port = DEFAULT_PORT;

        int index = host.indexOf("://");
        if (index >= 0)
            host = host.substring(index + 3);

        index = host.indexOf('/');
        if (index >= 0) {
            path = host.substring(index);
            host = host.substring(0, index);
        }

        index = host.lastIndexOf('@');
        if (index >= 0)
            host = host.substring(index + 1);

        index = host.lastIndexOf(':');
        if (index > 0) {
            try {
                port = Integer.parseInt(host.substring(index + 1).trim());
            } catch (NumberFormatException ex) {
                throw new IOException("Invalid port in FTP URL: " + url);
            }

            host = host.substring(0, index);
        }

        final FTPClient client = getFTPClient();

        client.connect(host, port);

        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            final String reply = client.getReplyString();
            disconnect();
            throw new IOException("FTP server refused connection: " + reply);
        }

        if (!client.login(Utils.isNothing(user) ? "anonymous" : user, Utils.makeString(password))) {
            final String reply = client.getReplyString();
            disconnect();
            throw new IOException("FTP login failed: " + reply);
        }

        executePostLoginCommand();

        client.setFileType(FTP.BINARY_FILE_TYPE);

        if (passive)
            client.enterLocalPassiveMode();
        else
            client.enterLocalActiveMode();

        if (!Utils.isNothing(path) && !"/".equals(path) && !client.changeWorkingDirectory(path)) {
            final String reply = client.getReplyString();
            disconnect();
            throw new IOException("Cannot change to FTP folder " + path + ": " + reply);
        }
    }

    /**
     * Deletes a file; an empty name deletes the folder with everything in it.
     *
     * @param folder the folder
     * @param name   the file name or an empty string
     * @return true on success
     * @throws Exception on a transfer error
     */
    public boolean deleteFile(final String folder, final String name) throws Exception {
        if (!Utils.isNothing(name))
            return getFTPClient().deleteFile(getPath(folder, name));

        return deleteFolder(getPath(folder, ""));
    }

    private boolean deleteFolder(final String folder) throws Exception {
        final FTPFile[] files = getFTPClient().listFiles(folder);

        if (files != null) {
            for (final FTPFile file : files) {
                if (file == null || ".".equals(file.getName()) || "..".equals(file.getName()))
                    continue;

                final String path = getPath(folder, file.getName());

                if (file.isDirectory() ? !deleteFolder(path) : !getFTPClient().deleteFile(path))
                    return false;
            }
        }

        return getFTPClient().removeDirectory(folder);
    }

    /**
     * Logs out and closes the connection; does nothing when not connected.
     *
     * @throws Exception on a connection error
     */
    public void disconnect() throws Exception {
        final FTPClient client = getFTPClient();

        _pendingStream = null;

        if (!client.isConnected())
            return;

        try {
            client.logout();
        } catch (IOException ex) {
            // the connection is closed below anyway
        } finally {
            client.disconnect();
        }
    }

    /**
     * Finishes a stream transfer: closes the stream of the last retrieve and reads the server's
     * final reply when a transfer is still open.
     *
     * @return true when no transfer was open or the open one completed
     * @throws Exception on a connection error
     */
    public boolean done() throws Exception {
        final FTPClient client = getFTPClient();

        if (_pendingStream != null) {
            _pendingStream.close();
            _pendingStream = null;
        }

        if (client.isConnected() && FTPReply.isPositivePreliminary(client.getReplyCode()))
            return client.completePendingCommand();

        return true;
    }

    /**
     * Called after the login; FTPS sets its data channel protection here.
     *
     * @throws Exception on a connection error
     */
    public void executePostLoginCommand() throws Exception {
    }

    /**
     * Gets the client.
     *
     * @return the client
     */
    public FTPClient getFTPClient() {
        return _ftpClient;
    }

    /**
     * Lists a folder. A negative maxFiles lists all entries, 0 stops at the first match; with an
     * order the matches are sorted by FileSorter before they are cut to maxFiles.
     *
     * @param folder         the folder, empty for the working directory
     * @param wildcard       the name pattern, such as "*.csv"
     * @param includeFolders true to list folders as well
     * @param maxFiles       the maximum number of entries
     * @param orderBy        the FileSorter order or an empty string
     * @return the entries, or null when nothing matches
     * @throws Exception on a connection error
     */
    public List<FileResource> getFileList(final String folder, final String wildcard,
                                          final boolean includeFolders, final int maxFiles,
                                          final String orderBy) throws Exception {
        final String dir = Utils.isNothing(folder) ? "" : getPath(folder, "");
        final FTPFile[] files = Utils.isNothing(dir) ? getFTPClient().listFiles() : getFTPClient().listFiles(dir);

        final boolean isTest = maxFiles == 0;
        final boolean needSort = !includeFolders && FileSorter.needSort(orderBy);

        final List<FileResource> list = new ArrayList<FileResource>();

        if (files != null) {
            for (final FTPFile file : files) {
                if (file == null || ".".equals(file.getName()) || "..".equals(file.getName()))
                    continue;

                if (file.isDirectory() && !includeFolders)
                    continue;

                if (!Utils.isNothing(wildcard)
                        && !org.apache.commons.io.FilenameUtils.wildcardMatch(file.getName(), wildcard, IOCase.INSENSITIVE))
                    continue;

                final FileResource resource = new FileResource();
                resource.setName(file.getName());
                resource.setPath(Utils.isNothing(dir) ? file.getName() : getPath(dir, file.getName()));
                resource.setIsDirectory(file.isDirectory());
                resource.setSize(file.getSize() > 0 ? file.getSize() : 0);
                resource.setLastModified(file.getTimestamp() != null ? file.getTimestamp().getTimeInMillis() : 0);

                list.add(resource);

                if (isTest || (!needSort && maxFiles > 0 && list.size() == maxFiles))
                    break;
            }
        }

        if (list.isEmpty())
            return null;

        return !isTest && (needSort || maxFiles > 0) ? FileSorter.sort(list, orderBy, maxFiles) : list;
    }

    /**
     * Creates a folder.
     *
     * @param folder the folder
     * @return true on success
     * @throws Exception on a connection error
     */
    public boolean mkDir(final String folder) throws Exception {
        return getFTPClient().makeDirectory(getPath(folder, ""));
    }

    /**
     * Renames or moves a file; empty names rename the folder itself.
     *
     * @param fromFolder the source folder
     * @param toFolder   the target folder
     * @param filename   the source name
     * @param toFilename the target name
     * @return true on success
     * @throws Exception on a connection error
     */
    public boolean rename(final String fromFolder, final String toFolder, final String filename,
                          final String toFilename) throws Exception {
        return getFTPClient().rename(getPath(fromFolder, filename), getPath(toFolder, toFilename));
    }

    /**
     * Opens a file for reading; done() must be called after the stream is read.
     *
     * @param folder the folder
     * @param name   the file name
     * @return the stream, or null when the server refuses the transfer
     * @throws Exception on a connection error
     */
    public InputStream retrieveFile(final String folder, final String name) throws Exception {
        _pendingStream = getFTPClient().retrieveFileStream(getPath(folder, name));

        return _pendingStream;
    }

    /**
     * Copies a file into the given stream.
     *
     * @param folder the folder
     * @param name   the file name
     * @param out    the target stream, left open
     * @return true on success
     * @throws Exception on a connection error
     */
    public boolean retrieveFile(final String folder, final String name, final OutputStream out)
            throws Exception {
        return getFTPClient().retrieveFile(getPath(folder, name), out);
    }

    /**
     * Writes a file from the given stream, replacing an existing one.
     *
     * @param folder the folder
     * @param name   the file name
     * @param in     the source stream, left open
     * @return true on success
     * @throws Exception on a connection error
     */
    public boolean storeFile(final String folder, final String name, final InputStream in)
            throws Exception {
        return getFTPClient().storeFile(getPath(folder, name), in);
    }

    /**
     * Joins a folder and a name with '/'. With an empty name the folder comes back without its
     * trailing separator, except for the root "/".
     */
    private static String getPath(final String folder, final String name) {
        String path = Utils.makeString(folder).replace('\\', '/');

        if (!Utils.isNothing(path) && !path.endsWith("/"))
            path += "/";

        path += Utils.makeString(name);

        while (path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);

        return path;
    }
}
