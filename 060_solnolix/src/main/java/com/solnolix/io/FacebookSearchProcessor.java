/*
 * Exposes a set of Facebook Graph API reads, made through the facebook4j client, as a read-only
 * processor whose single "file" holds the JSON result of one query. The apifeedtype property
 * selects a label in FUNCTIONS, and search() turns that label into the name of a no-argument
 * method of this class. search() then invokes that method by reflection under a Repeater, using
 * the configured retries and delay, and serializes the returned facebook4j object with Gson. Each
 * query method first calls getReading(), which turns the filter properties into a facebook4j
 * Reading or null. It then picks the service overload with or without that Reading and, where one
 * applies, an id, a query, a center or a distance. get() and getList() are the read entry points;
 * put(), getOutputStream() and dumpOutput() throw a not-supported error.
 */
package com.solnolix.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solnolix.resource.Resource;
import com.solnolix.util.Repeater;
import com.solnolix.util.Utils;

import facebook4j.Account;
import facebook4j.Achievement;
import facebook4j.Activity;
import facebook4j.Album;
import facebook4j.Book;
import facebook4j.Checkin;
import facebook4j.Comment;
import facebook4j.Event;
import facebook4j.Family;
import facebook4j.Friend;
import facebook4j.FriendRequest;
import facebook4j.Friendlist;
import facebook4j.GeoLocation;
import facebook4j.Group;
import facebook4j.GroupMember;
import facebook4j.Interest;
import facebook4j.Like;
import facebook4j.Link;
import facebook4j.Location;
import facebook4j.Note;
import facebook4j.Notification;
import facebook4j.Offer;
import facebook4j.Ordering;
import facebook4j.Page;
import facebook4j.Place;
import facebook4j.Post;
import facebook4j.Question;
import facebook4j.RawAPIResponse;
import facebook4j.Reading;
import facebook4j.ResponseList;
import facebook4j.User;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * <p/>
 * Facebook Search API
 */
public class FacebookSearchProcessor extends BaseFacebookProcessor {
    /**
     * Display name returned by getName().
     */
    public static final String NAME = "Facebook Search API";

    /**
     * Feed labels: each is a user-facing value of the apifeedtype property and a key in FUNCTIONS,
     * so editing a label string changes which stored property values still resolve to a feed.
     */
    private final static String SEARCH_NEWS_FEED = "my news";
    private final static String SEARCH_POSTS_FEED = "search posts by keywords";
    private final static String SEARCH_USERS_FEED = "search users by keywords";
    private final static String SEARCH_EVENTS_FEED = "search events by keywords";
    private final static String SEARCH_GROUPS_FEED = "search groups by keywords";
    private final static String SEARCH_PLACES_FEED = "search places by keywords or center and distance from center";
    private final static String SEARCH_CHECKINS_FEED = "search checkins by keywords";
    private final static String SEARCH_LOCATIONS_FEED = "search locations by keywords";
    private final static String SEARCH_PAGES_FEED = "search pages by keywords";

