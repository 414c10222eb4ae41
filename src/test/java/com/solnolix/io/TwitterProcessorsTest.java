/*
 * Points the Twitter REST and streaming endpoints at a local server started on a free port for
 * each test, through two system properties. After each test it restores the old property values
 * and stops the server. The twitter helper builds a connection from a processor class and a
 * connector class, plus extra params, with fixed consumer and access credentials. The tests search
 * tweets into H2; post a row as a tweet, read it back from the timeline and delete it with a file
 * task; and stream tweets that another thread posts while the stream is open.
 */
package com.solnolix.io;

import com.solnolix.etl.EtlTestSupport;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.engine.EtlResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.twitter.TwitterStandIn;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tweets through the Twitter connector and the TwitterSearchProcessor, TwitterPostProcessor and
 * TwitterStreamingProcessor transports; Twitter is the stand-in under stubs/, reached through the
 * system properties twitter.rest.base.url and twitter.stream.base.url. The stand-in's caller is the
 * account named by the access token ("ann").
 */
class TwitterProcessorsTest {
    /**
     * Both properties get the same local base URL, and the order of this array lines up with _old.
     */
    private static final String[] PROPS = {"twitter.rest.base.url", "twitter.stream.base.url"};

    private TwitterStandIn _twitter;
    /**
     * Holds each property's value from before the test, or null when it was unset, so stop can
     * clear or restore it.
     */
    private final String[] _old = new String[PROPS.length];

    @BeforeEach
    void start() throws Exception {
        _twitter = TwitterStandIn.start(0);
        for (int i = 0; i < PROPS.length; i++) {
            _old[i] = System.getProperty(PROPS[i]);
            System.setProperty(PROPS[i], _twitter.getBaseUrl());
        }
    }

    @AfterEach
    void stop() {
        for (int i = 0; i < PROPS.length; i++)
            if (_old[i] == null) System.clearProperty(PROPS[i]); else System.setProperty(PROPS[i], _old[i]);
        _twitter.stop();
    }

    /**
     * processor and connector are short names that get fixed package prefixes, so
     * twitter.TwitterConnector becomes com.solnolix.etl.connector.twitter.TwitterConnector. The
     * access token ann makes ann the calling account.
     */
    private static Alias twitter(final String processor, final String connector, final String params) {
        final Alias alias = IoScenarios.alias("tw", "com.solnolix.io." + processor, "https://twitter.com/",
                "com.solnolix.etl.connector." + connector);
        alias.setUserId("consumer");
        alias.setPassword("secret");
        alias.setParams("userdefinedaccesstoken=ann;userdefinedaccesssecret=s;" + params);
        return alias;
    }

    @Test
    void tweetsFoundByKeywordsOfSourceQueryAreReadIntoTable() throws Exception {
        // more matches than one page of search results (15)
        for (int i = 1; i <= 16; i++)
            _twitter.tweet("bob", "Java tip " + i);
        // This is the one tweet without "java tip" in it, and the search must leave it out.
        _twitter.tweet("bob", "kotlin tip");

        // The source query "java tip" is the keyword search, and it matches the tweets Java tip 1
        // to 16 even though their case differs.
        final EtlResponse in = EtlTestSupport.run(IoScenarios.copy("tw", "db", "found", "java tip"),
                twitter("TwitterSearchProcessor", "twitter.TwitterConnector", "apifeedtype=search tweets by keywords"),
                EtlTestSupport.h2("db", "twsearch"));

        assertEquals(0, in.getRetCode(), String.valueOf(in.getException()));
        // The first row counts all 16 matches, so the read went past the first page. Its min TEXT
        // is "Java tip 1", which sorts before "Java tip 10". The second row shows that no kotlin
        // tweet was loaded, with '' as a fixed second column, giving "0|".
        assertEquals(List.of("16|Java tip 1", "0|"), EtlTestSupport.sql("twsearch",
                "select count(*), min(\"TEXT\") from found union all select count(*), '' from found where \"TEXT\" like 'kotlin%'"));
    }

