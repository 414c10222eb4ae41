// Local stand-in for the Facebook Graph API host (graph.facebook.com), written for this project from the
// requests its client library (facebook4j) sends for the project's calls; not from any server code.
package standin.facebook;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import standin.Forms;

/**
 * A Graph API server on this machine that keeps posts in memory. It answers:
 * <ul>
 * <li>GET /oauth/access_token (client credentials): an app access token "id|app";</li>
 * <li>GET /me, GET /{id}: the user of the access token (its id is the token), a node's name, or a post;</li>
 * <li>GET /{id}/feed, /{id}/posts, /{id}/statuses: the posts published on the node, newest first;</li>
 * <li>GET /search?type=post&amp;q=words: the posts whose message holds every word (any case); other types
 * (place, page...) find nothing, as no such objects are kept;</li>
 * <li>POST /{id}/feed (form fields message, link, name, caption, description): publishes a post,
 * answering its id "{id}_{n}";</li>
 * <li>DELETE /{post id}: removes the post ({"success":true}).</li>
 * </ul>
 * "me" stands for the user of the access token. Every request must carry an access_token (its value is
 * not checked); GET honours "fields" and "limit". Errors are answered as Graph errors ({"error":{...}}).
 */
public class FacebookStandIn {
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private final HttpServer _server;
    private final Map<String, JsonObject> _posts = new LinkedHashMap<>();
    private final AtomicLong _ids = new AtomicLong();

    private FacebookStandIn(final HttpServer server) {
        _server = server;
    }

    /**
     * Starts a server on the port (0 for any free port) of the loopback address.
     */
    public static FacebookStandIn start(final int port) throws IOException {
        final FacebookStandIn ret = new FacebookStandIn(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));

        ret._server.createContext("/", ret::handle);
        ret._server.start();