    /**
     * Labels for profile reads; the "my ... or ... by id" ones use the current user when no id is
     * given.
     */
    private final static String USER_FEED = "user by id";
    private final static String ME_FEED = "me";
    private final static String ACCOUNTS_FEED = "my accounts or accounts by user id";
    private final static String ALBUMS_FEED = "my albums or my albums by album id";
    private final static String ACTIVITIES_FEED = "my acivities or acivities by user id";
    private final static String ACHIVEMENTS_FEED = "my achivements or achivements by user id";
    private final static String BOOKS_FEED = "my books or books by user id";
    private final static String CHECKINS_FEED = "my checkins or checkins by user id";
    private final static String EVENTS_FEED = "my events or events by user id";
    private final static String FAMILY_FEED = "my famility or family by user id";
    private final static String FEED_FEED = "my feed or feed by user id";
    private final static String POSTS_FEED = "my posts or posts by user id";
    private final static String POST_FEED = "post by post id";
    private final static String POST_COMMENTS_FEED = "get post comments by post id";
    private final static String STATUSES_FEED = "my statuses or statuses by user id";
    private final static String FRIENDS_LIST_FEED = "my friend lists or friend lists by user id";
    private final static String FRIENDS_REQUESTS_FEED = "my friend requests or friends requests by user id";
    private final static String FRIENDS_FEED = "my friends or friends by user id";
    private final static String INTERESTS_FEED = "my interests or interests by user id";
    private final static String GROUPS_FEED = "my groups or groups by user id";
    private final static String GROUP_MEMBERS_FEED = "group members by group id";
    private final static String USER_LIKES_FEED = "my user likes or user likes by user id";
    private final static String LINKS_FEED = "my links or links by user id";
    private final static String LOCATIONS_FEED = "my locations or locations by user id";
    private final static String NOTES_FEED = "my notes or notes by user id";
    private final static String NOTIFICATIONS_FEED = "my notifications or notifications by user id";
    private final static String PAGE_FEED = "my page or page by user id";
    private final static String BLOCKED_FEED = "my blocked users or blocked users by page id";
    private final static String OFFERS_FEED = "my offers users or offers users by page id";
    private final static String QUESTIONS_FEED = "my quesions or quesions by user id";
    private final static String MUTUAL_FRIENDS_FEED = "get mutual friends for the given user id";
    /**
     * The only feed whose method returns a raw String, which search() passes through without Gson
     * serialization.
     */
    private final static String RAW_FEED = "call any Facebook API GET endpoint using endpoint name and optional map of parameters";


    /**
     * Label-to-method-name table, filled by the static block below. Every value must name a
     * no-argument method declared in this class, because search() resolves it with
     * getDeclaredMethod and an empty parameter list. A mismatch shows up only at run time, as
     * NoSuchMethodException.
     */
    private static Map<String, String> FUNCTIONS = new HashMap<String, String>();

    /**
     * Property keys read from getProperties(): the FILTER_ keys drive getReading(), and the others
     * select the feed, the raw endpoint and null handling in the JSON output.
     */
    private final static String FEED_TYPE_PROP = "apifeedtype";
    private final static String ENDPOINT_NAME_PROP = "endpoint";
    private final static String FILTER_FIELDS_PROP = "includefields";
    private final static String FILTER_LIMIT_PROP = "requestlimit";
    private final static String FILTER_OFFEST_PROP = "requestoffset";
    private final static String FILTER_UNTIL_PROP = "until";
    private final static String FILTER_SINCE_PROP = "since";
    private final static String FILTER_BEFORE_PROP = "before";
    private final static String FILTER_AFTER_PROP = "after";
    private final static String FILTER_SUMMARY_PROP = "summary";
    private final static String FILTER_HIDDEN_PROP = "includehidden";
    private final static String FILTER_EXPIRED_PROP = "showexpired";
    private final static String FILTER_WITH_LOCATION_PROP = "withlocation";
    private final static String FILTER_ORDERING_PROP = "ordering";
    private final static String FILTER_METADATA_PROP = "withmetadata";
    private final static String FILTER_LOCALE_PROP = "locale";

    /**
     * When true, or when unset, search() makes Gson write null fields instead of omitting them.
     */
    private final static String INCLUDE_NULL_PROP = "includenull";

