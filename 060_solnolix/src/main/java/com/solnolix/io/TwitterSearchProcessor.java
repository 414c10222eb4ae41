/*
 * Exposes read-only Twitter API feeds, through twitter4j, as one IO processor whose single "file"
 * is the JSON of the chosen feed. The "apifeedtype" property picks a feed label, FUNCTIONS maps
 * that label to the name of a no-argument method of this class, and search() finds that method by
 * reflection and invokes it inside a Repeater, turning its result into JSON with Gson. Each feed
 * method reads its inputs from getProperties(), checks them, and calls getService(), walking
 * cursors or page numbers where the API is paged. get() and getList() serve the feed; the write
 * operations all throw.
 */
package com.solnolix.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solnolix.resource.Resource;
import com.solnolix.util.Repeater;
import com.solnolix.util.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import twitter4j.AccountSettings;
import twitter4j.Category;
import twitter4j.DirectMessage;
import twitter4j.Friendship;
import twitter4j.GeoLocation;
import twitter4j.GeoQuery;
import twitter4j.IDs;
import twitter4j.Location;
import twitter4j.PagableResponseList;
import twitter4j.Paging;
import twitter4j.Place;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Trends;
import twitter4j.User;
import twitter4j.UserList;

public class TwitterSearchProcessor extends BaseTwitterProcessor {

    public final static String NAME = "Twitter Search API";

    /**
     * Feed labels act as the lookup keys in FUNCTIONS; search() matches the "apifeedtype" value
     * against them exactly, so any change to a label's text must also be made in the stored
     * property value, or search() throws "Feed ... does not exist".
     */
    private static final String GET_HOME_TIMELINE_FEED = "get my timeline";
    private static final String GET_DIRECT_MESSAGES_FEED = "get direct messages";
    private static final String GET_USER_TIMELINE_FEED = "get user timeline";
    private static final String GET_MENTIONS_FEED = "get mentions";
    private static final String GET_FAVORITES_FEED = "get tweets from favorite users";
    private static final String SEARCH_TWEETS_FEEED = "search tweets by keywords";
    private static final String SEARCH_PLACES_FEED = "search places by location and optional query";
    private static final String GET_PLACES_FEED = "get similar places by location and name";
    private static final String GET_ACCOUNT_SETTINGS_FEED = "get account settings";
    private static final String GET_BLOCKING_USERS_FEED = "get blocked users";
    private static final String GET_FRIENDS_IDS_FEED = "get all friends ids or friends ids by screen name";
    private static final String GET_FOLLOWERS_IDS_FEED = "get all followers ids or followers ids by screen name";
    private static final String GET_FRIENDS_FEED = "get friends by screen name";
    private static final String GET_FOLLOWERS_FEED = "get followers by screen name";

    private static final String GET_INCOMING_FRIENDSHIPS_FEED = "get incoming friendships";
    private static final String GET_OUTGOING_FRIENDSHIPS_FEED = "get outgoing friendships";
    private static final String LOOKUP_FRIENDSHIPS_FEED = "lookup friendships by coma separated list of screen names";
    private static final String GET_USER_LIST_MEMBERS_FEED = "get list members by list id";
    private static final String GET_USER_LIST_MEMBERSHIPS_FEED = "get lists the specified user has been added to";
    private static final String GET_USER_LISTS_FEED = "get user lists by screen name";
    private static final String GET_USER_LIST_STATUSES_FEED = "get tweet timeline for members of the specified list";
    private static final String GET_SUGGESTED_USERS_FEED = "get suggested users in the specified category";
    private static final String GET_SUGGESTED_CATEGORIES_FEED = "get suggested categories";
    private static final String GET_AVAILABLE_TRENDS_FEED = "get the locations that Twitter has trending topic information for";
    private static final String GET_CLOSEST_AVAILABLE_TRENDS_FEED = "get the closest location that Twitter has trending topic information for";
    private static final String GET_TRENDS_FEED = "get top 10 trends for the specified location id (WOEID)";
    private static final String GET_RETWEETS_FEED = "get retweets by tweet id";
    private static final String LOOKUP_USERS_FEED = "lookup users by coma separated list of screen names";
    private static final String SEARCH_USERS_FEED = "search users using specified query";

