// Stand-in for the Amazon MWS client library interface com.amazonaws.mws.MarketplaceWebService,
// written for this project from its caller (MwsFeedsProcessor), not from the library.
package com.amazonaws.mws;

import com.amazonaws.mws.model.SubmitFeedRequest;
import com.amazonaws.mws.model.SubmitFeedResponse;

import java.io.IOException;

/**
 * The feeds calls of the Marketplace Web Service.
 */
public interface MarketplaceWebService {
    /**
     * Uploads a feed.
     *
     * @return the answer of the service
     */
    SubmitFeedResponse submitFeed(SubmitFeedRequest request) throws IOException;
}