    static {
        // Adding a feed needs a label constant, an entry here and a no-argument method whose name
        // matches the value exactly.
        FUNCTIONS.put(SEARCH_NEWS_FEED, "getHome");
        FUNCTIONS.put(SEARCH_POSTS_FEED, "searchPosts");
        FUNCTIONS.put(SEARCH_PAGES_FEED, "searchPages");
        FUNCTIONS.put(SEARCH_USERS_FEED, "searchUsers");
        FUNCTIONS.put(SEARCH_EVENTS_FEED, "searchEvents");
        FUNCTIONS.put(SEARCH_GROUPS_FEED, "searchGroups");
        FUNCTIONS.put(SEARCH_PLACES_FEED, "searchPlaces");
        FUNCTIONS.put(SEARCH_CHECKINS_FEED, "searchCheckins");
        FUNCTIONS.put(SEARCH_LOCATIONS_FEED, "searchLocations");

        FUNCTIONS.put(USER_FEED, "getUser");
        FUNCTIONS.put(ME_FEED, "getMe");

        FUNCTIONS.put(ACCOUNTS_FEED, "getAccounts");
        FUNCTIONS.put(ALBUMS_FEED, "getAlbums");
        FUNCTIONS.put(ACTIVITIES_FEED, "getActivities");
        FUNCTIONS.put(ACHIVEMENTS_FEED, "getAchievements");
        FUNCTIONS.put(BOOKS_FEED, "getBooks");
        FUNCTIONS.put(CHECKINS_FEED, "getCheckins");
        FUNCTIONS.put(EVENTS_FEED, "getEvents");
        FUNCTIONS.put(FAMILY_FEED, "getFamily");
        FUNCTIONS.put(FEED_FEED, "getFeed");
        FUNCTIONS.put(POSTS_FEED, "getPosts");
        FUNCTIONS.put(POST_FEED, "getPost");
        FUNCTIONS.put(POST_COMMENTS_FEED, "getPostComments");
        FUNCTIONS.put(STATUSES_FEED, "getStatuses");
        FUNCTIONS.put(FRIENDS_LIST_FEED, "getFriendlists");
        FUNCTIONS.put(FRIENDS_REQUESTS_FEED, "getFriendRequests");
        FUNCTIONS.put(FRIENDS_FEED, "getFriends");
        FUNCTIONS.put(INTERESTS_FEED, "getInterests");
        FUNCTIONS.put(GROUPS_FEED, "getGroups");
        FUNCTIONS.put(GROUP_MEMBERS_FEED, "getGroupMembers");
        FUNCTIONS.put(USER_LIKES_FEED, "getUserLikes");
        FUNCTIONS.put(LINKS_FEED, "getLinks");
        FUNCTIONS.put(LOCATIONS_FEED, "getLocations");
        FUNCTIONS.put(NOTES_FEED, "getNotes");
        FUNCTIONS.put(NOTIFICATIONS_FEED, "getNotifications");
        FUNCTIONS.put(PAGE_FEED, "getPage");
        FUNCTIONS.put(BLOCKED_FEED, "getBlocked");
        FUNCTIONS.put(OFFERS_FEED, "getOffers");
        FUNCTIONS.put(QUESTIONS_FEED, "getQuestions");
        FUNCTIONS.put(MUTUAL_FRIENDS_FEED, "getMutualFriends");

        FUNCTIONS.put(RAW_FEED, "callEndpoint");
    }

    /**
     * Filter keys scanned by getReading() in this order; a key that is not in this list is never
     * applied to a request, even when the property is set.
     */
    private static List<String> FILTERS = new ArrayList<String>();

    static {
        FILTERS.add(FILTER_FIELDS_PROP);
        FILTERS.add(FILTER_LIMIT_PROP);
        FILTERS.add(FILTER_OFFEST_PROP);
        FILTERS.add(FILTER_UNTIL_PROP);
        FILTERS.add(FILTER_SINCE_PROP);
        FILTERS.add(FILTER_BEFORE_PROP);
        FILTERS.add(FILTER_AFTER_PROP);
        FILTERS.add(FILTER_SUMMARY_PROP);
        FILTERS.add(FILTER_HIDDEN_PROP);
        FILTERS.add(FILTER_EXPIRED_PROP);
        FILTERS.add(FILTER_METADATA_PROP);
        FILTERS.add(FILTER_LOCALE_PROP);
        FILTERS.add(FILTER_WITH_LOCATION_PROP);
        FILTERS.add(FILTER_ORDERING_PROP);
    }

