// Stand-in for the SharePoint client library enum com.independentsoft.share.MoveOperation, written
// for this project from its caller (BaseOneDriveStorageProcessor), not from the library.
package com.independentsoft.share;

/**
 * How {@link Service#moveFile(String, String, MoveOperation)} treats a file already at the target.
 */
public enum MoveOperation {
    /** Replace it. */
    OVERWRITE
}
