// Stand-in for the Amazon MWS client library class com.amazonaws.mws.model.SubmitFeedResult,
// written for this project from its caller (MwsFeedsProcessor), not from the library.
package com.amazonaws.mws.model;

/**
 * The result part of the answer to a feed upload.
 */
public class SubmitFeedResult {
    private final FeedSubmissionInfo _feedSubmissionInfo;

    public SubmitFeedResult(final FeedSubmissionInfo feedSubmissionInfo) {
        _feedSubmissionInfo = feedSubmissionInfo;
    }

    public FeedSubmissionInfo getFeedSubmissionInfo() {
        return _feedSubmissionInfo;
    }
}