    /**
     * Builds the facebook4j Reading from the filter properties, or returns null when no filter
     * changed the request, so callers can use the plain overload. A Reading is created as soon as
     * any filter has a value, but isSet becomes true only when something is actually added. For
     * example, includehidden=false alone creates a Reading, adds nothing and yields null.
     */
    private Reading getReading() {
        Reading reading = null;
        boolean isSet = false;

        for (String filter : FILTERS) {
            String value = getProperties().getProperty(filter);

            // Unset or empty properties are skipped; Utils.isNothing decides what counts as empty.
            if (Utils.isNothing(value))
                continue;

            reading = (reading == null) ? new Reading() : reading;

            if (FILTER_FIELDS_PROP.equals(filter)) {
                // The field list is split on commas only, so "id, name" yields " name" with its
                // leading space.
                reading = reading.fields(value.split(","));
                isSet = true;
            } else if (FILTER_SUMMARY_PROP.equals(filter)) {
                // Boolean flags change the request only when true, and str2Bool is given false as
                // its fallback for this check.
                if (Utils.str2Bool(value, false)) {
                    reading = reading.summary();
                    isSet = true;
                }
            } else if (FILTER_HIDDEN_PROP.equals(filter)) {
                if (Utils.str2Bool(value, false)) {
                    reading = reading.includeHidden(true);
                    isSet = true;
                }
            } else if (FILTER_EXPIRED_PROP.equals(filter)) {
                if (Utils.str2Bool(value, false)) {
                    reading = reading.showExpired(true);
                    isSet = true;
                }
            } else if (FILTER_WITH_LOCATION_PROP.equals(filter)) {
                if (Utils.str2Bool(value, false)) {
                    reading = reading.withLocation();
                    isSet = true;
                }
            } else if (FILTER_METADATA_PROP.equals(filter)) {
                if (Utils.str2Bool(value, false)) {
                    reading = reading.metadata();
                    isSet = true;
                }
            } else if (FILTER_ORDERING_PROP.equals(filter)) {
                // "default" means no ordering; any other value must match an Ordering constant
                // name exactly, because Enum.valueOf throws IllegalArgumentException otherwise.
                if (!value.equals("default")) {
                    reading = reading.order(Ordering.valueOf(value));
                    isSet = true;
                }
            } else if (FILTER_LOCALE_PROP.equals(filter)) {
                // "any" leaves the locale unset; any other value is sent as a locale parameter.
                if (!value.equals("any")) {
                    reading = reading.addParameter(filter, value);
                    isSet = true;
                }
            } else {
                // The remaining keys (limit, offset, until, since, before, after) are added as raw
                // parameters keyed by the property name itself, so requestlimit=25 is sent as the
                // pair requestlimit=25.
                reading = reading.addParameter(filter, value);
                isSet = true;
            }
        }

        // Returning null rather than an empty Reading tells each query method to call the overload
        // that takes no Reading.
        return isSet ? reading : null;
    }

    /**
     * Reads the authenticated user's home feed; no query or id is involved.
     */
    public ResponseList<Post> getHome() throws Exception {
        Reading reading = getReading();

        if (reading == null)
            return getService().getHome();
        else
            return getService().getHome(reading);
    }

    /**
     * Keyword searches like this one pass getApiQuery() as the search terms, plus the Reading when
     * getReading() produced one.
     */
    public ResponseList<Post> searchPosts() throws Exception {
        Reading reading = getReading();

        if (reading == null)
            return getService().searchPosts(getApiQuery());
        else
            return getService().searchPosts(getApiQuery(), reading);
    }

    public ResponseList<Page> searchPages() throws Exception {
        Reading reading = getReading();

        if (reading == null)
            return getService().searchPages(getApiQuery());
        else
            return getService().searchPages(getApiQuery(), reading);
    }

    public ResponseList<User> searchUsers() throws Exception {
        Reading reading = getReading();

        if (reading == null)
            return getService().searchUsers(getApiQuery());
        else
            return getService().searchUsers(getApiQuery(), reading);
    }

