// Stand-in for the Amazon MWS client library class com.amazonaws.mws.model.SubmitFeedRequest,
// written for this project from its caller (MwsFeedsProcessor), not from the library.
package com.amazonaws.mws.model;

import java.io.InputStream;

/**
 * A feed to upload and its parameters.
 */
public class SubmitFeedRequest {
    private String _merchant;
    private IdList _marketplaceIdList;
    private String _feedType;
    private boolean _purgeAndReplace;
    private InputStream _feedContent;
    private String _contentMD5;

    public String getMerchant() {
        return _merchant;
    }

    public void setMerchant(final String merchant) {
        _merchant = merchant;
    }

    public IdList getMarketplaceIdList() {
        return _marketplaceIdList;
    }

    public void setMarketplaceIdList(final IdList marketplaceIdList) {
        _marketplaceIdList = marketplaceIdList;
    }

    public String getFeedType() {
        return _feedType;
    }

    public void setFeedType(final String feedType) {
        _feedType = feedType;
    }

    public boolean isPurgeAndReplace() {
        return _purgeAndReplace;
    }

    public void setPurgeAndReplace(final boolean purgeAndReplace) {
        _purgeAndReplace = purgeAndReplace;
    }

    /**
     * @return the feed, read to its end by the upload and not closed
     */
    public InputStream getFeedContent() {
        return _feedContent;
    }

    public void setFeedContent(final InputStream feedContent) {
        _feedContent = feedContent;
    }

    /**
     * @return Base64 of the MD5 digest of the feed, sent as the Content-MD5 header
     */
    public String getContentMD5() {
        return _contentMD5;
    }

    public void setContentMD5(final String contentMD5) {
        _contentMD5 = contentMD5;
    }
}
