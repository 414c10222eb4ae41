// Stand-in for the Amazon MWS client library class com.amazonaws.mws.model.SubmitFeedResponse,
// written for this project from its caller (MwsFeedsProcessor), not from the library.
package com.amazonaws.mws.model;

/**
 * The answer to a feed upload.
 */
public class SubmitFeedResponse {
    private final SubmitFeedResult _submitFeedResult;

    /**
     * @param submitFeedResult the result, or null when the answer held none
     */
    public SubmitFeedResponse(final SubmitFeedResult submitFeedResult) {
        _submitFeedResult = submitFeedResult;
    }

    /**
     * @return true when the answer held a result
     */
    public boolean isSetSubmitFeedResult() {
        return _submitFeedResult != null;
    }

    public SubmitFeedResult getSubmitFeedResult() {
        return _submitFeedResult;
    }
}
