/*
 * Copies a twitter4j Status into final fields once, in the constructor, so the record no longer
 * needs the Status and can be serialized or written as flat JSON. The nested author, place,
 * location and entities become top-level values. A missing part gives null, -1 or 0, and entity
 * arrays become comma-joined strings. Getters only read the fields, and nothing changes after
 * construction.
 */
package com.solnolix.io;

import twitter4j.GeoLocation;
import twitter4j.HashtagEntity;
import twitter4j.Place;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserMentionEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A status (tweet) as one flat record: the status, its author, place and entities as simple
 * properties, for writing as JSON without nested objects.
 */
public class FlatStatus implements Serializable {
    /**
     * Fixed, so the serialized form keeps its version as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private final long _id;
    private final Date _createdAt;
    private final String _text;
    private final String _source;
    private final String _lang;
    private final long _inReplyToStatusId;
    private final long _inReplyToUserId;
    private final String _inReplyToScreenName;
    private final int _favoriteCount;
    private final int _retweetCount;
    private final boolean _retweet;
    private final long _retweetedStatusId;
    /**
     * Double rather than double, so a status without a location gives null instead of 0,0, which
     * is a real coordinate.
     */
    private final Double _latitude;
    private final Double _longitude;
    private final String _placeName;
    private final String _country;
    private final long _userId;
    private final String _userName;
    private final String _userScreenName;
    private final String _userLocation;
    private final int _userFollowersCount;
    private final String _hashtags;
    private final String _userMentions;
    private final String _urls;

    /**
     * Takes the properties of the status.
     */
    public FlatStatus(final Status status) {
        _id = status.getId();
        _createdAt = status.getCreatedAt();
        _text = status.getText();
        _source = status.getSource();
        _lang = status.getLang();
        _inReplyToStatusId = status.getInReplyToStatusId();
        _inReplyToUserId = status.getInReplyToUserId();
        _inReplyToScreenName = status.getInReplyToScreenName();
        _favoriteCount = status.getFavoriteCount();
        _retweetCount = status.getRetweetCount();
        _retweet = status.isRetweet();
        // -1 marks a status that retweets nothing; the id is read from the same retweeted status
        // that the null check tested.
        _retweetedStatusId = status.getRetweetedStatus() != null ? status.getRetweetedStatus().getId() : -1;

        final GeoLocation geo = status.getGeoLocation();

        // Both coordinates come from the one GeoLocation, so they are either both set or both
        // null.
        _latitude = geo != null ? geo.getLatitude() : null;
        _longitude = geo != null ? geo.getLongitude() : null;

        final Place place = status.getPlace();

        // Place name and country are likewise both null when the status has no place.
        _placeName = place != null ? place.getFullName() : null;
        _country = place != null ? place.getCountry() : null;

        final User user = status.getUser();

        // Without a user, the id is -1 and the names and location are null. The follower count is
        // 0, which looks the same as a real user with no followers.
        _userId = user != null ? user.getId() : -1;
        _userName = user != null ? user.getName() : null;
        _userScreenName = user != null ? user.getScreenName() : null;
        _userLocation = user != null ? user.getLocation() : null;
        _userFollowersCount = user != null ? user.getFollowersCount() : 0;

        final List<String> hashtags = new ArrayList<String>();

        // A null entity array is skipped, so its list stays empty rather than failing.
        if (status.getHashtagEntities() != null)
            for (HashtagEntity entity : status.getHashtagEntities())
                hashtags.add(entity.getText());

        final List<String> mentions = new ArrayList<String>();

        if (status.getUserMentionEntities() != null)
            for (UserMentionEntity entity : status.getUserMentionEntities())
                mentions.add(entity.getScreenName());

        final List<String> urls = new ArrayList<String>();

        if (status.getURLEntities() != null)
            for (URLEntity entity : status.getURLEntities())
                urls.add(entity.getExpandedURL());

        // An empty list joins to "", not null; hashtags "java" and "ml" give "java,ml".
        _hashtags = String.join(",", hashtags);
        _userMentions = String.join(",", mentions);
        _urls = String.join(",", urls);
    }

    public long getId() {
        return _id;
    }

    public Date getCreatedAt() {
        return _createdAt;
    }

    public String getText() {
        return _text;
    }

    public String getSource() {
        return _source;
    }

    public String getLang() {
        return _lang;
    }

    public long getInReplyToStatusId() {
        return _inReplyToStatusId;
    }

    public long getInReplyToUserId() {
        return _inReplyToUserId;
    }

    public String getInReplyToScreenName() {
        return _inReplyToScreenName;
    }

    public int getFavoriteCount() {
        return _favoriteCount;
    }

    public int getRetweetCount() {
        return _retweetCount;
    }

    public boolean isRetweet() {
        return _retweet;
    }

    /**
     * @return the id of the status retweeted, -1 if none.
     */
    public long getRetweetedStatusId() {
        return _retweetedStatusId;
    }

    /**
     * Null when the status had no location; set together with the longitude.
     */
    public Double getLatitude() {
        return _latitude;
    }

    public Double getLongitude() {
        return _longitude;
    }

    public String getPlaceName() {
        return _placeName;
    }

    public String getCountry() {
        return _country;
    }

    /**
     * -1 when the status had no user.
     */
    public long getUserId() {
        return _userId;
    }

    public String getUserName() {
        return _userName;
    }

    public String getUserScreenName() {
        return _userScreenName;
    }

    public String getUserLocation() {
        return _userLocation;
    }

    /**
     * 0 both for a missing user and for a user with no followers.
     */
    public int getUserFollowersCount() {
        return _userFollowersCount;
    }

    /**
     * @return the hashtags, comma separated.
     */
    public String getHashtags() {
        // An empty string when the status had no hashtags.
        return _hashtags;
    }

    /**
     * @return the screen names mentioned, comma separated.
     */
    public String getUserMentions() {
        // An empty string when no users were mentioned.
        return _userMentions;
    }

    /**
     * @return the expanded URLs, comma separated.
     */
    public String getUrls() {
        // An empty string when the status had no URL entities.
        return _urls;
    }
}
