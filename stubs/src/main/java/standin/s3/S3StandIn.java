// Local stand-in for the Amazon S3 and Google Cloud Storage (XML API) hosts, written for this project
// from the requests its storage transports send through their client library; not any vendor's code.
package standin.s3;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/**
 * An S3-style object store over HTTP (path-style addressing: /bucket/key) that keeps its buckets as
 * folders of a root folder and each object as the file at its key ("b/out/a.csv" is the file
 * root/b/out/a.csv; a key ending with "/" is a folder, and every folder is listed as such a folder
 * object, as if it had been put). Both the S3 and the Google Cloud Storage XML API clients are
 * served: headers are read with the x-amz- or the x-goog- prefix.
 * <p>
 * Operations: create and check a bucket; put, get, head, delete and copy an object; list a bucket
 * (prefix, delimiter, marker, max-keys); delete several objects (POST ?delete); multipart upload
 * (initiate, upload part, list parts, complete, abort). Requests must carry an Authorization
 * header; the signature is not checked. A body that does not match its Content-MD5 header is
 * refused. Object metadata is not kept.
 * <p>
 * Start: {@code java standin.s3.S3StandIn <port> <folder>}, or {@link #start(int, Path)} in-process.
 */
public class S3StandIn {
    private static final String NS = "http://s3.amazonaws.com/doc/2006-03-01/";
    private static final String UPLOADS = ".uploads";

    private final HttpServer _server;
    private final ExecutorService _executor;
    private final Path _root;

    private S3StandIn(final HttpServer server, final ExecutorService executor, final Path root) {
        _server = server;
        _executor = executor;
        _root = root;
    }