    /**
     * Maps a feed label to a method name; each name must equal a no-parameter method declared on
     * the runtime class, because search() resolves it with getDeclaredMethod and no parameter
     * types, and a mismatch fails with NoSuchMethodException only when that feed is requested.
     */
    private static Map<String, String> FUNCTIONS = new HashMap<String, String>();

    /**
     * Property keys read in search() and getFeedType(); the feed methods also read "screenname",
     * "anyid" and a "center" location directly.
     */
    private static final String FEED_TYPE_PROP = "apifeedtype";
    private static final String INCLUDE_NULL_PROP = "includenull";
    private static final String CATEGORY_PROP = "category";

    public String getName() {
        return NAME;
    }

    static {
        // add feeds
        FUNCTIONS.put(GET_HOME_TIMELINE_FEED, "getHomeTimeline");
        FUNCTIONS.put(GET_MENTIONS_FEED, "getMentions");
        FUNCTIONS.put(GET_USER_TIMELINE_FEED, "getUserTimeline");
        FUNCTIONS.put(GET_DIRECT_MESSAGES_FEED, "getDirectMessages");
        FUNCTIONS.put(GET_FAVORITES_FEED, "getFavorites");
        FUNCTIONS.put(SEARCH_TWEETS_FEEED, "searchTweets");
        FUNCTIONS.put(SEARCH_PLACES_FEED, "searchPlaces");
        FUNCTIONS.put(GET_PLACES_FEED, "getPlaces");
        FUNCTIONS.put(GET_ACCOUNT_SETTINGS_FEED, "getAccountSettings");
        FUNCTIONS.put(GET_BLOCKING_USERS_FEED, "getBlockingUsers");
        FUNCTIONS.put(GET_FRIENDS_IDS_FEED, "getFriendsIds");
        FUNCTIONS.put(GET_FOLLOWERS_IDS_FEED, "getFollowersIds");
        FUNCTIONS.put(GET_FRIENDS_FEED, "getFriends");
        FUNCTIONS.put(GET_FOLLOWERS_FEED, "getFollowers");
        FUNCTIONS.put(GET_INCOMING_FRIENDSHIPS_FEED, "getIncomingFriendships");
        FUNCTIONS.put(GET_OUTGOING_FRIENDSHIPS_FEED, "getOutgoingFriendships");
        FUNCTIONS.put(LOOKUP_FRIENDSHIPS_FEED, "lookupFriendships");
        FUNCTIONS.put(GET_USER_LIST_MEMBERS_FEED, "getUserListMembers");
        FUNCTIONS.put(GET_USER_LIST_MEMBERSHIPS_FEED, "getUserListMemberships");
        FUNCTIONS.put(GET_USER_LISTS_FEED, "getUserLists");
        FUNCTIONS.put(GET_USER_LIST_STATUSES_FEED, "getUserListStatuses");
        FUNCTIONS.put(GET_SUGGESTED_USERS_FEED, "getSuggestedUsers");
        FUNCTIONS.put(GET_SUGGESTED_CATEGORIES_FEED, "getSuggestedCategories");
        FUNCTIONS.put(GET_AVAILABLE_TRENDS_FEED, "getAvailableTrends");
        FUNCTIONS.put(GET_CLOSEST_AVAILABLE_TRENDS_FEED, "getClosestAvailableTrends");
        FUNCTIONS.put(GET_TRENDS_FEED, "getTrends");
        FUNCTIONS.put(GET_RETWEETS_FEED, "getRetweets");
        FUNCTIONS.put(LOOKUP_USERS_FEED, "lookupUsers");
        FUNCTIONS.put(SEARCH_USERS_FEED, "searchUsers");
    }

