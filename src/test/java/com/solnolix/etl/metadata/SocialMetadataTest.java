/*
 * Starts local Facebook and Twitter HTTP servers and points the connectors at them through system
 * properties. It then publishes one post and one tweet and browses a FacebookMetadata and a
 * TwitterMetadata. columns builds the alias from short transport and connector names, checks that
 * the connection has exactly one top-level object, and reads the columns of that object. A finally
 * block restores the properties and stops both servers, whether the assertions pass or fail.
 */
package com.solnolix.etl.metadata;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.driver.GenericFileDriver;
import com.solnolix.etl.metadata.facebook.FacebookMetadata;
import com.solnolix.etl.metadata.twitter.TwitterMetadata;
import org.junit.jupiter.api.Test;
import standin.facebook.FacebookStandIn;
import standin.twitter.TwitterStandIn;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The metadata of Facebook and Twitter connections as the connection tree browses it: the feed of
 * the connection is its one data set, and its columns are read from one record of the feed (from the
 * stand-ins under stubs/).
 */
class SocialMetadataTest {
    /**
     * transport and connector are completed with fixed package prefixes: for example,
     * "FacebookSearchProcessor" becomes com.solnolix.io.FacebookSearchProcessor. The alias url is
     * also the object name whose columns are read.
     */
    static List<String> columns(final Metadata metadata, final String transport, final String connector,
                                final String params) throws Exception {
        final Alias alias = new Alias();
        alias.setName("social");
        alias.setUrl("https://social/");
        alias.setTransport("com.solnolix.io." + transport);
        alias.setConnectorClassName("com.solnolix.etl.connector." + connector);
        alias.setUserId("app1");
        alias.setPassword("secret");
        alias.setParams(params);
        metadata.init(null, alias, new GenericFileDriver());
        // The size check shows the connection has a single top-level object, the feed.
        assertEquals(1, metadata.getTopLevelDbObjects().size());
        return FileMetadataTest.column(metadata.getMetadataByType("https://social/", null, "https://social/", "Columns"), 0);
    }

    @Test
    void columnsOfFeedAreThoseOfItsPostsOrTweets() throws Exception {
        final FacebookStandIn graph = FacebookStandIn.start(0);
        final TwitterStandIn twitter = TwitterStandIn.start(0);
        // Each server's base url is read back after it starts, not fixed in advance.
        // System.setProperty returns the previous value, or null when there was none, and the
        // finally block uses it to restore or clear the property.
        final String oldGraph = System.setProperty("facebook.rest.base.url", graph.getBaseUrl());
        final String oldTwitter = System.setProperty("twitter.rest.base.url", twitter.getBaseUrl());
        try {
            // Records are published before browsing, because the columns are read from a record of
            // the feed.
            graph.publish("page1", "hello");
            twitter.tweet("bob", "hello");

            final List<String> post = columns(new FacebookMetadata(), "FacebookSearchProcessor", "facebook.FacebookConnector",
                    "userdefinedaccesstoken=ann;apifeedtype=my posts or posts by user id;anyid=page1");
            assertTrue(post.containsAll(List.of("ID", "FROM", "MESSAGE")), post.toString());
            final List<String> tweet = columns(new TwitterMetadata(), "TwitterSearchProcessor", "twitter.TwitterConnector",
                    "userdefinedaccesstoken=ann;userdefinedaccesssecret=s;apifeedtype=get user timeline;screenname=bob");
            assertTrue(tweet.containsAll(List.of("ID", "TEXT", "USER")), tweet.toString());
        } finally {
            // A property that had no value before is cleared rather than set, so no url is left
            // for later tests.
            if (oldGraph == null) System.clearProperty("facebook.rest.base.url"); else System.setProperty("facebook.rest.base.url", oldGraph);
            if (oldTwitter == null) System.clearProperty("twitter.rest.base.url"); else System.setProperty("twitter.rest.base.url", oldTwitter);
            graph.stop();
            twitter.stop();
        }
    }
}
