// Local stand-in for the Azure Blob storage service (the remote host <account>.blob.core.windows.net),
// written for this project from the requests of the blob client library it uses; not an Azure product.
package standin.azure;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import standin.Forms;

/**
 * Blob service REST API on this machine, path style: {@code http://host:port/<account>/<container>/<blob>},
 * so a client's blob endpoint is {@code http://host:port/<account>}. Containers are folders
 * {@code <folder>/<account>/<container>}; a blob is a file there named by its URL-encoded blob name.
 * <p>
 * Operations: create container and its properties (HEAD); put blob, put block and put block list;
 * get blob (also a byte range) and its properties (HEAD); delete blob; copy blob (done at once); list
 * blobs with prefix and delimiter. Shared Key signatures are not checked; a request without an
 * Authorization header is refused.
 */
public class AzureBlobStandIn {
    private static final DateTimeFormatter RFC1123 = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);
    private static final Pattern BLOCK = Pattern.compile("<(Latest|Committed|Uncommitted)>([^<]*)</\\1>");

    private final Path _root;
    /** Uncommitted blocks by blob file, then by block id. */
    private final Map<Path, Map<String, byte[]>> _blocks = new ConcurrentHashMap<Path, Map<String, byte[]>>();

    private AzureBlobStandIn(final Path root) {
        _root = root;
    }

    /**
     * Starts the service.
     *
     * @param port   port on all local addresses, 0 for a free one
     * @param folder folder that keeps the containers
     * @return the running server; its address tells the port, stop(0) ends it
     */
    public static HttpServer start(final int port, final Path folder) throws IOException {
        final AzureBlobStandIn service = new AzureBlobStandIn(Files.createDirectories(folder).toAbsolutePath());
        final HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            try {
                service.handle(exchange);
            } catch (Exception ex) {
                service.error(exchange, 500, "InternalError", String.valueOf(ex));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /**
     * Arguments: port (default 10000) and folder (default ./azure-blobs).
     */
    public static void main(final String[] args) throws IOException {
        final HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 10000,
                Paths.get(args.length > 1 ? args[1] : "azure-blobs"));
        System.out.println("Azure Blob stand-in: blob endpoint http://localhost:" + server.getAddress().getPort()
                + "/<account>");
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final Map<String, String> query = Forms.parse(exchange.getRequestURI().getRawQuery());
        final String[] parts = exchange.getRequestURI().getPath().split("/", 4);

        if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
            error(exchange, 403, "AuthenticationFailed", "No Authorization header");
            return;
        }

        if (parts.length < 3 || parts[2].isEmpty()) {
            error(exchange, 400, "InvalidUri", "No container in " + exchange.getRequestURI());
            return;
        }

        final Path container = _root.resolve(parts[1]).resolve(parts[2]);

        if (parts.length < 4 || parts[3].isEmpty()) {
            if ("PUT".equals(method)) {
                if (Files.isDirectory(container))
                    error(exchange, 409, "ContainerAlreadyExists", "The specified container already exists.");
                else {
                    Files.createDirectories(container);
                    send(exchange, 201, properties(container, null), null);
                }
            } else if (!Files.isDirectory(container))
                error(exchange, 404, "ContainerNotFound", "The specified container does not exist.");
            else if ("GET".equals(method) && "list".equals(query.get("comp")))
                send(exchange, 200, Map.of("Content-Type", "application/xml"),
                        list(container, parts[2], query).getBytes(StandardCharsets.UTF_8));
            else if ("HEAD".equals(method))
                send(exchange, 200, properties(container, null), null);
            else
                error(exchange, 400, "UnsupportedHttpVerb", method + " on a container");
            return;
        }

        if (!Files.isDirectory(container)) {
            error(exchange, 404, "ContainerNotFound", "The specified container does not exist.");
            return;
        }

        final Path blob = container.resolve(URLEncoder.encode(parts[3], StandardCharsets.UTF_8));

        // Conditional headers such as If-Match and If-None-Match are ignored here, unlike the real
        // service, which checks them and can answer 412 or 304.
        switch (method) {
            case "PUT":
                put(exchange, blob, query);
                break;
            case "GET":
            case "HEAD":
                if (!Files.isRegularFile(blob))
                    error(exchange, 404, "BlobNotFound", "The specified blob does not exist.");
                else
                    get(exchange, blob);
                break;
            case "DELETE":
                if (!Files.deleteIfExists(blob))
                    error(exchange, 404, "BlobNotFound", "The specified blob does not exist.");
                else
                    send(exchange, 202, Map.of(), null);
                break;
            default:
                error(exchange, 400, "UnsupportedHttpVerb", method + " on a blob");
        }
    }

    private void put(final HttpExchange exchange, final Path blob, final Map<String, String> query) throws IOException {
        final byte[] body = exchange.getRequestBody().readAllBytes();
        final String copySource = exchange.getRequestHeaders().getFirst("x-ms-copy-source");

        if ("block".equals(query.get("comp"))) {
            _blocks.computeIfAbsent(blob, b -> new ConcurrentHashMap<String, byte[]>()).put(query.get("blockid"), body);
            send(exchange, 201, Map.of(), null);
        } else if ("blocklist".equals(query.get("comp"))) {
            final Map<String, byte[]> blocks = _blocks.getOrDefault(blob, Map.of());
            final ByteArrayOutputStream content = new ByteArrayOutputStream();
            final Matcher m = BLOCK.matcher(new String(body, StandardCharsets.UTF_8));

            while (m.find()) {
                // Committed, Uncommitted and Latest ids are all looked up among the uncommitted
                // blocks only, unlike the real service, which takes a Committed id, and a Latest
                // id that was not re-uploaded, from the blob's current block list.
                final byte[] block = blocks.get(m.group(2).trim());

                if (block == null) {
                    error(exchange, 400, "InvalidBlockList", "Block " + m.group(2) + " was not uploaded.");
                    return;
                }
                content.write(block);
            }
            Files.write(blob, content.toByteArray());
            _blocks.remove(blob);
            send(exchange, 201, properties(blob, null), null);
        } else if (copySource != null) {
            final String[] source = URI.create(copySource).getPath().split("/", 4);
            final Path from = source.length < 4 ? null : _root.resolve(source[1]).resolve(source[2])
                    .resolve(URLEncoder.encode(source[3], StandardCharsets.UTF_8));

            if (from == null || !Files.isRegularFile(from)) {
                error(exchange, 404, "CannotVerifyCopySource", "The specified blob does not exist.");
                return;
            }
            Files.copy(from, blob, StandardCopyOption.REPLACE_EXISTING);
            final Map<String, String> headers = properties(blob, null);
            headers.put("x-ms-copy-id", UUID.randomUUID().toString());
            headers.put("x-ms-copy-status", "success");
            send(exchange, 202, headers, null);
        } else if (query.get("comp") == null) {
            // Metadata headers (x-ms-meta-*) and the content type sent with the upload are not
            // stored here, unlike the real service, which keeps them and gives them back on get
            // and list.
            Files.write(blob, body);
            send(exchange, 201, properties(blob, null), null);
        } else
            error(exchange, 400, "UnsupportedQueryParameter", "comp=" + query.get("comp"));
    }

    private void get(final HttpExchange exchange, final Path blob) throws IOException {
        final byte[] content = Files.readAllBytes(blob);
        String range = exchange.getRequestHeaders().getFirst("x-ms-range");

        if (range == null)
            range = exchange.getRequestHeaders().getFirst("Range");

        // The content type is always application/octet-stream and the blob type always BlockBlob
        // here, whereas the real service returns the stored content type and the blob's own type.
        final Map<String, String> headers = properties(blob, "application/octet-stream");
        headers.put("x-ms-blob-type", "BlockBlob");
        headers.put("x-ms-lease-status", "unlocked");
        headers.put("x-ms-lease-state", "available");
        headers.put("Accept-Ranges", "bytes");

        if (range != null && range.startsWith("bytes=") && "GET".equals(exchange.getRequestMethod())) {
            final String[] bounds = range.substring(6).split("-", 2);
            final int from = Integer.parseInt(bounds[0]);
            final int to = bounds.length > 1 && !bounds[1].isEmpty() ?
                    Math.min(Integer.parseInt(bounds[1]), content.length - 1) : content.length - 1;

            headers.put("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
            send(exchange, 206, headers, Arrays.copyOfRange(content, from, Math.max(from, to + 1)));
        } else {
            headers.put("Content-Length", String.valueOf(content.length));
            send(exchange, 200, headers, content);
        }
    }

    private String list(final Path container, final String name, final Map<String, String> query) throws IOException {
        final String prefix = query.getOrDefault("prefix", "");
        final String delimiter = query.get("delimiter");
        final TreeMap<String, Path> items = new TreeMap<String, Path>();

        try (Stream<Path> files = Files.list(container)) {
            files.forEach(file -> {
                final String blob = URLDecoder.decode(file.getFileName().toString(), StandardCharsets.UTF_8);
                final int cut = delimiter == null || delimiter.isEmpty() ? -1 : blob.indexOf(delimiter, prefix.length());

                if (blob.startsWith(prefix))
                    items.put(cut < 0 ? blob : blob.substring(0, cut + delimiter.length()), cut < 0 ? file : null);
            });
        }

        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><EnumerationResults"
                + " ContainerName=\"" + xml(name) + "\"><Prefix>" + xml(prefix) + "</Prefix>"
                + (delimiter != null ? "<Delimiter>" + xml(delimiter) + "</Delimiter>" : "") + "<Blobs>");

        for (Map.Entry<String, Path> item : items.entrySet()) {
            if (item.getValue() == null) {
                xml.append("<BlobPrefix><Name>").append(xml(item.getKey())).append("</Name></BlobPrefix>");
                continue;
            }
            final Map<String, String> props = properties(item.getValue(), null);
            xml.append("<Blob><Name>").append(xml(item.getKey())).append("</Name><Properties><Last-Modified>")
                    .append(props.get("Last-Modified")).append("</Last-Modified><Etag>").append(props.get("ETag"))
                    .append("</Etag><Content-Length>").append(Files.size(item.getValue()))
                    .append("</Content-Length><Content-Type>application/octet-stream</Content-Type>")
                    .append("<BlobType>BlockBlob</BlobType><LeaseStatus>unlocked</LeaseStatus>")
                    .append("<LeaseState>available</LeaseState></Properties></Blob>");
        }

        // Every match comes in one response with an empty NextMarker, unlike the real service,
        // which returns at most 5000 items per page by default and gives a marker for the rest.
        return xml.append("</Blobs><NextMarker /></EnumerationResults>").toString();
    }

    /**
     * @return ETag and Last-Modified of a blob or container file, plus the content type if given
     */
    private static Map<String, String> properties(final Path file, final String contentType) throws IOException {
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        final long modified = Files.getLastModifiedTime(file).toMillis();

        // The ETag is built only from modification time and size, so two writes of equal size
        // within one clock tick give the same ETag, whereas the real service gives a new ETag on
        // every write.
        headers.put("ETag", "\"0x" + Long.toHexString(modified * 31 + Files.size(file)).toUpperCase() + "\"");
        headers.put("Last-Modified", RFC1123.format(Instant.ofEpochMilli(modified)));
        if (contentType != null)
            headers.put("Content-Type", contentType);

        return headers;
    }

    private void error(final HttpExchange exchange, final int status, final String code, final String message)
            throws IOException {
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("x-ms-error-code", code);
        headers.put("Content-Type", "application/xml");
        send(exchange, status, headers, "HEAD".equals(exchange.getRequestMethod()) ? null :
                ("<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>" + code + "</Code><Message>" + xml(message)
                        + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(final HttpExchange exchange, final int status, final Map<String, String> headers,
                             final byte[] body) throws IOException {
        headers.forEach(exchange.getResponseHeaders()::set);
        exchange.getResponseHeaders().set("x-ms-request-id", UUID.randomUUID().toString());
        exchange.getResponseHeaders().set("x-ms-version", Objects.requireNonNullElse(
                exchange.getRequestHeaders().getFirst("x-ms-version"), "2019-02-02"));

        if (body == null || "HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }

        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String xml(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