    public ResponseList<Event> searchEvents() throws Exception {
        Reading reading = getReading();

        if (reading == null)
            return getService().searchEvents(getApiQuery());
        else
            return getService().searchEvents(getApiQuery(), reading);
    }

    public ResponseList<Group> searchGroups() throws Exception {
        Reading reading = getReading();

        if (reading == null)
            return getService().searchGroups(getApiQuery());
        else
            return getService().searchGroups(getApiQuery(), reading);
    }

    /**
     * Place search filters by location only when both the center and the distance properties
     * resolve; if either is missing, it searches by keywords alone.
     */
    public ResponseList<Place> searchPlaces() throws Exception {
        Reading reading = getReading();
        GeoLocation center = getLocation("center");
        Integer distance = getDistance("distance");

        if (reading == null) {
            // For example, with center set but distance unset, only the query is sent, not a
            // partial location filter.
            if (center == null || distance == null)
                return getService().searchPlaces(getApiQuery());
            else
                return getService().searchPlaces(getApiQuery(), center, distance);
        } else {
            if (center == null || distance == null)
                return getService().searchPlaces(getApiQuery(), reading);
            else
                return getService().searchPlaces(getApiQuery(), center, distance, reading);
        }
    }

    /**
     * Unlike searchPlaces, the location form drops the keyword query: when both center and
     * distance are present, only the geographic overload is called.
     */
    public ResponseList<Location> searchLocations() throws Exception {
        Reading reading = getReading();
        GeoLocation center = getLocation("center");
        Integer distance = getDistance("distance");

        if (reading == null) {
            if (center == null || distance == null)
                return getService().searchLocations(getApiQuery());
            else
                return getService().searchLocations(center, distance);
        } else {
            if (center == null || distance == null)
                return getService().searchLocations(getApiQuery(), reading);
            else
                return getService().searchLocations(center, distance, reading);
        }
    }

    /**
     * Checkin search ignores the API query and sends only the optional Reading.
     */
    public ResponseList<Checkin> searchCheckins() throws Exception {
        Reading reading = getReading();
        if (reading == null)
            return getService().searchCheckins();
        else
            return getService().searchCheckins(reading);
    }

    /**
     * Single-user read: the id is always passed to the service, and getId receives an error
     * message here instead of the null used by the optional-id methods.
     */
    public User getUser() throws Exception {
        Reading reading = getReading();
        String id = getId("User ID is required");

        if (reading == null)
            return getService().getUser(id);
        else
            return getService().getUser(id, reading);
    }

    /**
     * Reads the current user's profile; testConnection also uses it to check the credentials when
     * the processor is not limited.
     */
    public User getMe() throws Exception {
        Reading reading = getReading();

        if (reading == null)
            return getService().getMe();
        else
            return getService().getMe(reading);
    }