        return ret;
    }

    /**
     * Starts a server: args[0] = port (default 8089). It runs until the process ends.
     */
    public static void main(final String[] args) throws IOException {
        final FacebookStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);

        System.out.println("Facebook stand-in at " + standIn.getBaseUrl());
    }

    /**
     * @return the REST base URL to set as facebook.rest.base.url, ending with "/".
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + _server.getAddress().getPort() + "/";
    }

    public void stop() {
        _server.stop(0);
    }

    /**
     * Publishes a post on the node as its author would.
     *
     * @return the id of the post.
     */
    public synchronized String publish(final String nodeId, final String message) {
        final Map<String, String> fields = new LinkedHashMap<>();

        fields.put("message", message);

        return publish(nodeId, nodeId, fields);
    }

    /**
     * @return the messages of the posts on the node, newest first.
     */
    public synchronized List<String> messages(final String nodeId) {
        final List<String> ret = new ArrayList<>();

        for (JsonObject post : posts(nodeId))
            ret.add(post.has("message") ? post.get("message").getAsString() : null);

        return ret;
    }

    private synchronized void handle(final HttpExchange exchange) throws IOException {
        try {
            final Map<String, String> params = Forms.parse(exchange.getRequestURI().getRawQuery());

            if ("POST".equals(exchange.getRequestMethod()))
                params.putAll(Forms.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));

            final List<String> path = new ArrayList<>();

            for (String part : exchange.getRequestURI().getPath().split("/"))
                if (!part.isEmpty())
                    path.add(part);

            if (path.size() == 2 && "oauth".equals(path.get(0)) && "access_token".equals(path.get(1))) {
                final JsonObject token = new JsonObject();

                token.addProperty("access_token", params.get("client_id") + "|app");
                token.addProperty("token_type", "bearer");
                send(exchange, 200, token);
                return;
            }

            final String user = params.get("access_token");

            if (user == null || user.isEmpty()) {
                send(exchange, 400, error("An active access token must be used to query information.", "OAuthException", 2500));
                return;
            }

            if (!path.isEmpty() && "me".equals(path.get(0)))
                path.set(0, user);

            send(exchange, 200, answer(exchange.getRequestMethod(), path, params, user));
        } catch (GraphError ex) {
            send(exchange, ex._status, error(ex.getMessage(), ex._type, ex._code));
        }
    }

    private JsonObject answer(final String method, final List<String> path, final Map<String, String> params,
                              final String user) throws GraphError {
        if ("GET".equals(method) && path.size() == 1 && "search".equals(path.get(0)))
            return list("post".equals(params.get("type")) ? search(params.get("q")) : Collections.emptyList(), params);

        if ("GET".equals(method) && path.size() == 1)
            return fields(node(path.get(0)), params);

        if ("GET".equals(method) && path.size() == 2 && List.of("feed", "posts", "statuses").contains(path.get(1)))
            return list(posts(path.get(0)), params);

        if ("POST".equals(method) && path.size() == 2 && "feed".equals(path.get(1))) {
            if (params.get("message") == null && params.get("link") == null)
                throw new GraphError(400, "(#100) Missing message or attachment", "OAuthException", 100);

            final JsonObject ret = new JsonObject();

            ret.addProperty("id", publish(path.get(0), user, params));

            return ret;
        }

        if ("DELETE".equals(method) && path.size() == 1) {
            if (_posts.remove(path.get(0)) == null)
                throw unknown(path.get(0));

            final JsonObject ret = new JsonObject();

            ret.addProperty("success", true);

            return ret;
        }

        throw new GraphError(400, "Unsupported " + method + " request.", "GraphMethodException", 100);
    }

    private String publish(final String nodeId, final String authorId, final Map<String, String> fields) {
        final String id = nodeId + "_" + _ids.incrementAndGet();
        final JsonObject post = new JsonObject();
        final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);

        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        post.addProperty("id", id);
        post.add("from", named(authorId));

        final JsonArray to = new JsonArray();

        to.add(named(nodeId));
        post.add("to", new JsonObject());
        post.getAsJsonObject("to").add("data", to);

        for (String name : new String[]{"message", "link", "name", "caption", "description"})
            if (fields.get(name) != null)
                post.addProperty(name, fields.get(name));

        post.addProperty("type", fields.get("link") != null ? "link" : "status");
        post.addProperty("created_time", format.format(new Date()));
        post.addProperty("updated_time", post.get("created_time").getAsString());

        _posts.put(id, post);

        return id;
    }

    private List<JsonObject> posts(final String nodeId) {
        final List<JsonObject> ret = new ArrayList<>();

        for (JsonObject post : _posts.values())
            if (nodeId.equals(post.getAsJsonObject("to").getAsJsonArray("data").get(0).getAsJsonObject()
                    .get("id").getAsString()))
                ret.add(0, post);

        return ret;
    }

    private List<JsonObject> search(final String query) {
        final List<JsonObject> ret = new ArrayList<>();

        for (JsonObject post : _posts.values()) {
            final String message = post.has("message") ? post.get("message").getAsString().toLowerCase(Locale.ROOT) : "";
            boolean match = query != null && !query.isBlank();

            for (String word : match ? query.toLowerCase(Locale.ROOT).trim().split("\\s+") : new String[0])
                match &= message.contains(word);

            if (match)
                ret.add(0, post);
        }

        return ret;
    }

    private JsonObject node(final String id) throws GraphError {
        if (_posts.containsKey(id))
            return _posts.get(id);

        if (id.matches(".+_\\d+"))
            throw unknown(id);

        return named(id);
    }

    private static JsonObject named(final String id) {
        final JsonObject ret = new JsonObject();

        ret.addProperty("id", id);
        ret.addProperty("name", id);

        return ret;
    }

    private static JsonObject list(final List<JsonObject> items, final Map<String, String> params) {
        final JsonArray data = new JsonArray();
        final int limit = params.get("limit") != null ? Integer.parseInt(params.get("limit")) : Integer.MAX_VALUE;

        for (JsonObject item : items.subList(0, Math.min(limit, items.size())))
            data.add(fields(item, params));

        final JsonObject ret = new JsonObject();

        ret.add("data", data);

        return ret;
    }

    /**
     * @return the object with only the fields asked for (and its id), or the whole object.
     */
    private static JsonObject fields(final JsonObject object, final Map<String, String> params) {
        if (params.get("fields") == null)
            return object;

        final JsonObject ret = new JsonObject();

        ret.add("id", object.get("id"));

        for (String field : params.get("fields").split(","))
            if (object.has(field.trim()))
                ret.add(field.trim(), object.get(field.trim()));

        return ret;
    }

    private static GraphError unknown(final String id) {
        return new GraphError(404, "Unsupported request. Object with ID '" + id + "' does not exist.",
                "GraphMethodException", 100);
    }

    private static JsonObject error(final String message, final String type, final int code) {
        final JsonObject error = new JsonObject();

        error.addProperty("message", message);
        error.addProperty("type", type);
        error.addProperty("code", code);

        final JsonObject ret = new JsonObject();

        ret.add("error", error);

        return ret;
    }

    private static void send(final HttpExchange exchange, final int status, final JsonObject body) throws IOException {
        final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.getResponseHeaders().set("facebook-api-version", "v2.8");
        exchange.sendResponseHeaders(status, bytes.length);

        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class GraphError extends Exception {
        private final int _status;
        private final String _type;
        private final int _code;

        GraphError(final int status, final String message, final String type, final int code) {
            super(message);
            _status = status;
            _type = type;
            _code = code;
        }
    }
}
