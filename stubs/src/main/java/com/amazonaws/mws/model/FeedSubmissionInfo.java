// Stand-in for the Amazon MWS client library class com.amazonaws.mws.model.FeedSubmissionInfo,
// written for this project from its caller (MwsFeedsProcessor), not from the library.
package com.amazonaws.mws.model;

/**
 * Id and processing status of an uploaded feed.
 */
public class FeedSubmissionInfo {
    private final String _feedSubmissionId;
    private final String _feedProcessingStatus;

    public FeedSubmissionInfo(final String feedSubmissionId, final String feedProcessingStatus) {
        _feedSubmissionId = feedSubmissionId;
        _feedProcessingStatus = feedProcessingStatus;
    }

    public String getFeedSubmissionId() {
        return _feedSubmissionId;
    }

    /**
     * @return the status, such as _SUBMITTED_ or _DONE_
     */
    public String getFeedProcessingStatus() {
        return _feedProcessingStatus;
    }
}
