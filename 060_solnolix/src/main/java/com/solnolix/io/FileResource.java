package com.solnolix.io;

import java.io.File;
import java.io.Serializable;

/**
 * A file or folder listed by an IoProcessor: its name, its path, whether it is a folder, its size
 * in bytes, its last-modified time in epoch milliseconds and, for some services, its id.
 */
public class FileResource implements Serializable {
    private String _id;

    private String _name;

    private String _path;

    private boolean _isDirectory;

    private long _size;

    private long _lastModified;

    /**
     * Creates an empty resource; the processors fill it through the setters.
     */
    public FileResource() {
    }

    /**
     * Creates a resource that describes a local file. The path is the file's path as given.
     *
     * @param file the file
     */
    public FileResource(final File file) {
        _name = file.getName();
        _path = file.getPath();
        _isDirectory = file.isDirectory();
        _size = file.length();
        _lastModified = file.lastModified();
    }

    /**
     * Gets the id the storage service gives the file, for services that address files by id.
     *
     * @return the id, null when none was set
     */
    public String getId() {
        return _id;
    }

    /**
     * Gets the last-modified time.
     *
     * @return epoch milliseconds, 0 when unknown
     */
    public long getLastModified() {
        return _lastModified;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
        return _name;
    }

    /**
     * Gets the path.
     *
     * @return the path
     */
    public String getPath() {
        return _path;
    }

    /**
     * Gets the size.
     *
     * @return the size in bytes
     */
    public long getSize() {
        return _size;
    }

    /**
     * Tells whether this is a folder.
     *
     * @return true for a folder
     */
    public boolean isDirectory() {
        return _isDirectory;
    }

    /**
     * Sets the id the storage service gives the file, for services that address files by id.
     *
     * @param id the id
     */
    public void setId(final String id) {
        _id = id;
    }

    /**
     * Sets whether this is a folder.
     *
     * @param isDirectory true for a folder
     */
    public void setIsDirectory(final boolean isDirectory) {
        _isDirectory = isDirectory;
    }

    /**
     * Sets the last-modified time.
     *
     * @param lastModified epoch milliseconds
     */
    public void setLastModified(final long lastModified) {
        _lastModified = lastModified;
    }

    /**
     * Sets the name.
     *
     * @param name the name
     */
    public void setName(final String name) {
        _name = name;
    }

    /**
     * Sets the path.
     *
     * @param path the path
     */
    public void setPath(final String path) {
        _path = path;
    }

    /**
     * Sets the size.
     *
     * @param size the size in bytes
     */
    public void setSize(final long size) {
        _size = size;
    }

    @Override
    public String toString() {
        return _path;
    }
}
