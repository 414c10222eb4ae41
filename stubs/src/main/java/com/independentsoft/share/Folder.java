// Stand-in for the SharePoint client library class com.independentsoft.share.Folder, written for
// this project from its caller (BaseOneDriveStorageProcessor, which only tests it for null), not
// from the library.
package com.independentsoft.share;

/**
 * A folder made by {@link Service#createFolder(String)}.
 */
public class Folder {
    Folder() {
    }
}