    /**
     * The optional-id pattern shared by most methods below: an empty id selects the current-user
     * overload and a non-empty one the id overload, each with or without the Reading, giving four
     * possible calls.
     */
    public ResponseList<Account> getAccounts() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getAccounts() : getService().getAccounts(id);
        else
            return Utils.isNothing(id) ? getService().getAccounts(reading) : getService().getAccounts(id, reading);
    }

    /**
     * Same four-way selection as getAccounts, applied to albums.
     */
    public ResponseList<Album> getAlbums() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getAlbums() : getService().getAlbums(id);
        else
            return Utils.isNothing(id) ? getService().getAlbums(reading) : getService().getAlbums(id, reading);
    }

    public ResponseList<Activity> getActivities() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getActivities() : getService().getActivities(id);
        else
            return Utils.isNothing(id) ? getService().getActivities(reading) : getService().getActivities(id, reading);
    }

    public ResponseList<Achievement> getAchievements() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getAchievements() : getService().getAchievements(id);
        else
            return Utils.isNothing(id) ? getService().getAchievements(reading) : getService().getAchievements(id, reading);
    }

    public ResponseList<Book> getBooks() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getBooks() : getService().getBooks(id);
        else
            return Utils.isNothing(id) ? getService().getBooks(reading) : getService().getBooks(id, reading);
    }

    public ResponseList<Checkin> getCheckins() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getCheckins() : getService().getCheckins(id);
        else
            return Utils.isNothing(id) ? getService().getCheckins(reading) : getService().getCheckins(id, reading);
    }

    public ResponseList<Event> getEvents() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getEvents() : getService().getEvents(id);
        else
            return Utils.isNothing(id) ? getService().getEvents(reading) : getService().getEvents(id, reading);
    }

    public ResponseList<Family> getFamily() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getFamily() : getService().getFamily(id);
        else
            return Utils.isNothing(id) ? getService().getFamily(reading) : getService().getFamily(id, reading);
    }

    /**
     * Same optional-id selection; the result is a list of posts that search() serializes like any
     * other list.
     */
    public ResponseList<Post> getFeed() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getFeed() : getService().getFeed(id);
        else
            return Utils.isNothing(id) ? getService().getFeed(reading) : getService().getFeed(id, reading);
    }

    public ResponseList<Post> getPosts() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getPosts() : getService().getPosts(id);
        else
            return Utils.isNothing(id) ? getService().getPosts(reading) : getService().getPosts(id, reading);
    }

    /**
     * A post id is required, and both overloads always include it.
     */
    public Post getPost() throws Exception {
        Reading reading = getReading();
        String id = getId("Post ID is required");

        if (reading == null)
            return getService().getPost(id);
        else
            return getService().getPost(id, reading);
    }

    /**
     * Reads the comments of one post; the id is required and always sent.
     */
    public ResponseList<Comment> getPostComments() throws Exception {
        Reading reading = getReading();
        String id = getId("Post ID is required");

        if (reading == null)
            return getService().getPostComments(id);
        else
            return getService().getPostComments(id, reading);
    }

    /**
     * Same optional-id selection as getAccounts, returning posts.
     */
    public ResponseList<Post> getStatuses() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getStatuses() : getService().getStatuses(id);
        else
            return Utils.isNothing(id) ? getService().getStatuses(reading) : getService().getStatuses(id, reading);
    }

    public ResponseList<Friendlist> getFriendlists() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getFriendlists() : getService().getFriendlists(id);
        else
            return Utils.isNothing(id) ? getService().getFriendlists(reading) : getService().getFriendlists(id, reading);
    }

    public ResponseList<FriendRequest> getFriendRequests() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getFriendRequests() : getService().getFriendRequests(id);
        else
            return Utils.isNothing(id) ? getService().getFriendRequests(reading) : getService().getFriendRequests(id, reading);
    }

    /**
     * Same optional-id selection, returning friends of the current user or of the given id.
     */
    public ResponseList<Friend> getFriends() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getFriends() : getService().getFriends(id);
        else
            return Utils.isNothing(id) ? getService().getFriends(reading) : getService().getFriends(id, reading);
    }

    /**
     * Mutual friends need another user's id; there is no current-user form here.
     */
    public ResponseList<Friend> getMutualFriends() throws Exception {
        Reading reading = getReading();
        String id = getId("User ID is required");

        if (reading == null)
            return getService().getMutualFriends(id);
        else
            return getService().getMutualFriends(id, reading);
    }

    public ResponseList<Interest> getInterests() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getInterests() : getService().getInterests(id);
        else
            return Utils.isNothing(id) ? getService().getInterests(reading) : getService().getInterests(id, reading);
    }

    /**
     * Same four-way selection; the blank lines before the closing brace have no effect.
     */
    public ResponseList<Group> getGroups() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getGroups() : getService().getGroups(id);
        else
            return Utils.isNothing(id) ? getService().getGroups(reading) : getService().getGroups(id, reading);

    }

    /**
     * Group members require a group id, which both overloads always send.
     */
    public ResponseList<GroupMember> getGroupMembers() throws Exception {
        Reading reading = getReading();
        String id = getId("Group ID is required");

        if (reading == null)
            return getService().getGroupMembers(id);
        else
            return getService().getGroupMembers(id, reading);
    }

    public ResponseList<Like> getUserLikes() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getUserLikes() : getService().getUserLikes(id);
        else
            return Utils.isNothing(id) ? getService().getUserLikes(reading) : getService().getUserLikes(id, reading);
    }

    public ResponseList<Link> getLinks() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getLinks() : getService().getLinks(id);
        else
            return Utils.isNothing(id) ? getService().getLinks(reading) : getService().getLinks(id, reading);


    }

    public ResponseList<Location> getLocations() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getLocations() : getService().getLocations(id);
        else
            return Utils.isNothing(id) ? getService().getLocations(reading) : getService().getLocations(id, reading);

    }

    public ResponseList<Note> getNotes() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getNotes() : getService().getNotes(id);
        else
            return Utils.isNothing(id) ? getService().getNotes(reading) : getService().getNotes(id, reading);
    }

    /**
     * Same optional-id selection, returning notifications.
     */
    public ResponseList<Notification> getNotifications() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getNotifications() : getService().getNotifications(id);
        else
            return Utils.isNothing(id) ? getService().getNotifications(reading) : getService().getNotifications(id, reading);
    }

    /**
     * Unlike the list methods, this returns a single Page object, which search() serializes the
     * same way.
     */
    public Page getPage() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getPage() : getService().getPage(id);
        else
            return Utils.isNothing(id) ? getService().getPage(reading) : getService().getPage(id, reading);
    }

    public ResponseList<User> getBlocked() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getBlocked() : getService().getBlocked(id);
        else
            return Utils.isNothing(id) ? getService().getBlocked(reading) : getService().getBlocked(id, reading);
    }

    public ResponseList<Offer> getOffers() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getOffers() : getService().getOffers(id);
        else
            return Utils.isNothing(id) ? getService().getOffers(reading) : getService().getOffers(id, reading);
    }

    public ResponseList<Question> getQuestions() throws Exception {
        Reading reading = getReading();
        String id = getId(null);

        if (reading == null)
            return Utils.isNothing(id) ? getService().getQuestions() : getService().getQuestions(id);
        else
            return Utils.isNothing(id) ? getService().getQuestions(reading) : getService().getQuestions(id, reading);
    }

    /**
     * Calls an arbitrary GET endpoint and returns the raw response text instead of Gson output.
     * The endpoint property is required; the API query, when present, supplies the GET parameters.
     */
    public String callEndpoint() throws Exception {
        String endpointName = getProperties().getProperty(ENDPOINT_NAME_PROP);

        // Checked before any network call, so a missing endpoint fails at once, and under search()
        // each retry fails the same way.
        if (Utils.isNothing(endpointName))
            throw new Exception("Endpoint name is required");

        String payload = getApiQuery();
        RawAPIResponse res = null;

        if (!Utils.isNothing(payload)) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();

            // The API query is read as a JSON object of GET parameters, for example
            // {"fields":"id,name"}.
            Map<String, String> parameters = gson.fromJson(payload,
                    new TypeToken<Map<String, String>>() {}.getType());
            // Malformed JSON in the API query makes Gson throw before any request is sent.
            res = getService().callGetAPI(endpointName, parameters);
        } else
            res = getService().callGetAPI(endpointName);

        // A null response becomes an empty string rather than null.
        return res != null ? res.asString() : "";
    }

    /**
     * Checks the configured credentials with one call: a full profile read when isLimited() is
     * false, otherwise a one-result place search for the keyword "test". Any exception from the
     * service propagates to the caller unchanged.
     */
    public void testConnection() throws Exception {
        if (!isLimited()) {
            User user = getMe();

            // A null profile counts as a failed connection even when no exception was thrown.
            if (user == null)
                throw new Exception("Cannot retrive profile");
        } else {
            // limit(1) keeps the test request to one result; the result is discarded, so only an
            // exception signals failure.
            getService().searchPlaces("test", new Reading().limit(1));
        }
    }

    /**
     * Runs the configured feed and returns its result as a JSON string, or as raw text for the
     * endpoint feed. Unknown feed labels are rejected before any call is made; with no apifeedtype
     * set, the place search runs.
     */
    public String search() throws Exception {
        if (!FUNCTIONS.containsKey(getFeedType()))
            throw new Exception(String.format("Feed %s does not exist", getFeedType()));

        // Resolved once, outside the retry loop, so a method name that does not match fails
        // without being retried.
        final Method method = getClass().getDeclaredMethod(FUNCTIONS.get(getFeedType()));
        // Each attempt of the callable below repeats both the service request and the
        // serialization, with retry count and delay taken from the base processor.
        Repeater repeater = new Repeater(getRetries(), getDelay());

        return repeater.repeat(new Callable<String>() {
            public String call() throws Exception {
                GsonBuilder gsonBuilder = new GsonBuilder();

                // The builder is rebuilt on every attempt; when the property is unset, nulls are
                // kept.
                if (Utils.str2Bool(getProperties().getProperty(INCLUDE_NULL_PROP), true))
                    gsonBuilder.serializeNulls();

                Gson gson = gsonBuilder.create();
                try {
                    // The target takes no arguments, so a null argument array is passed; the cast
                    // stops the null from being read as one null argument.
                    Object response = method.invoke(FacebookSearchProcessor.this, (Object[]) null);
                    // Only callEndpoint returns a String; every other result, including null, goes
                    // through Gson, which writes a null response as the text "null".
                    return response instanceof String ? (String) response : gson.toJson(response);
                } catch (InvocationTargetException ex) {
                    // Unwrapping lets the Repeater and the caller see the service's own exception
                    // instead of the reflection wrapper; a throwable that is not an Exception is
                    // wrapped in a plain Exception.
                    if (ex.getTargetException() instanceof Exception)
                        throw (Exception) ex.getTargetException();

                    throw new Exception(ex.getTargetException());
                }
            }
        });
    }

    /**
     * Falls back to the place search label when the property is unset or empty, so search() and
     * getList() see the same default.
     */
    private String getFeedType() {
        String val = getProperties().getProperty(FEED_TYPE_PROP);

        return !Utils.isNothing(val) ? val : SEARCH_PLACES_FEED;
    }

    /**
     * Streaming output is not supported by this read-only source.
     */
    public void dumpOutput(OutputStream outputStream, String name) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    @Override
    public InputStream get(String fromFolder, String filename) throws Exception {
        return Utils.getInputStreamFromString(search());
    }

    /**
     * Reports exactly one entry, named after the feed label, whatever folder, filename or limit is
     * passed; get() ignores the name anyway and returns that feed's result.
     */
    public List<FileResource> getList(String folder, String filename, boolean includeFolders, int maxFiles) throws Exception {
        List<FileResource> list = new ArrayList<FileResource>();
        FileResource file = new FileResource();
        file.setName(getFeedType());
        list.add(file);

        return list;
    }

    public String getName() {
        return NAME;
    }

    public OutputStream getOutputStream(final String fileName) throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Classpath resource that holds the property wizard definition for this processor.
     */
    public String getPropsWizardResource() {
        return "com/solnolix/io/facebook_search.xml";
    }

    /**
     * The proxy host and port are not used; the result is a new instance built with the default
     * constructor.
     */
    public IoProcessor getProxyIoProcessor(String proxyUrl, int proxyPort) {
        return new FacebookSearchProcessor();
    }

    @Override
    public IoStatus put(String toFolder, String filename, InputStream in) throws Exception {
        // Uploading is not supported.
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    public boolean forceFileExtension() {
        return true;
    }

    public boolean isApi() {
        return true;
    }

    /**
     * No prefix is appended; the value returned is null, not an empty string.
     */
    public String appendPrefix() {
        return null;
    }


}
