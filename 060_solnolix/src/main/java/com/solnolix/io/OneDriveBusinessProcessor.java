/*
 * Maps a OneDrive for Business account onto the base processor by deriving the user's personal
 * site from the login name and inserting "/Documents" into every folder path. getUrl, run from
 * connect, must precede getFolder, which reads the suffix it stores.
 */
package com.solnolix.io;

import com.solnolix.util.FileUtils;
import com.solnolix.util.UrlUtils;
import com.solnolix.util.Utils;

/**
 * Simple implementation of OneDrive for business.
 *
 */
public class OneDriveBusinessProcessor extends BaseOneDriveStorageProcessor {
    public static final String NAME = "OneDrive for Business";
    private String suffix;


    public String getName() {
        return NAME;
    }

    public String getPropsWizardResource() {
        return "com/solnolix/io/onedrive_business.xml";
    }

    @Override
    public String getUrl(String url, String user) throws Exception {
        // the personal site path is the user name with '.' and '@' replaced by '_'
        suffix = "personal/" + user.replaceAll(Utils.str2Regexp("."), "_").replaceAll(Utils.str2Regexp("@"), "_");
        return FileUtils.addLastSeparator(UrlUtils.getUrlAndPath(url, false).getKey()) + suffix;
    }

    @Override
    public String getFolder(String folder) {
        folder = FileUtils.removeLastSeparator(folder);
        // Keeps the first suffix length plus one characters, then inserts "/Documents"; with
        // suffix "personal/a_b" (12 chars), folder "/personal/a_b/x" gives index 13 and
        // "/personal/a_b/Documents/x".
        final int index = suffix.length() + 1;
        folder = folder.substring(0, index) + "/Documents" + (index < folder.length() ?
                folder.substring(index) : "");
        return folder;
    }

    @Override
    public String getFolderForList(String folder) {
        return getFolder(folder);
    }

    public IoProcessor getProxyIoProcessor(String proxyUrl, int proxyPort) {
        return new OneDriveBusinessProcessor();
    }

    public boolean preserveUrl() {
        return false;
    }
}
