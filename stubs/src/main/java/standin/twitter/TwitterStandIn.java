// Local stand-in for the Twitter v1.1 REST host (api.twitter.com) and its streaming host
// (stream.twitter.com), written for this project from the requests its client library (twitter4j) sends
// for the project's calls; not from any server code.
package standin.twitter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Forms;

/**
 * A Twitter server on this machine that keeps tweets, accounts and direct messages in memory. The caller
 * is the account whose screen name is the OAuth access token of the request (accounts are made on first
 * use); the OAuth signature is not checked, but the Authorization header must name a token. It answers
 * (paths under the base URL, which serves both as REST and as streaming base):
 * <ul>
 * <li>GET search/tweets.json (q: words that must all occur, any case; count, default 15; max_id), with
 * search_metadata.next_results while older matches remain;</li>
 * <li>GET statuses/user_timeline.json (screen_name, else the caller; count, default 20; max_id);</li>
 * <li>POST statuses/update.json (status, in_reply_to_status_id), POST statuses/destroy/{id}.json (own
 * tweets only);</li>
 * <li>GET account/settings.json, GET account/verify_credentials.json (the caller), GET users/show.json
 * (screen_name or user_id);</li>
 * <li>POST direct_messages/events/new.json, GET direct_messages/events/list.json (the caller's messages,
 * sent and received), DELETE direct_messages/events/destroy.json?id=;</li>
 * <li>POST statuses/filter.json (track: phrases separated by commas, each matching a tweet holding all its
 * words; follow: user ids): a stream that sends each new matching tweet as one line of JSON, and an empty
 * line each second in between.</li>
 * </ul>
 * Errors are answered as {"errors":[{"code":..,"message":..}]}.
 */
public class TwitterStandIn {
    private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
    private static final Pattern DESTROY = Pattern.compile("statuses/destroy/(\\d+)\\.json");

    private final HttpServer _server;
    private final ExecutorService _executor = Executors.newCachedThreadPool();
    private final List<JsonObject> _tweets = new ArrayList<>();
    private final Map<String, JsonObject> _users = new LinkedHashMap<>();
    private final List<JsonObject> _messages = new ArrayList<>();
    private final List<Stream> _streams = new ArrayList<>();
    private final AtomicLong _ids = new AtomicLong(1000);
    private volatile boolean _stopped;

    private TwitterStandIn(final HttpServer server) {
        _server = server;
    }

    /**
     * Starts a server on the port (0 for any free port) of the loopback address.
     */
    public static TwitterStandIn start(final int port) throws IOException {
        final TwitterStandIn ret = new TwitterStandIn(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));

        ret._server.setExecutor(ret._executor);
        ret._server.createContext("/", ret::handle);
        ret._server.start();

