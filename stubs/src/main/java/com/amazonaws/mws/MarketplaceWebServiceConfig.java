// Stand-in for the Amazon MWS client library class com.amazonaws.mws.MarketplaceWebServiceConfig,
// written for this project from its caller (MwsFeedsProcessor), not from the library.
package com.amazonaws.mws;

/**
 * Settings of a {@link MarketplaceWebServiceClient}.
 */
public class MarketplaceWebServiceConfig {
    private String _serviceURL;

    /**
     * Sets the URL the requests go to.
     */
    public void setServiceURL(final String serviceURL) {
        _serviceURL = serviceURL;
    }

    String getServiceURL() {
        return _serviceURL;
    }
}