    /**
     * Collects every member of a list by following cursors: the first request uses cursor -1, each
     * page's next cursor feeds the following request, and a next cursor of 0 ends the loop. A
     * non-numeric "anyid" is rejected before any request, so the -1 fallback of str2Long is not
     * expected to be reached.
     */
    public List<User> getUserListMembers() throws Exception {
        String apiQuery = getProperties().getProperty("anyid");

        if (Utils.isNothing(apiQuery))
            throw new Exception("List id is required");

        if (!Utils.isNumber(apiQuery))
            throw new Exception("List id must be a number");

        long cursor = -1;

        List<User> allUsers = new ArrayList<User>();

        PagableResponseList<User> users;
        long listId = Utils.str2Long(apiQuery, -1);

        do {
            users = getService().getUserListMembers(listId, cursor);

            for (User user : users)
                allUsers.add(user);
        }
        while ((cursor = users.getNextCursor()) != 0);

        return allUsers;
    }

    /**
     * Same cursor walk as getUserListMembers, keyed by the required "screenname" property,
     * collecting every page of the friends list into one list.
     */
    public List<User> getFriends() throws Exception {
        String apiQuery = getProperties().getProperty("screenname");

        if (Utils.isNothing(apiQuery))
            throw new Exception("Screen name is required");

        long cursor = -1;

        List<User> allUsers = new ArrayList<User>();

        PagableResponseList<User> users;

        do {
            users = getService().getFriendsList(apiQuery, cursor);

            for (User user : users)
                allUsers.add(user);
        }
        while ((cursor = users.getNextCursor()) != 0);

        return allUsers;
    }

    /**
     * Cursor walk over the followers list of the required screen name; all pages are merged before
     * returning.
     */
    public List<User> getFollowers() throws Exception {
        String apiQuery = getProperties().getProperty("screenname");

        if (Utils.isNothing(apiQuery))
            throw new Exception("Screen name is required");

        long cursor = -1;

        List<User> allUsers = new ArrayList<User>();

        PagableResponseList<User> users;

        do {
            users = getService().getFollowersList(apiQuery, cursor);

            for (User user : users)
                allUsers.add(user);
        }
        while ((cursor = users.getNextCursor()) != 0);

        return allUsers;
    }

    /**
     * Single request with no paging; the "category" property must be non-empty.
     */
    public ResponseList<User> getSuggestedUsers() throws Exception {
        String apiQuery = getProperties().getProperty(CATEGORY_PROP);

        if (Utils.isNothing(apiQuery))
            throw new Exception("Category is required");

        return getService().getUserSuggestions(apiQuery);
    }

    /**
     * Requires "anyid" to be a numeric tweet id and returns whatever one getRetweets request
     * yields.
     */
    public List<Status> getRetweets() throws Exception {
        String apiQuery = getProperties().getProperty("anyid");

        if (Utils.isNothing(apiQuery))
            throw new Exception("Tweet id is required");

        if (!Utils.isNumber(apiQuery))
            throw new Exception("Tweet id must be a number");

        return getService().getRetweets(Utils.str2Long(apiQuery, -1));
    }

    public ResponseList<Location> getAvailableTrends() throws Exception {
        return getService().getAvailableTrends();
    }

    /**
     * getLocation("center") returns null when no usable location is configured, which is turned
     * into a clear error here before the API is called.
     */
    public ResponseList<Location> getClosestAvailableTrends() throws Exception {
        GeoLocation center = getLocation("center");

        if (center == null)
            throw new Exception("Location is required");

        return getService().getClosestTrends(center);
    }

    /**
     * The WOEID is parsed as an int, unlike the long list and tweet ids elsewhere, because
     * getPlaceTrends takes an int.
     */
    public Trends getTrends() throws Exception {
        String apiQuery = getProperties().getProperty("anyid");

        if (Utils.isNothing(apiQuery))
            throw new Exception("Location id (WOEID) is required");

        if (!Utils.isNumber(apiQuery))
            throw new Exception("Location id (WOEID) must be a number");

        return getService().getPlaceTrends(Utils.str2Int(apiQuery, -1));
    }

    public ResponseList<Category> getSuggestedCategories() throws Exception {
        return getService().getSuggestedUserCategories();
    }

