// Stand-in for the SharePoint client library class com.independentsoft.share.Service, written for
// this project from its caller (BaseOneDriveStorageProcessor), not from the library. No SharePoint
// server can be reached here, so the service works on a local folder that stands for the server.
package com.independentsoft.share;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Files and folders of a site, kept in a local folder that stands for the server: for a "file:"
 * URL or a plain path the server is the local file system and the site is that path; for any
 * other URL the server is the folder {@code <share.local.root>/<host>} (system property
 * share.local.root, default {@code <java.io.tmpdir>/share}) and the site is the URL's path.
 * Document libraries and folders are folders. A path starting with "/" is relative to the server,
 * any other path to the site; %-escapes are decoded.
 */
public class Service {
    /** System property naming the folder that stands for the servers of http(s) URLs. */
    public static final String LOCAL_ROOT_PROP = "share.local.root";

    private final Path _serverRoot;
    private final String _sitePath;

    /**
     * @param url      site URL
     * @param user     user name (not checked: there is no server to check it)
     * @param password password (not checked)
     */
    public Service(final String url, final String user, final String password) {
        final String theUrl = url == null ? "" : url.trim();
        final int sep = theUrl.indexOf("://");

        if (sep < 0 || theUrl.regionMatches(true, 0, "file:", 0, 5)) {
            String path = sep >= 0 ? theUrl.substring(sep + 3) : theUrl.startsWith("file:") ? theUrl.substring(5) : theUrl;
            // "file://host/path": the host part is ignored
            if (sep >= 0 && !path.startsWith("/"))
                path = path.indexOf('/') >= 0 ? path.substring(path.indexOf('/')) : "";
            _serverRoot = Paths.get("/").toAbsolutePath();
            _sitePath = sep < 0 && !theUrl.startsWith("file:") ? Paths.get(path).toAbsolutePath().toString()
                    : decode(path);
        } else {
            final String rest = theUrl.substring(sep + 3);
            final int slash = rest.indexOf('/');
            final String host = (slash >= 0 ? rest.substring(0, slash) : rest).replaceAll("[^A-Za-z0-9._-]", "_");
            final String root = System.getProperty(LOCAL_ROOT_PROP,
                    Paths.get(System.getProperty("java.io.tmpdir"), "share").toString());
            _serverRoot = Paths.get(root, host).toAbsolutePath().normalize();
            _sitePath = decode(slash >= 0 ? rest.substring(slash) : "");
        }
    }

    private static String decode(final String path) {
        final String[] parts = path.split("/", -1);
        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < parts.length; i++) {
            if (i > 0)
                sb.append('/');
            sb.append(URLDecoder.decode(parts[i].replace("+", "%2B"), StandardCharsets.UTF_8));
        }

        return sb.toString();
    }

    private Path resolve(final String path) throws IOException {
        final String decoded = decode(path == null ? "" : path);
        final String relative = decoded.startsWith("/") ? decoded : _sitePath + "/" + decoded;
        final Path resolved = _serverRoot.resolve(relative.replaceAll("^/+", "")).normalize();

        if (!resolved.startsWith(_serverRoot))
            throw new IOException("The path " + path + " leaves the server");

        return resolved;
    }

    /**
     * Deletes a file.
     */
    public void deleteFile(final String path) throws IOException {
        final Path file = resolve(path);

        if (!Files.isRegularFile(file))
            throw new FileNotFoundException("File not found: " + path);

        Files.delete(file);
    }

    /**
     * Uploads a file into an existing folder.
     *
     * @param overwrite replace a file already there; without it an existing file is an error
     * @return the file
     */
    public File createFile(final String path, final InputStream content, final boolean overwrite) throws IOException {
        final Path file = resolve(path);

        if (file.getParent() == null || !Files.isDirectory(file.getParent()))
            throw new FileNotFoundException("Folder not found: " + path);

        if (Files.exists(file) && !overwrite)
            throw new FileAlreadyExistsException(path);

        Files.copy(content, file, StandardCopyOption.REPLACE_EXISTING);

        return new File(file);
    }

    /**
     * @return the content of a file; the caller closes it
     */
    public InputStream getFileStream(final String path) throws IOException {
        final Path file = resolve(path);

        if (!Files.isRegularFile(file))
            throw new FileNotFoundException("File not found: " + path);

        return Files.newInputStream(file);
    }

    /**
     * @return the files (not the folders) in a folder, by name
     */
    public List<File> getFiles(final String folder) throws IOException {
        final Path dir = resolve(folder);

        if (!Files.isDirectory(dir))
            throw new FileNotFoundException("Folder not found: " + folder);

        final List<File> files = new ArrayList<File>();

        try (Stream<Path> list = Files.list(dir)) {
            for (Path path : (Iterable<Path>) list.filter(Files::isRegularFile)
                    .sorted(Comparator.comparing(Path::getFileName))::iterator)
                files.add(new File(path));
        }

        return files;
    }

    /**
     * Makes a folder, with any missing folders above it.
     *
     * @return the folder
     */
    public Folder createFolder(final String path) throws IOException {
        Files.createDirectories(resolve(path));

        return new Folder();
    }

    /**
     * Moves or renames a file; the target folder must exist.
     *
     * @return true when moved
     */
    public boolean moveFile(final String from, final String to, final MoveOperation operation) throws IOException {
        final Path source = resolve(from);
        final Path target = resolve(to);

        if (!Files.isRegularFile(source))
            throw new FileNotFoundException("File not found: " + from);

        if (operation == MoveOperation.OVERWRITE)
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        else
            Files.move(source, target);

        return true;
    }
}