    /**
     * Starts a server on the loopback address.
     *
     * @param port the port, 0 for any free one
     * @param folder the folder that holds the buckets (created if missing)
     */
    public static S3StandIn start(final int port, final Path folder) throws IOException {
        final Path root = folder.toAbsolutePath().normalize();
        Files.createDirectories(root.resolve(UPLOADS));
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final ExecutorService executor = Executors.newCachedThreadPool();
        final S3StandIn standIn = new S3StandIn(server, executor, root);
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
            System.err.println("usage: S3StandIn <port> <folder>");
            System.exit(2);
        }
        final S3StandIn standIn = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("S3 stand-in on http://localhost:" + standIn.getPort() + "/ serving " + standIn._root);
    }

    /**
     * @return the port the server listens on
     */
    public int getPort() {
        return _server.getAddress().getPort();
    }

    /**
     * Stops the server.
     */
    public void stop() {
        _server.stop(0);
        _executor.shutdownNow();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final Request request = new Request(exchange);
            if (exchange.getRequestHeaders().getFirst("Authorization") == null)
                error(exchange, 403, "AccessDenied", "No Authorization header");
            else if (request.bucket.isEmpty())
                error(exchange, 400, "InvalidRequest", "Listing all buckets is not served");
            else if (!request.bucket.matches("[a-z0-9][a-z0-9._-]*"))
                error(exchange, 400, "InvalidBucketName", request.bucket);
            else if (request.key.isEmpty())
                bucket(exchange, request);
            else
                object(exchange, request);
        } catch (Exception ex) {
            error(exchange, 500, "InternalError", String.valueOf(ex));
        } finally {
            exchange.close();
        }
    }

    private void bucket(final HttpExchange exchange, final Request request) throws Exception {
        final Path dir = _root.resolve(request.bucket);
        // Only the query key delete is looked at on a bucket, so a GET with ?uploads, ?location or
        // ?versioning gets an object listing here, where S3 answers with that sub-resource
        // instead.
        final String method = exchange.getRequestMethod();
        if (method.equals("PUT")) {
            drain(exchange);
            Files.createDirectories(dir);
            send(exchange, 200, null);
        } else if (!Files.isDirectory(dir))
            error(exchange, 404, "NoSuchBucket", request.bucket);
        else if (method.equals("HEAD"))
            send(exchange, 200, null);
        else if (method.equals("GET"))
            send(exchange, 200, list(request.bucket, dir, request.query));
        else if (method.equals("POST") && request.query.containsKey("delete"))
            send(exchange, 200, deleteMany(dir, drain(exchange)));
        else
            error(exchange, 405, "MethodNotAllowed", method);
    }

    private void object(final HttpExchange exchange, final Request request) throws Exception {
        final Path dir = _root.resolve(request.bucket);
        final Path file = dir.resolve(request.key);
        final String method = exchange.getRequestMethod();
        final String uploadId = request.query.get("uploadId");
        if (!Files.isDirectory(dir)) {
            drain(exchange);
            error(exchange, 404, "NoSuchBucket", request.bucket);
        } else if (!file.normalize().startsWith(dir))
            error(exchange, 400, "InvalidArgument", request.key);
        else if (method.equals("PUT") && uploadId != null)
            putPart(exchange, uploadId, request.query.get("partNumber"));
        else if (method.equals("PUT") && header(exchange, "copy-source") != null)
            copy(exchange, file, header(exchange, "copy-source"));
        else if (method.equals("PUT")) {
            final Path tmp = store(exchange);
            if (tmp == null) {
                error(exchange, 400, "BadDigest", request.key);
                return;
            }
            if (request.key.endsWith("/")) {
                Files.delete(tmp);
                Files.createDirectories(file);
            } else {
                Files.createDirectories(file.getParent());
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            exchange.getResponseHeaders().set("ETag", etag(file));
            send(exchange, 200, null);
        } else if (method.equals("POST") && request.query.containsKey("uploads")) {
            final String id = UUID.randomUUID().toString().replace("-", "");
            Files.createDirectories(_root.resolve(UPLOADS).resolve(id));
            send(exchange, 200, "<InitiateMultipartUploadResult xmlns=\"" + NS + "\"><Bucket>" + xml(request.bucket)
                    + "</Bucket><Key>" + xml(request.key) + "</Key><UploadId>" + id + "</UploadId>"
                    + "</InitiateMultipartUploadResult>");
        } else if (method.equals("POST") && uploadId != null)
            complete(exchange, request, file, uploadId);
        else if (method.equals("GET") && uploadId != null)
            listParts(exchange, request, uploadId);
        else if (method.equals("DELETE") && uploadId != null) {
            // An upload id that is not there is answered 204 here as well; S3 answers NoSuchUpload
            // with 404.
            deleteTree(upload(uploadId));
            send(exchange, 204, null);
        } else if (method.equals("DELETE")) {
            delete(dir, file);
            send(exchange, 204, null);
        } else if (!Files.exists(file) || (Files.isDirectory(file) != request.key.endsWith("/")))
            error(exchange, 404, "NoSuchKey", request.key);
        else if (method.equals("GET") || method.equals("HEAD"))
            get(exchange, file, method.equals("HEAD"));
        else
            error(exchange, 405, "MethodNotAllowed", method);
    }

    private void get(final HttpExchange exchange, final Path file, final boolean head) throws IOException {
        final boolean folder = Files.isDirectory(file);
        final long size = folder ? 0 : Files.size(file);
        final Headers headers = exchange.getResponseHeaders();
        headers.set("ETag", etag(file));
        headers.set("Last-Modified", httpDate(modified(file)));
        headers.set("Content-Type", "application/octet-stream");
        if (head) {
            headers.set("Content-Length", String.valueOf(size));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        // Range and If- headers are not read, so the whole file goes out with 200; S3 answers a
        // Range with 206 and a matching If-None-Match with 304.
        exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
        if (!folder)
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
    }

    private void copy(final HttpExchange exchange, final Path file, final String source) throws Exception {
        drain(exchange);
        final Request from = new Request(source.startsWith("/") ? source : "/" + source);
        final Path sourceFile = _root.resolve(from.bucket).resolve(from.key);
        if (from.key.isEmpty() || !sourceFile.normalize().startsWith(_root.resolve(from.bucket))
                || !Files.isRegularFile(sourceFile)) {
            error(exchange, 404, "NoSuchKey", from.key);
            return;
        }
        Files.createDirectories(file.getParent());
        // Copying an object onto itself succeeds here; S3 refuses that with 400 InvalidRequest
        // unless the request also changes metadata, storage class or encryption.
        if (!sourceFile.equals(file))
            Files.copy(sourceFile, file, StandardCopyOption.REPLACE_EXISTING);
        send(exchange, 200, "<CopyObjectResult xmlns=\"" + NS + "\"><LastModified>" + isoDate(modified(file))
                + "</LastModified><ETag>" + xml(etag(file)) + "</ETag></CopyObjectResult>");
    }

    private void putPart(final HttpExchange exchange, final String uploadId, final String partNumber)
            throws Exception {
        final Path upload = upload(uploadId);
        if (!Files.isDirectory(upload)) {
            drain(exchange);
            error(exchange, 404, "NoSuchUpload", uploadId);
            return;
        }
        // Any integer is taken as a part number, 0 and negatives too; S3 takes only 1 to 10,000.
        final Path part = upload.resolve(String.valueOf(Integer.parseInt(partNumber)));
        final Path tmp = store(exchange);
        if (tmp == null) {
            error(exchange, 400, "BadDigest", partNumber);
            return;
        }
        Files.move(tmp, part, StandardCopyOption.REPLACE_EXISTING);
        exchange.getResponseHeaders().set("ETag", etag(part));
        send(exchange, 200, null);
    }

    private void listParts(final HttpExchange exchange, final Request request, final String uploadId)
            throws IOException {
        final Path upload = upload(uploadId);
        if (!Files.isDirectory(upload)) {
            error(exchange, 404, "NoSuchUpload", uploadId);
            return;
        }
        final TreeSet<Integer> numbers = new TreeSet<>();
        try (Stream<Path> parts = Files.list(upload)) {
            parts.forEach(part -> numbers.add(Integer.valueOf(part.getFileName().toString())));
        }
        // max-parts and part-number-marker are not read and every part is listed at once; S3 pages
        // by max-parts, 1000 by default, and sets IsTruncated to match.
        final StringBuilder ret = new StringBuilder("<ListPartsResult xmlns=\"" + NS + "\"><Bucket>")
                .append(xml(request.bucket)).append("</Bucket><Key>").append(xml(request.key)).append("</Key><UploadId>")
                .append(xml(uploadId)).append("</UploadId><StorageClass>STANDARD</StorageClass>"
                        + "<PartNumberMarker>0</PartNumberMarker><MaxParts>10000</MaxParts><IsTruncated>false</IsTruncated>");
        for (Integer number : numbers) {
            final Path part = upload.resolve(number.toString());
            ret.append("<Part><PartNumber>").append(number).append("</PartNumber><LastModified>")
                    .append(isoDate(modified(part))).append("</LastModified><ETag>").append(xml(etag(part)))
                    .append("</ETag><Size>").append(Files.size(part)).append("</Size></Part>");
        }
        send(exchange, 200, ret.append("</ListPartsResult>").toString());
    }

    private void complete(final HttpExchange exchange, final Request request, final Path file, final String uploadId)
            throws Exception {
        final Path upload = upload(uploadId);
        final NodeList parts = parse(drain(exchange)).getElementsByTagName("PartNumber");
        if (!Files.isDirectory(upload)) {
            error(exchange, 404, "NoSuchUpload", uploadId);
            return;
        }
        final Path tmp = Files.createTempFile(_root.resolve(UPLOADS), "object", ".tmp");
        try (OutputStream out = Files.newOutputStream(tmp)) {
            // Parts are joined in the order the body names them, and only their existence is
            // checked; S3 also refuses parts out of ascending order (InvalidPartOrder), a part
            // ETag that does not match (InvalidPart) and parts other than the last under 5 MiB
            // (EntityTooSmall).
            for (int i = 0; i < parts.getLength(); i++) {
                final Path part = upload.resolve(String.valueOf(Integer.parseInt(parts.item(i).getTextContent().trim())));
                if (!Files.isRegularFile(part)) {
                    out.close();
                    Files.delete(tmp);
                    error(exchange, 400, "InvalidPart", part.getFileName().toString());
                    return;
                }
                Files.copy(part, out);
            }
        }
        Files.createDirectories(file.getParent());
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        deleteTree(upload);
        // The ETag sent is the MD5 of the whole object; S3 gives a completed multipart object the
        // MD5 of the parts' digests followed by a dash and the part count.
        send(exchange, 200, "<CompleteMultipartUploadResult xmlns=\"" + NS + "\"><Location>http://localhost:"
                + getPort() + "/" + xml(request.bucket) + "/" + xml(request.key) + "</Location><Bucket>"
                + xml(request.bucket) + "</Bucket><Key>" + xml(request.key) + "</Key><ETag>" + xml(etag(file))
                + "</ETag></CompleteMultipartUploadResult>");
    }

    private String deleteMany(final Path dir, final byte[] body) throws Exception {
        final NodeList keys = parse(body).getElementsByTagName("Key");
        final StringBuilder ret = new StringBuilder("<DeleteResult xmlns=\"" + NS + "\">");
        // The Quiet element is not read, so every deleted key is reported; S3 in quiet mode
        // reports only the errors.
        for (int i = 0; i < keys.getLength(); i++) {
            final String key = keys.item(i).getTextContent();
            final Path file = dir.resolve(key);
            // as S3 does, a key that is not there counts as deleted
            if (file.normalize().startsWith(dir) && !key.isEmpty()) {
                delete(dir, file);
                ret.append("<Deleted><Key>").append(xml(key)).append("</Key></Deleted>");
            } else
                ret.append("<Error><Key>").append(xml(key)).append("</Key><Code>InvalidArgument</Code>"
                        + "<Message>Invalid key</Message></Error>");
        }
        return ret.append("</DeleteResult>").toString();
    }

    /**
     * Deletes an object; a folder only when it is empty.
     */
    private static void delete(final Path dir, final Path file) throws IOException {
        if (Files.isDirectory(file)) {
            try (Stream<Path> files = Files.list(file)) {
                // S3 deletes the key "a/" alone even when other keys start with it; here a folder
                // that still holds files stays and keeps being listed as an object.
                if (files.findAny().isPresent())
                    return;
            }
        }
        if (!file.equals(dir))
            Files.deleteIfExists(file);
    }

    private String list(final String bucket, final Path dir, final Map<String, String> query) throws IOException {
        // Only the version 1 listing is answered: list-type=2, continuation-token and start-after
        // are not read, so a ListObjectsV2 call gets no KeyCount or NextContinuationToken.
        final String prefix = query.getOrDefault("prefix", "");
        final String delimiter = query.getOrDefault("delimiter", "");
        final String marker = query.getOrDefault("marker", "");
        // max-keys is used as given; S3 returns at most 1000 keys per page whatever is asked.
        final int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "1000"));

        final TreeSet<String> keys = new TreeSet<>();
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(path -> !path.equals(dir)).forEach(path -> keys.add(
                    dir.relativize(path).toString().replace('\\', '/') + (Files.isDirectory(path) ? "/" : "")));
        }

        final StringBuilder contents = new StringBuilder();
        final TreeSet<String> prefixes = new TreeSet<>();
        int count = 0;
        String last = null;
        boolean truncated = false;
        for (String key : keys.tailSet(marker, false)) {
            if (!key.startsWith(prefix))
                continue;
            final int at = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            final String common = at >= 0 ? key.substring(0, at + delimiter.length()) : null;
            if (common != null && prefixes.contains(common))
                continue;
            if (count == maxKeys) {
                truncated = true;
                break;
            }
            count++;
            if (common != null) {
                prefixes.add(common);
                last = common;
                continue;
            }
            final Path file = dir.resolve(key);
            contents.append("<Contents><Key>").append(xml(key)).append("</Key><LastModified>")
                    .append(isoDate(modified(file))).append("</LastModified><ETag>").append(xml(etag(file)))
                    .append("</ETag><Size>").append(Files.isDirectory(file) ? 0 : Files.size(file))
                    .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
            last = key;
        }

        final StringBuilder ret = new StringBuilder("<ListBucketResult xmlns=\"" + NS + "\"><Name>").append(xml(bucket))
                .append("</Name><Prefix>").append(xml(prefix)).append("</Prefix><Marker>").append(xml(marker))
                .append("</Marker>");
        if (truncated && last != null)
            ret.append("<NextMarker>").append(xml(last)).append("</NextMarker>");
        ret.append("<MaxKeys>").append(maxKeys).append("</MaxKeys>");
        if (!delimiter.isEmpty())
            ret.append("<Delimiter>").append(xml(delimiter)).append("</Delimiter>");
        ret.append("<IsTruncated>").append(truncated).append("</IsTruncated>").append(contents);
        for (String common : prefixes)
            ret.append("<CommonPrefixes><Prefix>").append(xml(common)).append("</Prefix></CommonPrefixes>");
        return ret.append("</ListBucketResult>").toString();
    }

    private Path upload(final String uploadId) {
        return _root.resolve(UPLOADS).resolve(uploadId.replaceAll("[^A-Za-z0-9]", ""));
    }

    /**
     * @return a temporary file with the request body, null (and no file) when the body does not
     * match the Content-MD5 header
     */
    private Path store(final HttpExchange exchange) throws IOException {
        final Path tmp = Files.createTempFile(_root.resolve(UPLOADS), "put", ".tmp");
        try (InputStream in = exchange.getRequestBody()) {
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
        }
        final String md5 = exchange.getRequestHeaders().getFirst("Content-MD5");
        if (md5 != null && !Base64.getEncoder().encodeToString(md5(tmp)).equals(md5.trim())) {
            Files.delete(tmp);
            return null;
        }
        return tmp;
    }

    private static void deleteTree(final Path dir) throws IOException {
        if (!Files.exists(dir))
            return;
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path path : (Iterable<Path>) files.sorted((a, b) -> b.compareTo(a))::iterator)
                Files.delete(path);
        }
    }

    private static byte[] drain(final HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    /**
     * @return the request header with the x-amz- or x-goog- prefix, null if absent
     */
    private static String header(final HttpExchange exchange, final String name) {
        final String amz = exchange.getRequestHeaders().getFirst("x-amz-" + name);
        return amz != null ? amz : exchange.getRequestHeaders().getFirst("x-goog-" + name);
    }

    private static org.w3c.dom.Document parse(final byte[] body) throws Exception {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body));
    }

    private static void send(final HttpExchange exchange, final int status, final String xml) throws IOException {
        exchange.getResponseHeaders().set("x-amz-request-id", Long.toHexString(System.nanoTime()));
        if (xml == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        final byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void error(final HttpExchange exchange, final int status, final String code, final String message)
            throws IOException {
        send(exchange, status, "<Error><Code>" + code + "</Code><Message>" + xml(message) + "</Message><RequestId>"
                + Long.toHexString(System.nanoTime()) + "</RequestId></Error>");
    }

    private static String etag(final Path file) throws IOException {
        final StringBuilder ret = new StringBuilder("\"");
        for (byte b : md5(file))
            ret.append(String.format("%02x", b));
        return ret.append('"').toString();
    }

    /**
     * @return the MD5 digest of a file, of nothing for a folder
     */
    private static byte[] md5(final Path file) throws IOException {
        try {
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            if (Files.isRegularFile(file))
                try (InputStream in = Files.newInputStream(file)) {
                    final byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) > 0; )
                        md5.update(buffer, 0, n);
                }
            return md5.digest();
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new IOException(ex);
        }
    }

    private static Date modified(final Path file) throws IOException {
        return new Date(Files.getLastModifiedTime(file).toMillis());
    }

    private static String isoDate(final Date date) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static String httpDate(final Date date) {
        final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static String xml(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String decode(final String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /**
     * The bucket, key and query of a request path ("/bucket/key?query").
     */
    private static final class Request {
        final String bucket;
        final String key;
        final Map<String, String> query = new HashMap<>();

        Request(final HttpExchange exchange) {
            this(exchange.getRequestURI().getRawPath()
                    + (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : ""));
        }

        Request(final String rawPathAndQuery) {
            final int q = rawPathAndQuery.indexOf('?');
            final String path = q >= 0 ? rawPathAndQuery.substring(0, q) : rawPathAndQuery;
            if (q >= 0)
                for (String pair : rawPathAndQuery.substring(q + 1).split("&")) {
                    final int eq = pair.indexOf('=');
                    if (!pair.isEmpty())
                        query.put(decode(eq >= 0 ? pair.substring(0, eq) : pair), eq >= 0 ? decode(pair.substring(eq + 1)) : "");
                }
            final String rest = path.startsWith("/") ? path.substring(1) : path;
            final int slash = rest.indexOf('/');
            bucket = decode(slash >= 0 ? rest.substring(0, slash) : rest);
            key = slash >= 0 ? decode(rest.substring(slash + 1)) : "";
        }
    }
}
