/*
 * Starts the local Graph API server from FacebookStandIn and points the system property
 * facebook.rest.base.url at it, restoring the old value afterwards. The facebook helper builds
 * alias "fb" with the given processor class as transport and FacebookConnector as format, an app
 * id and secret, and an access token param, followed by the caller's params. One test reads posts
 * matching a keyword into an H2 table. The other writes an H2 row as a page post, reads it back by
 * page id, and deletes it with a file task whose anyid param names the post.
 */
package com.solnolix.io;

import com.solnolix.etl.EtlTestSupport;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.engine.EtlResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.facebook.FacebookStandIn;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Facebook pages through the Facebook connector and the FacebookSearchProcessor and
 * FacebookPostProcessor transports; the Graph API is the stand-in under stubs/, reached through
 * the system property facebook.rest.base.url.
 */
class FacebookProcessorsTest {
    private FacebookStandIn _graph;
    /**
     * The property's value before the test, null when it was unset.
     */
    private String _old;

    @BeforeEach
    void start() throws Exception {
        _graph = FacebookStandIn.start(0);
        _old = System.getProperty("facebook.rest.base.url");
        System.setProperty("facebook.rest.base.url", _graph.getBaseUrl());
    }

    @AfterEach
    void stop() {
        // A null old value means the property was unset, so it is cleared rather than set.
        if (_old == null) System.clearProperty("facebook.rest.base.url"); else System.setProperty("facebook.rest.base.url", _old);
        _graph.stop();
    }

    private Alias facebook(final String processor, final String params) {
        final Alias alias = IoScenarios.alias("fb", "com.solnolix.io." + processor, _graph.getBaseUrl(),
                "com.solnolix.etl.connector.facebook.FacebookConnector");
        alias.setUserId("app1");
        alias.setPassword("secret");
        // Params are ";"-separated; the caller's params follow the token.
        alias.setParams("userdefinedaccesstoken=ann;" + params);
        return alias;
    }

    @Test
    void postsFoundByKeywordsOfSourceQueryAreReadIntoTable() throws Exception {
        // Only the first page's post holds the keyword; the match ignores case, since "hello"
        // finds "Hello world".
        _graph.publish("page1", "Hello world");
        _graph.publish("page2", "other news");

        // the keywords are the query of the source; only the fields asked for are read
        final EtlResponse in = EtlTestSupport.run(IoScenarios.copy("fb", "db", "found", "hello"),
                facebook("FacebookSearchProcessor", "apifeedtype=search posts by keywords;includefields=id,message"),
                EtlTestSupport.h2("db", "fbsearch"));

        assertEquals(0, in.getRetCode(), String.valueOf(in.getException()));
        // Rows come back with columns joined by "|"; FROM is null because includefields asks only
        // for id and message.
        assertEquals(List.of("page1_1|Hello world|null"),
                EtlTestSupport.sql("fbsearch", "select \"ID\", \"MESSAGE\", \"FROM\" from found"));
    }

    @Test
    void rowIsPostedToPageReadBackAndDeleted() throws Exception {
        // The quoted lower-case column name keeps its case in H2 and becomes the "message"
        // parameter of the POST.
        EtlTestSupport.sql("fbpost", "create table news(\"message\" varchar(40))", "insert into news values('hello from h2')");

        // the row, written as one JSON object, is the map of parameters of the POST
        final EtlResponse out = EtlTestSupport.run(IoScenarios.copy("db", "fb", "news", "select * from news"),
                EtlTestSupport.h2("db", "fbpost"), facebook("FacebookPostProcessor", "start=object;endpoint=page1/feed;"
                        + "apitype=call any Facebook POST API endpoint using endpoint name and map of parameters"));
        assertEquals(0, out.getRetCode(), String.valueOf(out.getException()));

        final EtlResponse in = EtlTestSupport.run(IoScenarios.copy("fb", "db", "posts", null),
                facebook("FacebookSearchProcessor", "apifeedtype=my posts or posts by user id;anyid=page1;"
                        + "includefields=id,message"), EtlTestSupport.h2("db", "fbpostback"));
        assertEquals(0, in.getRetCode(), String.valueOf(in.getException()));
        final List<String> rows = EtlTestSupport.sql("fbpostback", "select \"ID\", \"MESSAGE\" from posts");
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).endsWith("|hello from h2"), rows.get(0));

        // a file task deletes through the transport: the post named by anyid
        final String id = rows.get(0).substring(0, rows.get(0).indexOf('|'));
        // The FILES value "post" is not a file pattern here; the transport deletes the post whose
        // id is given in anyid, taken from the text before the first "|" of the row read back.
        final EtlResponse delete = EtlTestSupport.run("<scenario><name>delete</name><destinations>"
                        + "<destination scope=\"single\"><name>delete</name><load><connection>fb</connection></load>"
                        + "<tasks><task><name>delete</name><class>file</class><connection>fb</connection><variables>"
                        + "<variable name=\"ACTION\" value=\"delete\"/><variable name=\"FILES\" value=\"post\"/>"
                        + "</variables></task></tasks></destination></destinations></scenario>",
                facebook("FacebookPostProcessor", "apitype=delete post with a given id;anyid=" + id));
        assertEquals(0, delete.getRetCode(), String.valueOf(delete.getException()));
        // The page has no messages left once the post is deleted.
        assertEquals(List.of(), _graph.messages("page1"));
    }
}
