/*
 * Maps a SharePoint site onto the base processor: an optional site property, URL-encoded behind a
 * leading slash, extends the service URL and prefixes folder paths for file operations, while
 * listing uses the folder without leading slash or site prefix.
 */
package com.solnolix.io;

import com.solnolix.util.FileUtils;
import com.solnolix.util.UrlUtils;
import com.solnolix.util.Utils;

/**
 * Simple implementation of Sharepoint.
 *
 */
public class SharepointProcessor extends BaseOneDriveStorageProcessor {
    public static final String NAME = "Sharepoint";
    public static final String SITE_PROP = "site";
    /**
     * Stays "" when no site is configured, so getFolder then only drops a trailing separator.
     */
    private String theSite = "";

    public String getName() {
        return NAME;
    }

    public String getPropsWizardResource() {
        return "com/solnolix/io/sharepoint.xml";
    }

    @Override
    public String getUrl(String url, String user) throws Exception {
        // props is already filled, because connect parses params before calling getUrl.
        final String site = props.getProperty(SITE_PROP, "");

        url = UrlUtils.getUrlAndPath(url, false).getKey();
        if (!Utils.isNothing(site)) {
            theSite = "/" + UrlUtils.urlEncode(UrlUtils.stripLeadingSlash(site));
            url += theSite;
        }

        return url;
    }

    @Override
    public String getFolder(String folder) {
        return FileUtils.removeLastSeparator(theSite + folder);
    }

    @Override
    public String getFolderForList(String folder) {
        return FileUtils.removeLastSeparator(UrlUtils.stripLeadingSlash(folder));
    }

    public IoProcessor getProxyIoProcessor(String proxyUrl, int proxyPort) {
        return new SharepointProcessor();
    }

    public boolean preserveUrl() {
        return false;
    }
}
