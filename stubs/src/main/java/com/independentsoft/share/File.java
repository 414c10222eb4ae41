// Stand-in for the SharePoint client library class com.independentsoft.share.File, written for
// this project from its caller (BaseOneDriveStorageProcessor), not from the library.
package com.independentsoft.share;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

/**
 * A file of a document library, as it was when it was read.
 */
public class File {
    private final String _name;
    private final Date _lastModifiedTime;
    private final long _length;

    File(final Path path) throws IOException {
        _name = path.getFileName().toString();
        _lastModifiedTime = new Date(Files.getLastModifiedTime(path).toMillis());
        _length = Files.size(path);
    }

    /**
     * @return the file name
     */
    public String getName() {
        return _name;
    }

    /**
     * @return when the file was last changed
     */
    public Date getLastModifiedTime() {
        return _lastModifiedTime;
    }

    /**
     * @return the size in bytes
     */
    public long getLength() {
        return _length;
    }
}
