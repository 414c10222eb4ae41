/*
 * Extends the Google Analytics params with the parsed response page that populate and the paging
 * loop hand to each other.
 */
package com.solnolix.etl.connector.google_analytics;

import com.google.api.services.analyticsreporting.v4.model.SearchUserActivityResponse;

public class GoogleUserActivitySearchConnectorParams
        extends GoogleAnalyticsConnectorParams {
    /**
     * Replaced for each page fetched, so it only ever holds the current page.
     */
    private SearchUserActivityResponse searchUserActivityResponse;

    public SearchUserActivityResponse getSearchUserActivityResponse() {
        return searchUserActivityResponse;
    }

    public void setSearchUserActivityResponse(SearchUserActivityResponse searchUserActivityResponse) {
        this.searchUserActivityResponse = searchUserActivityResponse;
    }
}
