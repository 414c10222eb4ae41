package com.solnolix.etl.common;

import com.solnolix.io.FileResource;
import com.solnolix.io.IoProcessor;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Work done on a file (or the one resource) of a connection, called by
 * {@link CommonEtlUtils#processFiles(Alias, IoProcessorCallable, boolean, boolean, boolean, String,
 * com.solnolix.etl.driver.Driver)} once per file with the connected processor and the location
 * of the file. call() returns true to go on with the next file, false to stop.
 */
public abstract class IoProcessorCallable implements Callable<Boolean> {
    private Alias _alias;
    private TypedKeyValue<String, String> _urlPath;
    private IoProcessor _ioProcessor;

    /**
     * Sets what the next call works with.
     *
     * @param alias     the connection
     * @param urlPath   where the connection points (key, e.g. "host:21") and the path of the
     *                  file there (value, e.g. "/in/a.csv"); may be null
     * @param processor the connected processor
     */
    public void configure(final Alias alias, final TypedKeyValue<String, String> urlPath, final IoProcessor processor) {
        _alias = alias;
        _urlPath = urlPath;
        _ioProcessor = processor;
    }

    public Alias getAlias() {
        return _alias;
    }

    /**
     * @return where the connection points (key) and the path of the current file (value).
     */
    public TypedKeyValue<String, String> getUrlPath() {
        return _urlPath;
    }

    /**
     * @return the processor the files are reached through (still connected after the work).
     */
    public IoProcessor getIoProcessor() {
        return _ioProcessor;
    }

    /**
     * Finds the file to read. The pattern is the name, or when it is empty the name in the URL;
     * a pattern without wildcards is the file. With wildcards the first matching file (in the
     * order of the processor's wildcard algorithm) that the read tracker does not hold yet is
     * taken and added to the tracker.
     *
     * @param url         a file name or path (its folder is kept in the result)
     * @param name        the file name or pattern, or null
     * @param readTracker the files read so far, or null
     * @return the folder of the URL (or of the name) plus the file name; the pattern when no file
     * matches.
     */
    public String getFileName(final String url, final String name, final Set<String> readTracker) throws Exception {
        String pattern = !Utils.isNothing(name) ? name : FilenameUtils.getName(Utils.makeString(url));
        String folder = FilenameUtils.getFullPath(Utils.makeString(url));

        if (!Utils.isNothing(FilenameUtils.getFullPath(pattern))) {
            folder = FilenameUtils.getFullPath(pattern);
            pattern = FilenameUtils.getName(pattern);
        }

        if (!FileUtils.hasWildCard(pattern) || _ioProcessor == null)
            return folder + pattern;

        final String listFolder = !Utils.isNothing(folder) || _urlPath == null ? folder :
                FilenameUtils.getFullPath(Utils.makeString(_urlPath.getValue()));

        final List<FileResource> files = _ioProcessor.getList(listFolder, pattern, false, -1);

        if (files != null)
            for (FileResource file : files) {
                if (file.isDirectory())
                    continue;

                final String fileName = folder + file.getName();

                if (readTracker == null || readTracker.add(fileName))
                    return fileName;
            }

        return folder + pattern;
    }

    /**
     * A callable that does no work of its own: processFiles connects the processor and checks
     * the files, and the caller then uses the configured processor and location.
     */
    public static class DefaultIoProcessorCallable extends IoProcessorCallable {
        private final String _name;

        /**
         * Creates a callable for no particular resource.
         */
        public DefaultIoProcessorCallable() {
            _name = null;
        }

        /**
         * Creates a callable for the resource (file, object) of the name.
         */
        public DefaultIoProcessorCallable(final Alias alias, final String name) {
            _name = name;

            configure(alias, null, null);
        }

        /**
         * @return the name of the resource, or null.
         */
        public String getName() {
            return _name;
        }

        /**
         * @return false: one file is enough.
         */
        @Override
        public Boolean call() throws Exception {
            return false;
        }
    }
}