    @Test
    void rowIsTweetedReadBackFromTimelineAndDeleted() throws Exception {
        EtlTestSupport.sql("twpost", "create table news(text varchar(40))", "insert into news values('hello from h2')");

        // the text of the row is the tweet
        final EtlResponse out = EtlTestSupport.run(IoScenarios.copy("db", "tw", "news", "select * from news"),
                EtlTestSupport.h2("db", "twpost"), twitter("TwitterPostProcessor", "text.ClobConnector", "apitype=create tweet"));
        assertEquals(0, out.getRetCode(), String.valueOf(out.getException()));

        // The timeline of screenname ann is read into a fresh database, where the only tweet is
        // the one just posted.
        final EtlResponse in = EtlTestSupport.run(IoScenarios.copy("tw", "db", "timeline", null),
                twitter("TwitterSearchProcessor", "twitter.TwitterConnector", "apifeedtype=get user timeline;screenname=ann"),
                EtlTestSupport.h2("db", "twpostback"));
        assertEquals(0, in.getRetCode(), String.valueOf(in.getException()));
        final List<String> rows = EtlTestSupport.sql("twpostback", "select \"ID\", \"TEXT\" from timeline");
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).endsWith("|hello from h2"), rows.get(0));

        // a file task deletes through the transport: the tweet named by anyid
        final String id = rows.get(0).substring(0, rows.get(0).indexOf('|'));
        // The id is the text before the first pipe of the row, so "42|hello from h2" gives 42, and
        // it reaches the delete as anyid.
        final EtlResponse delete = EtlTestSupport.run("<scenario><name>delete</name><destinations>"
                        + "<destination scope=\"single\"><name>delete</name><load><connection>tw</connection></load>"
                        + "<tasks><task><name>delete</name><class>file</class><connection>tw</connection><variables>"
                        + "<variable name=\"ACTION\" value=\"delete\"/><variable name=\"FILES\" value=\"tweet\"/>"
                        + "</variables></task></tasks></destination></destinations></scenario>",
                twitter("TwitterPostProcessor", "text.ClobConnector", "apitype=delete tweet with specified id;anyid=" + id));
        assertEquals(0, delete.getRetCode(), String.valueOf(delete.getException()));
        // After the delete, no text is left for ann.
        assertEquals(List.of(), _twitter.texts("ann"));
    }

    @Test
    void tweetsStreamedWhileReadingMatchTheOwnerFilter() throws Exception {
        // tweets come while the stream is open: the source's owner is the filter
        final CompletableFuture<Boolean> tweeting = CompletableFuture.supplyAsync(() -> {
            try {
                // The tweets are posted only after awaitStreams reports an open stream. When it
                // returns false, the future yields false and the assertion below fails.
                if (!_twitter.awaitStreams(1, 10000))
                    return false;
                _twitter.tweet("bob", "Java streams");
                _twitter.tweet("bob", "nothing to see");
                _twitter.tweet("cid", "more java");
                return true;
            } catch (InterruptedException ex) {
                // An interrupt also ends in false, so no exception escapes the supplier.
                return false;
            }
        });

        final EtlResponse in = EtlTestSupport.run("<scenario><name>stream</name><sources><source><name>tweets</name>"
                        + "<owner>java</owner><extract><connection>tw</connection></extract></source></sources>"
                        + "<destinations><destination><name>tweets</name><metadata>true</metadata><load>"
                        + "<connection>db</connection></load></destination></destinations></scenario>",
                twitter("TwitterStreamingProcessor", "twitter.TwitterConnector", "poll.duration=2"),
                EtlTestSupport.h2("db", "twstream"));

        assertEquals(0, in.getRetCode(), String.valueOf(in.getException()));
        // get waits for the tweeting thread to finish, so a stream that never opened fails here.
        assertTrue(tweeting.get());
        // Only tweets that contain "java" in either case are loaded, in id order. "nothing to see"
        // is filtered out, while cid's tweet passes, so the owner filter matches the text and not
        // the author.
        assertEquals(List.of("bob|Java streams", "cid|more java"),
                EtlTestSupport.sql("twstream", "select \"USERSCREENNAME\", \"TEXT\" from tweets order by \"ID\""));
    }
}
