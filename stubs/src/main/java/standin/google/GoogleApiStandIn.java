// Local stand-in for the Google API hosts (Drive v3, Sheets v4, Analytics Reporting v4, Analytics v3
// management, AdWords report download) and the OAuth2 token endpoint, written for this project from the
// requests its Google transports send through the Google client libraries; not any vendor's code.
package standin.google;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import standin.Forms;

/**
 * One local server for the Google APIs the project calls, all under one root URL, keeping the data in
 * sub-folders of a root folder:
 * <ul>
 * <li>{@code POST /token}: the OAuth2 token endpoint (refresh token and service-account JWT grants);
 * it hands out access tokens that every other call must carry as "Authorization: Bearer".</li>
 * <li>Drive v3 ({@code /drive/v3/files}, {@code /upload/drive/v3/files}): {@link DriveApi}, folder
 * {@code drive/}.</li>
 * <li>Sheets v4 ({@code /v4/spreadsheets/...}): {@link SheetsApi}, folder {@code sheets/}.</li>
 * <li>Analytics Reporting v4 ({@code /v4/reports:batchGet}, {@code /v4/userActivity:search}) and
 * Analytics v3 management ({@code /analytics/v3/management/...}): {@link AnalyticsApi}, folder
 * {@code analytics/}.</li>
 * <li>AdWords report download ({@code /api/adwords/reportdownload/...}): {@link AdsApi}, folder
 * {@code ads/}.</li>
 * </ul>
 * Authentication is not checked beyond that: the JWT signature of a service account and the client
 * secret are not verified.
 * <p>
 * Start: {@code java standin.google.GoogleApiStandIn <port> <folder>}, or {@link #start(int, Path)}
 * in-process.
 */
public class GoogleApiStandIn {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer _server;
    private final ExecutorService _executor;
    private final Path _root;
    private final Set<String> _tokens = ConcurrentHashMap.newKeySet();
    private final DriveApi _drive;
    private final SheetsApi _sheets;
    private final AnalyticsApi _analytics;
    private final AdsApi _ads;

    private GoogleApiStandIn(final HttpServer server, final ExecutorService executor, final Path root) {
        _server = server;
        _executor = executor;
        _root = root;
        _drive = new DriveApi(root.resolve("drive"));
        _sheets = new SheetsApi(root.resolve("sheets"));
        _analytics = new AnalyticsApi(root.resolve("analytics"));
        _ads = new AdsApi(root.resolve("ads"));
    }

    /**
     * Starts a server on the loopback address.
     *
     * @param port the port, 0 for any free one
     * @param root the folder that holds the data (its sub-folders are created if missing)
     */
    public static GoogleApiStandIn start(final int port, final Path root) throws IOException {
        for (String folder : new String[]{"drive", "sheets", "analytics", "ads"})
            Files.createDirectories(root.resolve(folder));
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final ExecutorService executor = Executors.newCachedThreadPool();
        final GoogleApiStandIn standIn = new GoogleApiStandIn(server, executor, root);
        server.createContext("/", standIn::handle);
        server.setExecutor(executor);
        server.start();
        return standIn;
    }