    /**
     * Cursor walk, starting at -1 and ending on 0, over the lists the named user belongs to.
     */
    public List<UserList> getUserListMemberships() throws Exception {
        String apiQuery = getProperties().getProperty("screenname");

        if (Utils.isNothing(apiQuery))
            throw new Exception("List member screen name is required");

        PagableResponseList<UserList> lists;

        long cursor = -1;

        List<UserList> allLists = new ArrayList<UserList>();

        do {
            lists = getService().getUserListMemberships(apiQuery, cursor);

            for (UserList userList : lists)
                allLists.add(userList);
        }
        while ((cursor = lists.getNextCursor()) != 0);

        return allLists;
    }

    /**
     * Single request; unlike getUserListMemberships there is no cursor loop, so only what this one
     * call returns is included.
     */
    public ResponseList<UserList> getUserLists() throws Exception {
        String apiQuery = getProperties().getProperty("screenname");

        if (Utils.isNothing(apiQuery))
            throw new Exception("List member screen name is required");

        return getService().getUserLists(apiQuery);
    }

    /**
     * Uses page numbers instead of cursors: pages start at 1 and the loop stops on the first empty
     * page or once the page counter passes 10, so at most pages 1 to 10 are fetched. After page 10
     * is read the counter becomes 11 and the condition ends the loop.
     */
    public List<Status> getUserListStatuses() throws Exception {
        String apiQuery = getProperties().getProperty("anyid");

        if (Utils.isNothing(apiQuery))
            throw new Exception("List id is required");

        if (!Utils.isNumber(apiQuery))
            throw new Exception("List id must be a number");

        Paging page = new Paging(1);
        ResponseList<Status> statuses;
        long id = Utils.str2Long(apiQuery, -1);
        List<Status> allStatuses = new ArrayList<Status>();

        do {
            statuses = getService().getUserListStatuses(id, page);

            for (Status status : statuses)
                allStatuses.add(status);

            page.setPage(page.getPage() + 1);
        }
        while (statuses.size() > 0 && page.getPage() <= 10);

        return allStatuses;
    }

    /**
     * The screen name is optional: when it is set the screen-name overload is used, otherwise the
     * overload that takes only a cursor. The same choice is made on every iteration, since
     * apiQuery does not change inside the loop.
     */
    public List<Long> getFriendsIds() throws Exception {
        IDs ids;

        String apiQuery = getProperties().getProperty("screenname");
        long cursor = -1;

        List<Long> result = new ArrayList<Long>();

        do {
            if (!Utils.isNothing(apiQuery))
                ids = getService().getFriendsIDs(apiQuery, cursor);
            else
                ids = getService().getFriendsIDs(cursor);

            for (long id : ids.getIDs())
                result.add(id);

        }
        while ((cursor = ids.getNextCursor()) != 0);

        return result;
    }

    /**
     * Mirrors getFriendsIds for followers, with the same optional screen name and cursor walk
     * until the next cursor is 0.
     */
    public List<Long> getFollowersIds() throws Exception {
        IDs ids;

        String apiQuery = getProperties().getProperty("screenname");
        long cursor = -1;

        List<Long> result = new ArrayList<Long>();

        do {
            if (!Utils.isNothing(apiQuery))
                ids = getService().getFollowersIDs(apiQuery, cursor);
            else
                ids = getService().getFollowersIDs(cursor);

            for (long id : ids.getIDs())
                result.add(id);

        }
        while ((cursor = ids.getNextCursor()) != 0);

        return result;
    }

    /**
     * Cursor walk over pending incoming follow requests; takes no properties.
     */
    public List<Long> getIncomingFriendships() throws Exception {
        IDs ids;

        long cursor = -1;

        List<Long> result = new ArrayList<Long>();

        do {
            ids = getService().getIncomingFriendships(cursor);

            for (long id : ids.getIDs())
                result.add(id);

        }
        while ((cursor = ids.getNextCursor()) != 0);

        return result;
    }

    /**
     * Cursor walk over pending outgoing follow requests; takes no properties.
     */
    public List<Long> getOutgoingFriendships() throws Exception {
        IDs ids;

        long cursor = -1;

        List<Long> result = new ArrayList<Long>();

        do {
            ids = getService().getOutgoingFriendships(cursor);

            for (long id : ids.getIDs())
                result.add(id);

        }
        while ((cursor = ids.getNextCursor()) != 0);

        return result;
    }

