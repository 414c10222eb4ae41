// Local stand-in for the Google Drive v3 API host, part of GoogleApiStandIn, written for this project
// from the requests its Drive transport sends through the Drive client library; not any vendor's code.
package standin.google;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Drive v3 files over a folder: every file and folder below it is a Drive entry whose id is its path
 * relative to the folder with "~" for "/" (folder "drive/team" is the shared folder with id "team", its
 * file "out/a.csv" has id "team~out~a.csv"; names holding "~" are not served). Served: files.list (q
 * made of "and"-joined terms {@code trashed = false}, {@code mimeType = / != '...'},
 * {@code name = '...'}, {@code '<id>' in parents}; pageSize, pageToken), files.get (metadata, or the
 * content with alt=media), files.create (metadata only, or with content by a resumable upload),
 * files.update with content (resumable upload), files.delete. One folder holds one entry of a name, so
 * creating an entry over an existing one replaces the file or reuses the folder. Nothing is trashed.
 */
final class DriveApi {
    static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern TERM = Pattern.compile(
            "\\s*(?:(trashed|mimeType|name)\\s*(=|!=)\\s*('(?:[^'\\\\]|\\\\.)*'|true|false)"
                    + "|'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents)\\s*(?:and\\b|$)", Pattern.CASE_INSENSITIVE);

    private final Path _root;
    private final Map<String, Upload> _uploads = new ConcurrentHashMap<>();
    private final AtomicLong _next = new AtomicLong();

    DriveApi(final Path root) {
        _root = root;
    }

    /**
     * A resumable upload in progress.
     */
    private static final class Upload {
        String fileId;
        JsonObject metadata;
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
    }

    void handle(final GoogleApiStandIn.Call call) throws IOException {
        if (call.path.startsWith("/upload/")) {
            if (call.query.containsKey("upload_id"))
                uploadPart(call);
            else if (!"resumable".equals(call.query.get("uploadType")))
                call.error(400, "Only uploadType=resumable is served");
            else if (call.method.equals("POST") && call.path.equals("/upload/drive/v3/files"))
                startUpload(call, null);
            else if (call.method.equals("PATCH") && call.path.startsWith("/upload/drive/v3/files/"))
                startUpload(call, fileId(call, "/upload/drive/v3/files/"));
            else
                call.error(404, "Not served: " + call.method + " " + call.path);
            return;
        }

        if (call.path.equals("/drive/v3/files")) {
            if (call.method.equals("GET"))
                list(call);
            else if (call.method.equals("POST"))
                call.json(200, metadata(create(call.json(), new byte[0])));
            else
                call.error(404, "Not served: " + call.method + " " + call.path);
            return;
        }

        final String id = call.path.startsWith("/drive/v3/files/") ? fileId(call, "/drive/v3/files/") : null;
        final Path path = id != null ? path(id) : null;
        if (id == null)
            call.error(404, "Not served: " + call.method + " " + call.path);
        else if (path == null)
            call.error(404, "File not found: " + id + ".");
        else if (call.method.equals("GET") && "media".equals(call.query.get("alt")))
            call.send(200, "application/octet-stream", Files.isDirectory(path) ? new byte[0] : Files.readAllBytes(path));
        else if (call.method.equals("GET"))
            call.json(200, metadata(path));
        else if (call.method.equals("DELETE")) {
            try (Stream<Path> walk = Files.walk(path)) {
                for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
                    Files.delete(p);
            }
            call.send(204, null, new byte[0]);
        } else
            call.error(404, "Not served: " + call.method + " " + call.path);
    }

    private static String fileId(final GoogleApiStandIn.Call call, final String prefix) {
        final String rest = call.path.substring(prefix.length());
        return rest.isEmpty() || rest.contains("/") ? null : GoogleApiStandIn.decodePath(rest);
    }

    private String id(final Path path) {
        return _root.relativize(path).toString().replace(path.getFileSystem().getSeparator(), "~");
    }