    /**
     * Starts a server until the process ends: arguments port and folder.
     */
    public static void main(final String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: GoogleApiStandIn <port> <folder>");
            System.exit(2);
        }
        final GoogleApiStandIn standIn = start(Integer.parseInt(args[0]), Paths.get(args[1]).toAbsolutePath());
        System.out.println("Google API stand-in on " + standIn.getUrl() + " (token endpoint " + standIn.getUrl()
                + "token) serving " + standIn._root);
    }

    /**
     * @return the port the server listens on
     */
    public int getPort() {
        return _server.getAddress().getPort();
    }

    /**
     * @return the root URL of the APIs, ending with "/"
     */
    public String getUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    /**
     * Stops the server.
     */
    public void stop() {
        _server.stop(0);
        _executor.shutdownNow();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        Call call = null;
        try {
            call = new Call(exchange);
            if (call.path.equals("/token"))
                token(call);
            else if (!authorized(call))
                call.error(401, "Request had invalid authentication credentials.");
            else if (call.path.startsWith("/drive/v3/") || call.path.startsWith("/upload/drive/v3/"))
                _drive.handle(call);
            else if (call.path.startsWith("/v4/spreadsheets/"))
                _sheets.handle(call);
            else if (call.path.startsWith("/v4/reports") || call.path.startsWith("/v4/userActivity")
                    || call.path.startsWith("/analytics/v3/"))
                _analytics.handle(call);
            else if (call.path.startsWith("/api/adwords/reportdownload/"))
                _ads.handle(call);
            else
                call.error(404, "Not served: " + call.method + " " + call.path);
        } catch (IllegalArgumentException | IllegalStateException | JsonParseException ex) {
            // bad values in the request (dates, ranges, JSON)
            if (call != null)
                call.error(400, ex.getMessage());
        } catch (Exception ex) {
            if (call != null)
                call.error(500, String.valueOf(ex));
        } finally {
            exchange.close();
        }
    }

    private boolean authorized(final Call call) {
        final String auth = call.exchange.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") && _tokens.contains(auth.substring(7).trim());
    }

    private void token(final Call call) throws IOException {
        final Map<String, String> form = Forms.parse(call.text());
        final String grant = form.get("grant_type");
        String clientId = form.get("client_id");
        final String basic = call.exchange.getRequestHeaders().getFirst("Authorization");
        if (clientId == null && basic != null && basic.startsWith("Basic "))
            clientId = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8);

        final String error;
        if ("refresh_token".equals(grant))
            error = isNothing(form.get("refresh_token")) || isNothing(clientId) ? "invalid_request" : null;
        else if ("urn:ietf:params:oauth:grant-type:jwt-bearer".equals(grant))
            error = form.get("assertion") == null || form.get("assertion").split("\\.").length != 3 ? "invalid_grant" : null;
        else
            error = "unsupported_grant_type";

        final JsonObject answer = new JsonObject();
        if (error != null) {
            answer.addProperty("error", error);
            call.json(400, answer);
            return;
        }
        final String token = "standin-" + UUID.randomUUID();
        _tokens.add(token);
        answer.addProperty("access_token", token);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", 3600);
        call.json(200, answer);
    }

    // ------------------------------------------------------------------ helpers for the APIs

    static boolean isNothing(final String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Decodes a percent-encoded path segment ("+" stays "+").
     */
    static String decodePath(final String value) {
        return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /**
     * A date of a report request: yyyy-MM-dd, "today", "yesterday" or "NdaysAgo".
     */
    static LocalDate date(final String value) {
        final String text = value.trim();
        if (text.equalsIgnoreCase("today"))
            return LocalDate.now();
        if (text.equalsIgnoreCase("yesterday"))
            return LocalDate.now().minusDays(1);
        if (text.matches("\\d+daysAgo"))
            return LocalDate.now().minusDays(Long.parseLong(text.substring(0, text.length() - 7)));
        try {
            return LocalDate.parse(text);
        } catch (DateTimeParseException ex) {
            throw new IllegalArgumentException("Invalid date: " + value);
        }
    }

    /**
     * Reads a CSV file (comma, double quotes) into rows of cells.
     */
    static List<List<String>> readCsv(final Path file) throws IOException {
        final String text = Files.readString(file, StandardCharsets.UTF_8);
        final List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        final StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else if (c == '"')
                    quoted = false;
                else
                    cell.append(c);
            } else if (c == '"')
                quoted = true;
            else if (c == ',') {
                row.add(cell.toString());
                cell.setLength(0);
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n')
                    i++;
                row.add(cell.toString());
                cell.setLength(0);
                if (!(row.size() == 1 && row.get(0).isEmpty()))
                    rows.add(row);
                row = new ArrayList<>();
            } else
                cell.append(c);
        }
        row.add(cell.toString());
        if (!(row.size() == 1 && row.get(0).isEmpty()))
            rows.add(row);
        return rows;
    }

    /**
     * One CSV line (without the line end), quoting cells that need it.
     */
    static String csvLine(final List<String> cells) {
        final StringBuilder line = new StringBuilder();
        for (String cell : cells) {
            if (line.length() > 0)
                line.append(',');
            final String value = cell == null ? "" : cell;
            line.append(value.matches(".*[,\"\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value);
        }
        return line.toString();
    }

    /**
     * One HTTP request and its answer.
     */
    static final class Call {
        final HttpExchange exchange;
        /**
         * The method, or the X-HTTP-Method-Override header the client sends for PATCH.
         */
        final String method;
        /**
         * The raw (still encoded) path, "//" written as "/".
         */
        final String path;
        final Map<String, String> query;
        private final byte[] _body;

        Call(final HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            final String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = override != null ? override.toUpperCase() : exchange.getRequestMethod().toUpperCase();
            // a target starting with "//" reads as an authority
            final URI uri = exchange.getRequestURI();
            path = ((uri.getScheme() == null && uri.getRawAuthority() != null ? "/" + uri.getRawAuthority() : "")
                    + uri.getRawPath()).replaceAll("/{2,}", "/");
            query = Forms.parse(exchange.getRequestURI().getRawQuery());
            final boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            _body = (gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()).readAllBytes();
        }

        byte[] body() {
            return _body;
        }

        String text() {
            return new String(_body, StandardCharsets.UTF_8);
        }

        /**
         * @return the body as a JSON object (empty when there is no body)
         */
        JsonObject json() {
            final String text = text().trim();
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }

        /**
         * @return "http://host:port" the client called
         */
        String base() {
            final String host = exchange.getRequestHeaders().getFirst("Host");
            return "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort());
        }

        void send(final int status, final String type, final byte[] data) throws IOException {
            if (type != null)
                exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }

        void json(final int status, final JsonElement json) throws IOException {
            send(status, "application/json; charset=UTF-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Answers a Google JSON error.
         */
        void error(final int status, final String message) throws IOException {
            final String[] names = status == 400 ? new String[]{"INVALID_ARGUMENT", "badRequest"}
                    : status == 401 ? new String[]{"UNAUTHENTICATED", "authError"}
                    : status == 403 ? new String[]{"PERMISSION_DENIED", "forbidden"}
                    : status == 404 ? new String[]{"NOT_FOUND", "notFound"}
                    : new String[]{"INTERNAL", "backendError"};
            final JsonObject item = new JsonObject();
            item.addProperty("message", message);
            item.addProperty("domain", "global");
            item.addProperty("reason", names[1]);
            final JsonObject error = new JsonObject();
            error.addProperty("code", status);
            error.addProperty("message", message);
            final JsonArray errors = new JsonArray();
            errors.add(item);
            error.add("errors", errors);
            error.addProperty("status", names[0]);
            final JsonObject answer = new JsonObject();
            answer.add("error", error);
            json(status, answer);
        }
    }
}
