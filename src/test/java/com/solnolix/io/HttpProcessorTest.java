package com.solnolix.io;

import com.solnolix.etl.common.Alias;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An HTTP API (the JDK's HttpServer in the test) through the "http" transport: the data set is
 * POSTed as JSON and read back with GET, both with basic authentication.
 */
class HttpProcessorTest {
    @Test
    void tableIsPostedToApiAndReadBackWithBasicAuth() throws Exception {
        final byte[][] stored = {"[]".getBytes()};
        final List<String> calls = new ArrayList<>();
        final String expected = "Basic " + Base64.getEncoder().encodeToString("etl:secret".getBytes());
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/people", (HttpExchange exchange) -> {
            final byte[] body = exchange.getRequestBody().readAllBytes();
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"api\"");
                exchange.sendResponseHeaders(401, -1);
            } else {
                calls.add(exchange.getRequestMethod());
                if ("POST".equals(exchange.getRequestMethod()))
                    stored[0] = body;
                final byte[] answer = "POST".equals(exchange.getRequestMethod()) ? "{}".getBytes() : stored[0];
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        server.start();
        try {
            final Alias remote = IoScenarios.alias("remote", "http", "http://localhost:"
                    + server.getAddress().getPort() + "/api/people", IoScenarios.JSON);
            remote.setUserId("etl");
            remote.setPassword("secret");
            remote.setParams("authentication=basic");
            IoScenarios.roundTrip("httpio", remote);
            assertEquals(List.of("POST", "GET"), calls);
            assertTrue(new String(stored[0], StandardCharsets.UTF_8).contains("\"bob\""));
        } finally {
            server.stop(0);
        }
    }
}