    /**
     * Page-numbered like getUserListStatuses: starts at page 1, stops on an empty page or after
     * page 10, so at most ten requests are made.
     */
    public List<User> getBlockingUsers() throws Exception {
        List<User> users;

        int page = 1;

        List<User> allUsers = new ArrayList<User>();

        do {
            users = getService().getBlocksList(page);
            allUsers.addAll(users);

            page++;
        }
        while (users.size() > 0 && page <= 10);

        return allUsers;
    }

    /**
     * Single unpaged request, so only the first page the API returns is included; the same holds
     * for getMentions, getDirectMessages and getUserTimeline.
     */
    public List<Status> getHomeTimeline() throws Exception {
        return getService().getHomeTimeline();
    }

    public List<Status> getMentions() throws Exception {
        return getService().getMentionsTimeline();
    }

    public ResponseList<DirectMessage> getDirectMessages() throws Exception {
        return getService().getDirectMessages();
    }

    public List<Status> getUserTimeline() throws Exception {
        String apiQuery = getProperties().getProperty("screenname");

        if (Utils.isNothing(apiQuery))
            throw new Exception("Screen name is required");

        return getService().getUserTimeline(apiQuery);
    }

    /**
     * Without a screen name the overload with no argument is used; with one, that user's favorites
     * are fetched.
     */
    public List<Status> getFavorites() throws Exception {
        String apiQuery = getProperties().getProperty("screenname");

        if (Utils.isNothing(apiQuery))
            return getService().getFavorites();

        return getService().getFavorites(apiQuery);
    }

    public AccountSettings getAccountSettings() throws Exception {
        return getService().getAccountSettings();
    }

    /**
     * A null settings object is treated as a failed connection; exceptions from the service call
     * propagate unchanged.
     */
    public void testConnection() throws Exception {
        AccountSettings accountSettings = getService().getAccountSettings();

        if (accountSettings == null)
            throw new Exception("Cannot retrive Twitter account settings");
    }

    /**
     * Follows QueryResult.nextQuery() until it returns null, adding each page's tweets; there is
     * no page cap here, so the total is bounded only by what the search API keeps returning.
     */
    public List<Status> searchTweets() throws Exception {
        String apiQuery = getApiQuery();

        if (Utils.isNothing(apiQuery))
            throw new Exception("Query is required");

        Query query = new Query(apiQuery);
        QueryResult result = null;
        List<Status> response = new ArrayList<Status>();

        do {
            result = getService().search(query);
            response.addAll(result.getTweets());
        }
        while ((query = result.nextQuery()) != null);

        return response;
    }

    /**
     * The screen names are split on commas with no trimming, so "a, b" passes "a" and " b" to the
     * lookup.
     */
    public ResponseList<Friendship> lookupFriendships() throws Exception {
        String apiQuery = getProperties().getProperty("screenname");

        if (Utils.isNothing(apiQuery))
            throw new Exception("Sreen name(s) required");

        return getService().lookupFriendships(apiQuery.split(","));
    }

    /**
     * Same comma split as lookupFriendships, passed in one lookupUsers request.
     */
    public ResponseList<User> lookupUsers() throws Exception {
        String apiQuery = getProperties().getProperty("screenname");

        if (Utils.isNothing(apiQuery))
            throw new Exception("Sreen name(s) required");

        return getService().lookupUsers(apiQuery.split(","));
    }

    /**
     * Page numbers start at 1 and the loop ends on an empty page or when the counter reaches 150,
     * so at most pages 1 to 149 are requested.
     */
    public List<User> searchUsers() throws Exception {
        String apiQuery = getApiQuery();

        if (Utils.isNothing(apiQuery))
            throw new Exception("Query is required");

        ResponseList<User> users;
        List<User> allUsers = new ArrayList<User>();

        int page = 1;

        do {
            users = getService().searchUsers(apiQuery, page);

            for (User user : users)
                allUsers.add(user);

            page++;
        }
        while (users.size() != 0 && page < 150);

        return allUsers;
    }