    /**
     * @return the existing file or folder of the id, null when there is none
     */
    private Path path(final String id) {
        if (GoogleApiStandIn.isNothing(id))
            return null;
        final Path path = _root.resolve(id.replace("~", "/")).normalize();
        return path.startsWith(_root) && !path.equals(_root) && Files.exists(path) ? path : null;
    }

    /**
     * The fields parameter is not read and every answer carries this full metadata, while the real
     * API gives only kind, id, name and mimeType unless fields asks for more.
     */
    private JsonObject metadata(final Path path) throws IOException {
        final boolean folder = Files.isDirectory(path);
        final JsonObject file = new JsonObject();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", id(path));
        file.addProperty("name", path.getFileName().toString());
        final String type = folder ? FOLDER : Files.probeContentType(path);
        file.addProperty("mimeType", type != null ? type : "application/octet-stream");
        if (!path.getParent().equals(_root)) {
            final JsonArray parents = new JsonArray();
            parents.add(id(path.getParent()));
            file.add("parents", parents);
        }
        file.addProperty("trashed", false);
        file.addProperty("modifiedTime", Instant.ofEpochMilli(Files.getLastModifiedTime(path).toMillis()).toString());
        if (!folder)
            file.addProperty("size", String.valueOf(Files.size(path)));
        return file;
    }

    private void list(final GoogleApiStandIn.Call call) throws IOException {
        final String q = call.query.getOrDefault("q", "");
        Predicate<Path> filter = p -> true;
        Path parent = null;
        final Matcher m = TERM.matcher(q);
        int at = 0;
        while (at < q.length() && m.find(at) && m.start() == at) {
            at = m.end();
            if (m.group(4) != null) {
                parent = path(unescape(m.group(4)));
                if (parent == null || !Files.isDirectory(parent)) {
                    call.error(404, "File not found: " + unescape(m.group(4)) + ".");
                    return;
                }
                continue;
            }
            final String field = m.group(1);
            final boolean equal = m.group(2).equals("=");
            final String value = m.group(3).startsWith("'") ? unescape(m.group(3).substring(1, m.group(3).length() - 1)) : m.group(3);
            final Predicate<Path> term;
            if (field.equalsIgnoreCase("trashed"))
                term = p -> !Boolean.parseBoolean(value);
            else if (field.equalsIgnoreCase("mimeType"))
                term = p -> {
                    try {
                        return metadata(p).get("mimeType").getAsString().equals(value);
                    } catch (IOException ex) {
                        return false;
                    }
                };
            else
                term = p -> p.getFileName().toString().equals(value);
            filter = filter.and(equal ? term : term.negate());
        }
        if (at < q.trim().length()) {
            call.error(400, "Invalid Value: the query term is not served: " + q.substring(at));
            return;
        }

        final List<Path> found;
        try (Stream<Path> entries = parent != null ? Files.list(parent) : Files.walk(_root).filter(p -> !p.equals(_root))) {
            found = entries.filter(filter).sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .collect(Collectors.toList());
        }
        final int size = Math.max(1, Math.min(1000, Integer.parseInt(call.query.getOrDefault("pageSize", "100"))));
        final int from = Integer.parseInt(call.query.getOrDefault("pageToken", "0"));
        final JsonArray files = new JsonArray();
        for (Path p : found.subList(Math.min(from, found.size()), Math.min(from + size, found.size())))
            files.add(metadata(p));
        final JsonObject answer = new JsonObject();
        answer.addProperty("kind", "drive#fileList");
        answer.addProperty("incompleteSearch", false);
        if (from + size < found.size())
            answer.addProperty("nextPageToken", String.valueOf(from + size));
        answer.add("files", files);
        call.json(200, answer);
    }

    private static String unescape(final String value) {
        return value.replaceAll("\\\\(.)", "$1");
    }

