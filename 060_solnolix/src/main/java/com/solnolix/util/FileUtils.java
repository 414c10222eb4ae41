package com.solnolix.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnolix.config.SystemConfig;
import com.solnolix.util.encryption.SymmetricEncryptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.SecretKey;

/**
 * File helpers. Text is read and written as UTF-8.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * @return the name with a '/' at the end (added only when missing); "/" for null or "".
     */
    public static String addLastSeparator(final String name) {
        if (Utils.isNothing(name))
            return "/";

        return name.endsWith("/") || name.endsWith("\\") ? name : name + "/";
    }

    /**
     * @return the name without separators at its end; null for null.
     */
    public static String removeLastSeparator(final String name) {
        if (name == null)
            return null;

        int end = name.length();

        while (end > 0 && (name.charAt(end - 1) == '/' || name.charAt(end - 1) == '\\'))
            end--;

        return name.substring(0, end);
    }

    /**
     * @return the folder name with '/' separators and a '/' at the end; null for null, "" for "".
     */
    public static String getUnixFolderName(final String folder) {
        if (Utils.isNothing(folder))
            return folder;

        final String name = FilenameUtils.separatorsToUnix(folder);

        return name.endsWith("/") ? name : name + "/";
    }

    /**
     * A folder as a key prefix of an object store: '/' separators, no leading '/', a '/' at the
     * end; "" for the root (null, "" or "/").
     */
    public static String getCorrectFolder(final String folder) {
        if (Utils.isNothing(folder))
            return "";

        final String name = removeLastSeparator(UrlUtils.stripLeadingSlash(FilenameUtils.separatorsToUnix(folder)));

        return name.isEmpty() ? "" : name + "/";
    }

    /**
     * Joins a folder and a file name into a normalized path with '/' separators that starts
     * with '/', e.g. "/a/b.txt" for ("a/", "b.txt").
     */
    public static String getNormalizedFilename(final String folder, final String filename) {
        final String path = "/" + Utils.makeString(folder) + "/" + Utils.makeString(filename);
        // repeated '/' are collapsed first: a leading "//" would be kept as a UNC prefix
        final String normalized = FilenameUtils.normalizeNoEndSeparator(FilenameUtils.separatorsToUnix(path).replaceAll("/+", "/"));

        return normalized != null ? normalized : FilenameUtils.separatorsToUnix(path).replaceAll("/+", "/");
    }

    /**
     * The folder of a path as a normalized name: the part up to the last '/' (so a name ending
     * with '/' is a folder itself), starting with '/' and without a '/' at the end; "" for the
     * root.
     */
    public static String getNormalizedFolderName(final String name) {
        final String folder = FilenameUtils.getFullPath(FilenameUtils.separatorsToUnix(Utils.makeString(name)));
        final String normalized = FilenameUtils.normalizeNoEndSeparator(("/" + folder).replaceAll("/+", "/"));
        final String ret = normalized != null ? normalized : "/" + removeLastSeparator(UrlUtils.stripLeadingSlash(folder));

        return "/".equals(ret) ? "" : ret;
    }

    /**
     * @return the name of the parent of a folder: "a/b" for "a/b/c" or "a/b/c/"; "" at the top.
     */
    public static String getParentFolderName(final String folder) {
        final String name = removeLastSeparator(FilenameUtils.separatorsToUnix(Utils.makeString(folder)));
        final int last = name.lastIndexOf('/');

        return last > 0 ? name.substring(0, last) : "";
    }

    /**
     * @return the last part of a folder name: "c" for "a/b/c/".
     */
    public static String getActualFolderName(final String folder) {
        return FilenameUtils.getName(removeLastSeparator(Utils.makeString(folder)));
    }

    /**
     * @return the first folder of a path or URL (the protocol is skipped): "id" for "/id/a/b".
     */
    public static String getFirstFolderName(final String url) {
        String name = FilenameUtils.separatorsToUnix(Utils.makeString(url).trim());
        final int protocol = name.indexOf("://");

        if (protocol >= 0)
            name = name.substring(protocol + 3);

        name = UrlUtils.stripLeadingSlash(name);

        final int slash = name.indexOf('/');

        return slash >= 0 ? name.substring(0, slash) : name;
    }

    /**
     * Removes a leading folder from a path: "a/b.txt" for ("/id/a/b.txt", "id"); the path without
     * its leading '/' when it does not start with the folder.
     */
    public static String getNameWithoutPrefix(final String name, final String prefix) {
        final String path = UrlUtils.stripLeadingSlash(FilenameUtils.separatorsToUnix(Utils.makeString(name)));

        if (Utils.isNothing(prefix))
            return path;

        if (path.equals(prefix))
            return "";

        return path.startsWith(prefix + "/") ? path.substring(prefix.length() + 1) : path;
    }

    /**
     * Builds a file name in a folder.
     *
     * @param name       file name
     * @param folder     folder; null for none (a separator is added when missing)
     * @param ext        extension with its dot, e.g. ".zip"; null for none
     * @param replaceExt true to put ext in place of the name's own extension, false to append it
     */
    public static String getFilename(final String name, final String folder, final String ext, final boolean replaceExt) {
        String theName = Utils.makeString(name);

        if (ext != null) {
            final int dot = theName.lastIndexOf('.');

            if (replaceExt && dot > 0)
                theName = theName.substring(0, dot);

            theName += ext;
        }

        return Utils.isNothing(folder) ? theName : addLastSeparator(folder) + theName;
    }

    /**
     * Builds a file name from another, replacing the parts given (null keeps the part of
     * fileName): folder + prefix + base name + suffix + extension.
     *
     * @param fileName the file name to start from
     * @param folder   folder
     * @param suffix   text added after the base name, e.g. "_1"
     * @param prefix   text put before the base name
     * @param ext      extension without the dot
     * @param baseName base name
     */
    public static String getFileName(final String fileName, final String folder, final String suffix,
                                     final String prefix, final String ext, final String baseName) {
        final String theFolder = folder != null ? addLastSeparator(folder) : FilenameUtils.getFullPath(fileName);
        final String theExt = ext != null ? ext : FilenameUtils.getExtension(fileName);

        return Utils.makeString(theFolder) + Utils.makeString(prefix)
                + (baseName != null ? baseName : Utils.makeString(FilenameUtils.getBaseName(fileName)))
                + Utils.makeString(suffix) + (Utils.isNothing(theExt) ? "" : "." + theExt);
    }

    /**
     * @return the file name with the extension of the other file name (the name's own extension
     * is dropped), e.g. "data.zip" for ("data.csv", "/tmp/x.zip").
     */
    public static String getFileNameWithExtFromOtherFilename(final String filename, final String otherFilename) {
        final String ext = FilenameUtils.getExtension(otherFilename);

        return Utils.makeString(FilenameUtils.getFullPath(filename)) + FilenameUtils.getBaseName(filename)
                + (Utils.isNothing(ext) ? "" : "." + ext);
    }

    /**
     * @return a new file name (not created) in the system temporary folder, ending with ext
     * (with its dot) when given.
     */
    public static String getTempFileName(final String ext) {
        return addLastSeparator(System.getProperty("java.io.tmpdir")) + Utils.getUUIDName() + Utils.makeString(ext);
    }

    /**
     * A file name in the application data folder (which is created if missing): the name part of
     * the given file name, or a new unique name for null.
     */
    public static String getTempFileNameInDataFolder(final String fileName) {
        final String folder = SystemConfig.instance().getDataFolderName();

        mkDir(folder);

        return addLastSeparator(folder) + (Utils.isNothing(fileName) ? Utils.getUUIDName()
                : FilenameUtils.getName(fileName));
    }

    /**
     * @return true if the file or folder exists.
     */
    public static boolean fileExists(final String name) {
        return name != null && new File(name).exists();
    }

    /**
     * @return true if the file exists and is not a folder.
     */
    public static boolean fileExistsAndNotDir(final String name) {
        return name != null && new File(name).isFile();
    }

    /**
     * Creates the folder with its parents.
     *
     * @return true if the folder exists afterwards.
     */
    public static boolean mkDir(final String folder) {
        final File dir = new File(folder);

        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Deletes a file, or a folder with everything in it.
     *
     * @return true if nothing is left under the name.
     */
    public static boolean deleteFile(final String name) {
        return name != null && delete(new File(name));
    }

    /**
     * Deletes the files of the folder whose names match the wildcard mask (sub-folders are not
     * entered).
     */
    public static void deleteFilesInFolder(final String folder, final String mask) {
        final File[] files = getFilesInFolder(folder, mask);

        if (files != null)
            for (File file : files)
                if (file.isFile())
                    file.delete();
    }

    /**
     * @return the files and folders in the folder whose names match the wildcard mask (null or ""
     * for all; case ignored), in name order; null if the folder does not exist.
     */
    public static File[] getFilesInFolder(final String folder, final String mask) {
        final File dir = new File(Utils.isNothing(folder) ? "." : folder);

        final File[] files = dir.listFiles((d, name) -> Utils.isNothing(mask)
                || FilenameUtils.wildcardMatch(name, mask, IOCase.INSENSITIVE));

        if (files != null)
            Arrays.sort(files);

        return files;
    }

    /**
     * @return true if the name has a wildcard ('*' or '?').
     */
    public static boolean hasWildCard(final String name) {
        return name != null && (name.indexOf('*') >= 0 || name.indexOf('?') >= 0);
    }

    /**
     * @return true if the name is a wildcard pattern ('*' or '?' in it).
     */
    public static boolean isWildCard(final String name) {
        return hasWildCard(name);
    }

    /**
     * Copies a file; the target folder is created if missing and an existing target is replaced.
     */
    public static void copyFile(final File from, final File to) throws IOException {
        makeParent(to);
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Writes a stream to a file (the stream is read to its end, not closed); the target folder
     * is created if missing.
     */
    public static void copyFile(final InputStream in, final File to) throws IOException {
        makeParent(to);
        Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * @return the bytes of the file.
     */
    public static byte[] getBytesFromFile(final File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * @return the text of the file.
     */
    public static String loadTextFile(final String fileName) throws IOException {
        return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * @return the text of the file, at most maxSize bytes of it (0 or less: all), and the length
     * of the file in bytes (see readTextFromStream).
     */
    public static TypedKeyValue<String, Long> readTextFile(final String fileName, final int maxSize) throws IOException {
        try (InputStream in = new FileInputStream(fileName)) {
            return readTextFromStream(in, maxSize);
        }
    }

    /**
     * @return the text of a resource of the application class path.
     * @throws FileNotFoundException if there is no such resource.
     */
    public static String loadTextFileFromResource(final String name) throws IOException {
        try (InputStream in = ClassUtils.getClassLoader().getResourceAsStream(name)) {
            if (in == null)
                throw new FileNotFoundException(name);

            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads text from a stream (not closed), at most maxSize bytes (0 or less: all); the rest of
     * the stream is skipped and counted.
     *
     * @return the text read, and the length of the whole stream in bytes (larger than maxSize
     * when the text was cut).
     */
    public static TypedKeyValue<String, Long> readTextFromStream(final InputStream in, final long maxSize)
            throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        long total = 0;
        int n;

        while ((n = in.read(buf)) != -1) {
            if (maxSize <= 0 || total < maxSize)
                out.write(buf, 0, (int) (maxSize <= 0 ? n : Math.min(n, maxSize - total)));

            total += n;
        }

        return new TypedKeyValue<String, Long>(new String(out.toByteArray(), StandardCharsets.UTF_8), total);
    }

    /**
     * Writes the text to the file, replacing it; the folder is created if missing. Null writes
     * an empty file.
     */
    public static void saveTextFile(final String fileName, final String text) throws IOException {
        final File file = new File(fileName);

        makeParent(file);
        Files.write(file.toPath(), Utils.makeString(text).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Compresses a file with gzip.
     */
    public static void gzipFile(final String fileName, final String gzipName) throws IOException {
        try (InputStream in = new FileInputStream(fileName);
             OutputStream out = new GZIPOutputStream(new FileOutputStream(gzipName))) {
            in.transferTo(out);
        }
    }

    /**
     * Puts files into a new zip archive.
     *
     * @param zipName   the archive
     * @param keepPaths true to name the entries by their path (relative to basePath when given),
     *                  false by the file name only
     * @param basePath  folder the entry paths are relative to; null for none
     * @param comment   comment of the archive; null for none
     * @param files     the files
     */
    public static void zip(final String zipName, final boolean keepPaths, final String basePath,
                           final String comment, final String[] files) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipName))) {
            if (comment != null)
                out.setComment(comment);

            for (String name : files) {
                final File file = new File(name);
                String entry = file.getName();

                if (keepPaths) {
                    entry = FilenameUtils.separatorsToUnix(file.getPath());

                    final String base = basePath != null ? getUnixFolderName(basePath) : null;

                    if (base != null && entry.startsWith(base))
                        entry = entry.substring(base.length());

                    entry = UrlUtils.stripLeadingSlash(entry.replaceFirst("^[A-Za-z]:", ""));
                }

                out.putNextEntry(new ZipEntry(entry));

                try (InputStream in = new FileInputStream(file)) {
                    in.transferTo(out);
                }

                out.closeEntry();
            }
        }
    }

    /**
     * Marks a file hidden on Windows; elsewhere nothing happens (a name starting with '.' is
     * hidden there already).
     */
    public static void hideFileOnWindows(final String fileName) {
        if (!System.getProperty("os.name", "").toLowerCase().startsWith("windows"))
            return;

        try {
            Files.setAttribute(new File(fileName).toPath(), "dos:hidden", Boolean.TRUE);
        } catch (IOException | UnsupportedOperationException ex) {
            com.solnolix.util.log.Logger.log(0, FileUtils.class, fileName, ex);
        }
    }

    /**
     * Writes an object as JSON (with its class name) encrypted with the key; see
     * {@link #readObjectFromJson(String, SecretKey)}.
     */
    public static void writeObjectToJson(final String fileName, final Object object, final SecretKey key)
            throws Exception {
        final JsonObject json = new JsonObject();

        json.addProperty("class", object.getClass().getName());
        json.add("data", new Gson().toJsonTree(object));

        saveTextFile(fileName, SymmetricEncryptor.encrypt(key, json.toString()));
    }

    /**
     * Reads an object written by {@link #writeObjectToJson(String, Object, SecretKey)} with the
     * same key.
     */
    public static Object readObjectFromJson(final String fileName, final SecretKey key) throws Exception {
        final JsonObject json = JsonParser.parseString(SymmetricEncryptor.decrypt(key, loadTextFile(fileName).trim()))
                .getAsJsonObject();

        return new Gson().fromJson(json.get("data"), ClassUtils.forName(json.get("class").getAsString()));
    }

    private static void makeParent(final File file) {
        final File parent = file.getAbsoluteFile().getParentFile();

        if (parent != null && !parent.isDirectory())
            parent.mkdirs();
    }

    private static boolean delete(final File file) {
        final File[] children = file.isDirectory() ? file.listFiles() : null;

        if (children != null)
            for (File child : children)
                delete(child);

        return file.delete() || !file.exists();
    }
}