        return ret;
    }

    /**
     * Starts a server: args[0] = port (default 8090). It runs until the process ends.
     */
    public static void main(final String[] args) throws IOException {
        final TwitterStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);

        System.out.println("Twitter stand-in at " + standIn.getBaseUrl());
    }

    /**
     * @return the base URL to set as twitter.rest.base.url and twitter.stream.base.url, ending with "/".
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + _server.getAddress().getPort() + "/";
    }

    public void stop() {
        _stopped = true;
        _server.stop(0);
        _executor.shutdownNow();
    }

    /**
     * Posts a tweet as the account would (open streams get it too).
     *
     * @return the id of the tweet.
     */
    public long tweet(final String screenName, final String text) {
        return post(screenName, text, null).get("id").getAsLong();
    }

    /**
     * @return the texts of the account's tweets, newest first.
     */
    public synchronized List<String> texts(final String screenName) {
        final List<String> ret = new ArrayList<>();

        for (JsonObject tweet : timeline(screenName))
            ret.add(tweet.get("full_text").getAsString());

        return ret;
    }

    /**
     * Waits until the number of open streams is at least count.
     *
     * @return false when the time ran out first.
     */
    public boolean awaitStreams(final int count, final long millis) throws InterruptedException {
        final long end = System.currentTimeMillis() + millis;

        while (streamCount() < count) {
            if (System.currentTimeMillis() > end)
                return false;

            Thread.sleep(20);
        }

        return true;
    }

    private synchronized int streamCount() {
        return _streams.size();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");

        try {
            final Map<String, String> params = Forms.parse(exchange.getRequestURI().getRawQuery());
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final String auth = exchange.getRequestHeaders().getFirst("Authorization");
            final Matcher token = TOKEN.matcher(auth != null ? auth : "");

            if (!token.find() || token.group(1).isEmpty())
                throw new TwitterError(401, 89, "Invalid or expired token.");

            final String caller = URLDecoder.decode(token.group(1), StandardCharsets.UTF_8);

            if (!body.startsWith("{"))
                params.putAll(Forms.parse(body));

            if ("statuses/filter.json".equals(path)) {
                stream(exchange, params);
                return;
            }

            final Object answer;

            synchronized (this) {
                answer = answer(exchange.getRequestMethod(), path, params, body, caller);
            }

            if (answer == null) {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            } else
                send(exchange, 200, answer.toString());
        } catch (TwitterError ex) {
            final JsonObject error = new JsonObject();

            error.addProperty("code", ex._code);
            error.addProperty("message", ex.getMessage());

            final JsonArray errors = new JsonArray();

            errors.add(error);

            final JsonObject ret = new JsonObject();

            ret.add("errors", errors);
            send(exchange, ex._status, ret.toString());
        }
    }

    private Object answer(final String method, final String path, final Map<String, String> params,
                          final String body, final String caller) throws TwitterError {
        final Matcher destroy = DESTROY.matcher(path);

        switch (method + " " + (destroy.matches() ? "statuses/destroy" : path)) {
            case "GET search/tweets.json":
                return search(params);
            case "GET statuses/user_timeline.json":
                final String name = params.get("screen_name") != null ? params.get("screen_name") : caller;

                return page(timeline(name), params, 20);
            case "POST statuses/update.json":
                // Any length and repeated text are accepted; Twitter refuses a status over 280
                // characters (code 186) and a recent duplicate (code 187).
                if (params.get("status") == null || params.get("status").isEmpty())
                    throw new TwitterError(400, 170, "Missing required parameter: status.");

                return post(caller, params.get("status"), params.get("in_reply_to_status_id"));
            case "POST statuses/destroy":
                for (JsonObject tweet : _tweets)
                    if (tweet.get("id").getAsString().equals(destroy.group(1))
                            && tweet.getAsJsonObject("user").get("screen_name").getAsString().equals(caller)) {
                        _tweets.remove(tweet);
                        return tweet;
                    }

                throw new TwitterError(404, 144, "No status found with that ID.");
            case "GET account/settings.json":
                return settings(caller);
            case "GET account/verify_credentials.json":
                return user(caller);
            case "GET users/show.json":
                return findUser(params);
            case "POST direct_messages/events/new.json":
                return message(caller, body);
            case "GET direct_messages/events/list.json":
                // All of the caller's messages come back in one answer, newest first; Twitter
                // pages them by count and cursor, with next_cursor, and keeps only the last 30
                // days.
                final JsonArray events = new JsonArray();
                final String callerId = user(caller).get("id_str").getAsString();

                for (int i = _messages.size() - 1; i >= 0; i--) {
                    final JsonObject create = _messages.get(i).getAsJsonObject("message_create");

                    if (callerId.equals(create.get("sender_id").getAsString())
                            || callerId.equals(create.getAsJsonObject("target").get("recipient_id").getAsString()))
                        events.add(_messages.get(i));
                }

                final JsonObject list = new JsonObject();

                list.add("events", events);

                return list;
            case "DELETE direct_messages/events/destroy.json":
                // Any caller can delete any message and it goes for both sides; on Twitter only
                // the sender or recipient may delete, and the message then disappears only from
                // the deleter's view.
                if (!_messages.removeIf(event -> event.get("id").getAsString().equals(params.get("id"))))
                    throw new TwitterError(404, 34, "Sorry, that page does not exist.");

                return null;
            default:
                throw new TwitterError(404, 34, "Sorry, that page does not exist.");
        }
    }

    private JsonObject search(final Map<String, String> params) throws TwitterError {
        final String query = params.get("q");

        if (query == null || query.isBlank())
            throw new TwitterError(400, 25, "Query parameters are missing.");

        final List<JsonObject> found = new ArrayList<>();

        for (int i = _tweets.size() - 1; i >= 0; i--)
            if (holdsAll(_tweets.get(i), query))
                found.add(_tweets.get(i));

        final JsonArray statuses = page(found, params, 15);
        final int count = params.get("count") != null ? Integer.parseInt(params.get("count")) : 15;
        final JsonObject metadata = new JsonObject();

        metadata.addProperty("completed_in", 0.001);
        metadata.addProperty("max_id", found.isEmpty() ? 0 : found.get(0).get("id").getAsLong());
        metadata.addProperty("since_id", 0);
        metadata.addProperty("query", URLEncoder.encode(query, StandardCharsets.UTF_8));
        metadata.addProperty("count", count);

        if (statuses.size() > 0) {
            final long last = statuses.get(statuses.size() - 1).getAsJsonObject().get("id").getAsLong();

            if (found.get(found.size() - 1).get("id").getAsLong() < last)
                metadata.addProperty("next_results", "?max_id=" + (last - 1) + "&q="
                        + URLEncoder.encode(query, StandardCharsets.UTF_8) + "&count=" + count + "&include_entities=1");
        }

        final JsonObject ret = new JsonObject();

        ret.add("statuses", statuses);
        ret.add("search_metadata", metadata);

        return ret;
    }

    private static JsonArray page(final List<JsonObject> newestFirst, final Map<String, String> params, final int count) {
        final JsonArray ret = new JsonArray();
        // count is used as given; Twitter caps it, at 100 for search and 200 for user_timeline.
        final int max = params.get("count") != null ? Integer.parseInt(params.get("count")) : count;
        // since_id is not read, so tweets at or below it are not cut off as Twitter does.
        final long maxId = params.get("max_id") != null ? Long.parseLong(params.get("max_id")) : Long.MAX_VALUE;

        for (JsonObject tweet : newestFirst)
            if (ret.size() < max && tweet.get("id").getAsLong() <= maxId)
                ret.add(tweet);

        return ret;
    }

    private List<JsonObject> timeline(final String screenName) {
        final List<JsonObject> ret = new ArrayList<>();

        for (JsonObject tweet : _tweets)
            if (tweet.getAsJsonObject("user").get("screen_name").getAsString().equalsIgnoreCase(screenName))
                ret.add(0, tweet);

        return ret;
    }

    private JsonObject post(final String screenName, final String text, final String replyTo) {
        final JsonObject tweet = new JsonObject();
        final List<Stream> streams;

        synchronized (this) {
            final long id = _ids.incrementAndGet();
            final JsonObject user = user(screenName);

            tweet.addProperty("created_at", date(new Date()));
            tweet.addProperty("id", id);
            tweet.addProperty("id_str", String.valueOf(id));
            tweet.addProperty("full_text", text);
            tweet.addProperty("text", text);
            tweet.addProperty("truncated", false);
            tweet.addProperty("source", "stand-in");
            tweet.addProperty("in_reply_to_status_id", replyTo != null ? Long.valueOf(replyTo) : null);
            tweet.add("user", user);
            tweet.add("entities", entities());
            tweet.addProperty("retweet_count", 0);
            tweet.addProperty("favorite_count", 0);
            tweet.addProperty("favorited", false);
            tweet.addProperty("retweeted", false);
            tweet.addProperty("lang", "en");

            _tweets.add(tweet);
            user.addProperty("statuses_count", user.get("statuses_count").getAsInt() + 1);
            streams = new ArrayList<>(_streams);
        }

        for (Stream stream : streams)
            if (stream.matches(tweet))
                stream._queue.add(tweet.toString());

        return tweet;
    }

    private JsonObject user(final String screenName) {
        return _users.computeIfAbsent(screenName.toLowerCase(Locale.ROOT), key -> {
            final JsonObject user = new JsonObject();
            final long id = _users.size() + 1;

            user.addProperty("id", id);
            user.addProperty("id_str", String.valueOf(id));
            user.addProperty("name", screenName);
            user.addProperty("screen_name", screenName);
            user.addProperty("created_at", date(new Date()));
            user.addProperty("protected", false);
            user.addProperty("verified", false);
            user.addProperty("followers_count", 0);
            user.addProperty("friends_count", 0);
            user.addProperty("statuses_count", 0);

            return user;
        });
    }

    private JsonObject findUser(final Map<String, String> params) throws TwitterError {
        // An unknown screen_name makes a new account here instead of the 404 with code 50 that
        // Twitter gives; only a user_id can miss.
        if (params.get("screen_name") != null)
            return user(params.get("screen_name"));

        for (JsonObject user : _users.values())
            if (user.get("id_str").getAsString().equals(params.get("user_id")))
                return user;

        throw new TwitterError(404, 50, "User not found.");
    }

    private JsonObject settings(final String caller) {
        final JsonObject sleep = new JsonObject();

        sleep.addProperty("enabled", false);
        sleep.add("start_time", null);
        sleep.add("end_time", null);

        final JsonObject zone = new JsonObject();

        zone.addProperty("name", "UTC");
        zone.addProperty("utc_offset", 0);
        zone.addProperty("tzinfo_name", "Etc/UTC");

        final JsonObject ret = new JsonObject();

        ret.addProperty("screen_name", user(caller).get("screen_name").getAsString());
        ret.addProperty("language", "en");
        ret.addProperty("geo_enabled", false);
        ret.addProperty("always_use_https", true);
        ret.addProperty("discoverable_by_email", false);
        ret.addProperty("protected", false);
        ret.add("sleep_time", sleep);
        ret.add("time_zone", zone);
        ret.add("trend_location", new JsonArray());
        ret.addProperty("allow_dms_from", "following");

        return ret;
    }

    private JsonObject message(final String caller, final String body) throws TwitterError {
        final JsonObject create;

        try {
            create = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("event")
                    .getAsJsonObject("message_create");
            create.getAsJsonObject("target").get("recipient_id").getAsString();
            create.getAsJsonObject("message_data").get("text").getAsString();
        } catch (RuntimeException ex) {
            throw new TwitterError(400, 214, "event: invalid message_create.");
        }

        create.addProperty("sender_id", user(caller).get("id_str").getAsString());
        create.getAsJsonObject("message_data").add("entities", entities());

        final JsonObject event = new JsonObject();

        event.addProperty("type", "message_create");
        event.addProperty("id", String.valueOf(_ids.incrementAndGet()));
        event.addProperty("created_timestamp", String.valueOf(System.currentTimeMillis()));
        event.add("message_create", create);
        _messages.add(event);

        final JsonObject ret = new JsonObject();

        ret.add("event", event);

        return ret;
    }

    private void stream(final HttpExchange exchange, final Map<String, String> params) throws IOException {
        // A request with neither track nor follow opens a stream that matches nothing; Twitter
        // refuses such a filter request.
        final Stream stream = new Stream(params.get("track"), params.get("follow"));

        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, 0);

        synchronized (this) {
            _streams.add(stream);
        }

        try (OutputStream out = exchange.getResponseBody()) {
            while (!_stopped) {
                final String line = stream._queue.poll(1, TimeUnit.SECONDS);

                out.write(((line != null ? line : "") + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException ex) {
            // the client went away
        } finally {
            synchronized (this) {
                _streams.remove(stream);
            }
        }
    }

    private static boolean holdsAll(final JsonObject tweet, final String words) {
        final String text = tweet.get("full_text").getAsString().toLowerCase(Locale.ROOT);

        // Words are matched as substrings, so "cat" matches "concat"; Twitter search and track
        // match whole words, and search reads operators such as OR, quotes, from: and -, which are
        // taken as plain words here.
        for (String word : words.toLowerCase(Locale.ROOT).trim().split("\\s+"))
            if (!text.contains(word))
                return false;

        return true;
    }

    private static JsonObject entities() {
        final JsonObject ret = new JsonObject();

        for (String name : new String[]{"hashtags", "symbols", "user_mentions", "urls"})
            ret.add(name, new JsonArray());

        return ret;
    }

    private static String date(final Date date) {
        final SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);

        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        return format.format(date);
    }

    private static void send(final HttpExchange exchange, final int status, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);

        // No x-rate-limit-* headers are sent, which Twitter adds to its REST answers.
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);

        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * An open filter stream and the tweets waiting to be sent on it.
     */
    private static final class Stream {
        private final List<String> _phrases = new ArrayList<>();
        private final List<String> _follow = new ArrayList<>();
        private final BlockingQueue<String> _queue = new LinkedBlockingQueue<>();

        Stream(final String track, final String follow) {
            if (track != null)
                for (String phrase : track.split(","))
                    if (!phrase.isBlank())
                        _phrases.add(phrase);

            if (follow != null)
                _follow.addAll(Arrays.asList(follow.split(",")));
        }

        boolean matches(final JsonObject tweet) {
            // Only tweets written by a followed id match; Twitter's follow also delivers retweets
            // of that user's tweets and replies to them.
            if (_follow.contains(tweet.getAsJsonObject("user").get("id_str").getAsString()))
                return true;

            for (String phrase : _phrases)
                if (holdsAll(tweet, phrase))
                    return true;

            return false;
        }
    }

    private static final class TwitterError extends Exception {
        private final int _status;
        private final int _code;

        TwitterError(final int status, final int code, final String message) {
            super(message);
            _status = status;
            _code = code;
        }
    }
}