    /**
     * Creates (or replaces) the entry the metadata names in its first parent (else at the top).
     */
    private Path create(final JsonObject metadata, final byte[] content) throws IOException {
        final JsonElement parents = metadata.get("parents");
        final String parentId = parents != null && parents.isJsonArray() && parents.getAsJsonArray().size() > 0
                ? parents.getAsJsonArray().get(0).getAsString() : null;
        final Path parent = parentId != null ? path(parentId) : _root;
        if (parent == null || !Files.isDirectory(parent))
            throw new IllegalArgumentException("File not found: " + parentId + ".");
        final String name = metadata.has("name") ? metadata.get("name").getAsString() : "Untitled";
        final Path path = parent.resolve(name).normalize();
        if (!path.getParent().equals(parent) || name.contains("~"))
            throw new IllegalArgumentException("Invalid name: " + name);
        // The given mimeType only decides between folder and file here; a file's mimeType is later
        // probed by Files.probeContentType when its metadata is built, while Drive keeps the type
        // the client gave.
        if (metadata.has("mimeType") && FOLDER.equals(metadata.get("mimeType").getAsString()))
            Files.createDirectories(path);
        else
            Files.write(path, content);
        return path;
    }

    private void startUpload(final GoogleApiStandIn.Call call, final String fileId) throws IOException {
        if (fileId != null && path(fileId) == null) {
            call.error(404, "File not found: " + fileId + ".");
            return;
        }
        final Upload upload = new Upload();
        upload.fileId = fileId;
        upload.metadata = call.json();
        final String uploadId = String.valueOf(_next.incrementAndGet());
        _uploads.put(uploadId, upload);
        call.exchange.getResponseHeaders().set("Location", call.base() + call.path + "?uploadType=resumable&upload_id=" + uploadId);
        call.send(200, null, new byte[0]);
    }

    /**
     * Takes one chunk (Content-Range "bytes a-b/total", "bytes a-b/*" or "bytes *&#47;total"); answers 308
     * with the range received until the total is in, then stores the file and answers its metadata.
     */
    private void uploadPart(final GoogleApiStandIn.Call call) throws IOException {
        final Upload upload = _uploads.get(call.query.get("upload_id"));
        if (upload == null) {
            call.error(404, "No such upload: " + call.query.get("upload_id"));
            return;
        }
        final String range = call.exchange.getRequestHeaders().getFirst("Content-Range");
        long total = -1;
        synchronized (upload) {
            if (range != null) {
                final Matcher m = Pattern.compile("bytes\\s+(?:(\\d+)-\\d+|\\*)/(\\d+|\\*)").matcher(range);
                if (!m.matches() || (m.group(1) != null && Long.parseLong(m.group(1)) != upload.content.size())) {
                    call.error(400, "Bad Content-Range: " + range);
                    return;
                }
                total = m.group(2).equals("*") ? -1 : Long.parseLong(m.group(2));
            }
            upload.content.write(call.body());
            if (range != null && (total < 0 || upload.content.size() < total)) {
                if (upload.content.size() > 0)
                    call.exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.content.size() - 1));
                call.send(308, null, new byte[0]);
                return;
            }
        }
        _uploads.remove(call.query.get("upload_id"));
        final Path path;
        if (upload.fileId == null)
            path = create(upload.metadata, upload.content.toByteArray());
        else {
            final Path old = path(upload.fileId);
            if (old == null || Files.isDirectory(old)) {
                call.error(404, "File not found: " + upload.fileId + ".");
                return;
            }
            Files.write(old, upload.content.toByteArray());
            // Only the name is taken from update metadata; the addParents and removeParents
            // parameters, with which the real files.update moves a file, are not read.
            final String name = upload.metadata.has("name") ? upload.metadata.get("name").getAsString() : null;
            path = name == null || name.equals(old.getFileName().toString()) ? old : Files.move(old, old.resolveSibling(name));
        }
        call.json(200, metadata(path));
    }
}
