/*
 * Runs a Google Analytics user activity search for one user over the date range supplied by the
 * parent processor, retrying through a Repeater. connect first runs the parent's setup, then reads
 * the user ID and user type from the same properties. Each get builds a new search request, using
 * the folder argument as a page token, and returns the response serialized as a JSON text stream.
 */
package com.solnolix.io;

import com.google.api.services.analyticsreporting.v4.model.DateRange;
import com.google.api.services.analyticsreporting.v4.model.SearchUserActivityRequest;
import com.google.api.services.analyticsreporting.v4.model.User;
import com.solnolix.util.Repeater;
import com.solnolix.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Gateway to Google User Activity Search Analytics.
 */
public class GoogleUserActivitySearchProcessor extends GoogleAnalyticsProcessor {
    private static final String NAME = "Google User Activity Search";

    private static final String USER_ID_PROP = "userid";
    private static final String USER_TYPE_PROP = "usertype";

    private String userId;
    private String userType;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void connect(String url, String user, String password, boolean passiveMode, String params, Object request) throws Exception {
        super.connect(url, user, password, passiveMode, params, request);

        // The user ID is null when the property is absent; the type falls back to CLIENT_ID.
        userId = props.getProperty(USER_ID_PROP);
        // Default to CLIENT_ID
        userType = props.getProperty(USER_TYPE_PROP, "CLIENT_ID");
    }

    @Override
    public InputStream get(String fromFolder, String filename) throws Exception {
        // The retry count and delay are inherited from the parent, and the request is built inside
        // the callable, so each attempt builds it afresh.
        Repeater repeater = new Repeater(retries, delay);

        return repeater.repeat(new Callable<InputStream>() {
            @Override
            public InputStream call() throws Exception {
                DateRange dateRange = new DateRange();
                dateRange.setStartDate(getStartDate());
                dateRange.setEndDate(getEndDate());

                SearchUserActivityRequest request = new SearchUserActivityRequest();
                // A non-empty fromFolder is sent as the page token to fetch a later page; null or
                // empty requests the first page.
                if (!Utils.isNothing(fromFolder)) {
                    request.setPageToken(fromFolder);
                }
                request.setDateRange(dateRange);
                request.setViewId(viewId);
                User user = new User();
                user.setUserId(userId);
                user.setType(userType);
                request.setUser(user);

                // The response model is serialized with the shared JSON factory and wrapped as a
                // stream, so callers receive JSON text.
                return Utils.getInputStreamFromString(
                        GoogleAuth.JSON_FACTORY.toString(
                                reportingService.userActivity().search(request).execute()));
            }
        });
    }

    /**
     * Returns a single resource named after the view id and the user id.
     */
    @Override
    public List<FileResource> getList(String folder, String filename,
                                      boolean includeFolders, int maxFiles)
            throws Exception {
        List<FileResource> list = new ArrayList<FileResource>();

        FileResource file = new FileResource();
        // View "123" and user "abc" give "123 - abc"; a missing user ID appears as "null" through
        // string concatenation.
        file.setName(viewId + " - " + userId);
        list.add(file);

        return list;
    }

    @Override
    public IoProcessor getProxyIoProcessor(String proxyUrl, int proxyPort) {
        return new GoogleUserActivitySearchProcessor();
    }

    @Override
    public String getPropsWizardResource() {
        return "com/solnolix/io/google-user-activity-search.xml";
    }
}