    /**
     * The location is required while the query text is optional; both branches build the GeoQuery
     * from the center, and the text is set only when present.
     */
    public ResponseList<Place> searchPlaces() throws Exception {
        GeoLocation center = getLocation("center");

        if (center == null)
            throw new Exception("Location is required");

        String apiQuery = getApiQuery();

        GeoQuery query = null;

        if (Utils.isNothing(apiQuery))
            query = new GeoQuery(center);
        else {
            query = new GeoQuery(center);
            query.setQuery(apiQuery);
        }

        return getService().searchPlaces(query);
    }

    /**
     * Both the location and a name from getApiQuery() are required; the two trailing optional
     * arguments of getSimilarPlaces are passed as null.
     */
    public ResponseList<Place> getPlaces() throws Exception {
        GeoLocation center = getLocation("center");

        if (center == null)
            throw new Exception("Location is required");

        String apiQuery = getApiQuery();

        if (Utils.isNothing(apiQuery))
            throw new Exception("Name is required");

        return getService().getSimilarPlaces(center, apiQuery, null, null);
    }

    /**
     * Entry point for every feed: the feed type is checked and its method resolved once, before
     * the Repeater runs, so an unknown feed fails immediately without any API call. Each attempt
     * inside the Callable builds a new Gson, invokes the method on this instance, and returns a
     * String result unchanged or the JSON of any other result.
     */
    public String search() throws Exception {
        final Repeater repeater = new Repeater(getRetries(), getDelay());

        if (!FUNCTIONS.containsKey(getFeedType()))
            throw new Exception(String.format("Feed %s does not exist", getFeedType()));

        final Method method = this.getClass().getDeclaredMethod(FUNCTIONS.get(getFeedType()));

        return (String) repeater.repeat(new Callable<Object>() {
            public Object call() throws Exception {
                GsonBuilder gsonBuilder = new GsonBuilder();

                // "includenull" defaults to true when absent or unparseable, in which case null
                // fields are written to the JSON instead of being omitted.
                if (Utils.str2Bool(getProperties().getProperty(INCLUDE_NULL_PROP), true))
                    gsonBuilder.serializeNulls();

                Gson gson = gsonBuilder.create();

                Object response;

                try {
                    response = method.invoke(TwitterSearchProcessor.this, (Object[]) null);

                    if (response instanceof String)
                        return (String) response;

                    return gson.toJson(response);
                } catch (InvocationTargetException ex) {
                    if (ex.getTargetException() instanceof Exception)
                        throw (Exception) ex.getTargetException();
                    else
                        throw new Exception(ex.getTargetException());
                }
            }
        });
    }

    /**
     * An empty or missing "apifeedtype" falls back to the place-search label, so search() then
     * requires a "center" location.
     */
    private String getFeedType() {
        String val = getProperties().getProperty(FEED_TYPE_PROP);

        return !Utils.isNothing(val) ? val : SEARCH_PLACES_FEED;
    }

    public boolean forceFileExtension() {
        return true;
    }

    public IoProcessor getProxyIoProcessor(String proxyUrl, int proxyPort) {
        return new TwitterSearchProcessor();
    }

    public boolean isApi() {
        return true;
    }

    public String getPropsWizardResource() {
        return "com/solnolix/io/facebook_search.xml";
    }

    public String appendPrefix() {
        return null;
    }

    /**
     * Output is not supported; this method, getOutputStream and put all throw with the
     * NOT_SUPPORTED_ERROR message.
     */
    public void dumpOutput(OutputStream outputStream, String name) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    public OutputStream getOutputStream(String fileName) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    @Override
    public IoStatus put(String toFolder, String filename, InputStream in) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * The folder and file name are ignored: each call runs the configured feed through search()
     * and returns the JSON text as a stream.
     */
    @Override
    public InputStream get(String fromFolder, String filename) throws Exception {
        return Utils.getInputStreamFromString(search());
    }

    /**
     * The arguments are ignored and the list always holds exactly one entry, named with the
     * current feed label or the place-search default, standing for the JSON that get() produces.
     */
    public List<FileResource> getList(String folder, String filename, boolean includeFolders, int maxFiles) throws Exception {
        List<FileResource> list = new ArrayList<FileResource>();

        FileResource file = new FileResource();

        file.setName(getFeedType());

        list.add(file);

        return list;
    }
}
