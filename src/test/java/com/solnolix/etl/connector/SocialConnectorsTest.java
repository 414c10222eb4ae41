package com.solnolix.etl.connector;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.connector.facebook.FacebookConnector;
import com.solnolix.etl.connector.twitter.TwitterConnector;
import org.junit.jupiter.api.Test;
import standin.facebook.FacebookStandIn;
import standin.twitter.TwitterStandIn;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Testing a Facebook or Twitter connection: the connector connects its search transport to the host
 * (the stand-ins under stubs/) and makes one call; an empty answer means the connection works,
 * else the answer is the error.
 */
class SocialConnectorsTest {
    static Alias alias(final String params) {
        final Alias alias = new Alias();
        alias.setName("social");
        alias.setUserId("app1");
        alias.setPassword("secret");
        alias.setParams(params);
        return alias;
    }

    /**
     * Sets the system properties for the run and puts back the old values after it.
     */
    static void withProperties(final Map<String, String> values, final Runnable run) {
        final Map<String, String> old = new LinkedHashMap<>();
        values.forEach((key, value) -> old.put(key, System.setProperty(key, value)));
        try {
            run.run();
        } finally {
            old.forEach((key, value) -> {
                if (value == null) System.clearProperty(key); else System.setProperty(key, value);
            });
        }
    }

    @Test
    void facebookConnectionIsTestedWithUserTokenOrAppToken() throws Exception {
        final FacebookStandIn graph = FacebookStandIn.start(0);
        try {
            // without a user token the app token comes from the token URL (a facebook4j setting)
            withProperties(Map.of("facebook.rest.base.url", graph.getBaseUrl(),
                    "facebook4j.oauth.accessTokenURL", graph.getBaseUrl() + "oauth/access_token"), () -> {
                try {
                    assertEquals("", new FacebookConnector().testConnection(alias("userdefinedaccesstoken=ann")));
                    assertEquals("", new FacebookConnector().testConnection(alias("")));
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            });
        } finally {
            graph.stop();
        }
    }

    @Test
    void twitterConnectionIsTestedWithAccountSettings() throws Exception {
        final TwitterStandIn twitter = TwitterStandIn.start(0);
        try {
            withProperties(Map.of("twitter.rest.base.url", twitter.getBaseUrl()), () -> {
                try {
                    assertEquals("", new TwitterConnector().testConnection(
                            alias("userdefinedaccesstoken=ann;userdefinedaccesssecret=s")));
                    // no access token: the error is the answer
                    assertTrue(new TwitterConnector().testConnection(alias("")).contains("credentials are missing"));
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            });
        } finally {
            twitter.stop();
        }
    }
}
