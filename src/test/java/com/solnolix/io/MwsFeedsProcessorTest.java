/*
 * Drives a feed submission end to end. A scenario with one file task sends products.xml from a
 * temporary folder connection to the mws connection, whose URL points at a JDK HttpServer on a
 * free loopback port. The server records the raw query and the body of each request in a list and
 * answers with a fixed SubmitFeedResponse. The test then checks that exactly one request arrived
 * and that it carried the action, the feed type and the file content.
 */
package com.solnolix.io;

import com.solnolix.etl.EtlTestSupport;
import com.solnolix.etl.core.engine.EtlResponse;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A feed file submitted to Amazon MWS by a scenario's file task through the MwsFeedsProcessor
 * transport; the MWS client is the stand-in under stubs/, and the service is a JDK HttpServer at the
 * service URL of the connection.
 */
class MwsFeedsProcessorTest {
    @TempDir
    Path dir;

    @Test
    void fileTaskSubmitsFeedFileToServiceUrl() throws Exception {
        final List<String> requests = new ArrayList<>();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request is stored as its raw query, a newline, and then the body decoded as UTF-8,
        // so the checks below can search the query and test the end of the string for the body.
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getRawQuery() + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The reply is a minimal SubmitFeedResponse with a submission id and a status, and the
            // run then ends with return code 0, as checked below.
            final byte[] answer = ("<SubmitFeedResponse><SubmitFeedResult><FeedSubmissionInfo>"
                    + "<FeedSubmissionId>50001</FeedSubmissionId><FeedProcessingStatus>_SUBMITTED_"
                    + "</FeedProcessingStatus></FeedSubmissionInfo></SubmitFeedResult></SubmitFeedResponse>").getBytes();
            // The body length is given before writing, so the JDK server sends a fixed
            // Content-Length instead of a chunked body.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            final Path in = Files.createDirectory(dir.resolve("in"));
            Files.writeString(in.resolve("products.xml"), "<products/>");
            // The key and secret go in the user id and password, and the seller and marketplace
            // ids go in params.
            final var mws = IoScenarios.alias("mws", "com.solnolix.io.MwsFeedsProcessor",
                    "http://localhost:" + server.getAddress().getPort() + "/", null);
            mws.setUserId("key");
            mws.setPassword("secret");
            mws.setParams("seller=S1;marketplaces=M1");

            // In the task, FILES names the file taken from the load connection in, and TO names
            // the connection it is sent to.
            final EtlResponse response = EtlTestSupport.run("<scenario><name>feed</name><destinations>"
                            + "<destination scope=\"single\"><name>submit</name><load><connection>in</connection></load>"
                            + "<tasks><task><name>submit</name><class>file</class><connection>in</connection><variables>"
                            + "<variable name=\"FILES\" value=\"products.xml\"/><variable name=\"TO\" value=\"mws\"/>"
                            + "</variables></task></tasks></destination></destinations></scenario>",
                    IoScenarios.alias("in", "file", in + "/", null), mws);

            assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
            assertEquals(1, requests.size());
            assertTrue(requests.get(0).contains("Action=SubmitFeed"), requests.get(0));
            assertTrue(requests.get(0).contains("FeedType=_POST_PRODUCT_DATA_"), requests.get(0));
            // The body ends with the file text after the newline separator, so the file was sent
            // unchanged as the request body.
            assertTrue(requests.get(0).endsWith("\n<products/>"), requests.get(0));
        } finally {
            server.stop(0);
        }
    }
}
