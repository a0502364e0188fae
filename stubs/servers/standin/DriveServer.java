// Stand-in for the Google Drive API v2 (https://www.googleapis.com/drive/v2 and /upload/drive/v2) as
// util/GoogleDriveHelper calls it through the real google-api-services-drive client, whose requests the
// GoogleAccountCredential stand-in (stubs/src) sends here with "Authorization: Bearer <account name>".
// Listens at system property singbus.drive.url (default http://127.0.0.1:8732) and keeps the files of
// each account in memory. Serves files.get (ids, "root", "appDataFolder"), files.list (q: terms
// 'me' in owners, '<id>' in parents, title = / != '...', mimeType = / != '...', trashed = true/false
// joined by "and"; maxResults, default 100, and pageToken paging), files.insert (metadata only, or
// with media as the client sends it: a resumable upload, POST /upload/drive/v2/files), files.update
// with media (resumable, PUT /upload/drive/v2/files/<id>), files.patch (PATCH, or POST with
// X-HTTP-Method-Override as the client sends it), files.trash, and the media download at a file's
// downloadUrl (/drive/v2/files/<id>?alt=media). Answers give every field of a file (fields is not
// applied); an unknown id gives 404 with a Google JSON error body, a request without account 401.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Each request goes through one synchronized handler that finds the account by its bearer string,
 * looks the path's id up in that account's map and dispatches on the method; a resumable upload
 * keeps its bytes in a session until the last chunk, then takes the same metadata path as inserts
 * and patches.
 */
final class DriveServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String QUOTED = "'((?:[^'\\\\]|\\\\.)*)'";
    private static final Pattern TERM = Pattern.compile("\\s*(?:" + QUOTED + "\\s+in\\s+(parents|owners)|(title|mimeType)\\s*(!?=)\\s*"
            + QUOTED + "|trashed\\s*=\\s*(true|false))\\s*(?:and\\s|$)");

    private static final class Item {
        String id, title, mimeType, description;
        List<String> parents = new ArrayList<>();
        boolean trashed, hidden;
        long created = System.currentTimeMillis(), modified = created;
        byte[] content;
    }

    /** A resumable upload: the file it inserts (item null) or updates, its metadata and bytes so far. */
    private static final class Upload {
        Map<String, Item> files;
        Item item;
        JsonObject meta;
        String type;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private final String base;
    /** Per account: files by id, plus the aliases "root" and "appDataFolder" of its two hidden folders. */
    private final Map<String, Map<String, Item>> accounts = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();

    private DriveServer(String base) {
        this.base = base;
    }

    static String start() throws IOException {
        String base = System.getProperty("singbus.drive.url", "http://127.0.0.1:8732");
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(base).getPort()), 0);
        http.createContext("/", new DriveServer(base)::handle);
        http.start();
        return base;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = method != null ? method : ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            if (query.containsKey("upload_id")) {
                upload(ex, query.get("upload_id"));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ")) {
                error(ex, 401, "required", "Login Required");
                return;
            }
            // The bearer string is used as the account name without any check, so an unknown or
            // made-up token gets a fresh empty account here, where the real API answers 401 for a
            // token it cannot verify.
            Map<String, Item> files = account(auth.substring(7));
            boolean media = path.startsWith("/upload/drive/v2/files");
            String rest = media ? path.substring(22) : path.startsWith("/drive/v2/files") ? path.substring(15) : null;
            String[] parts = rest == null ? new String[0] : rest.split("/");
            Item item = parts.length > 1 ? files.get(parts[1]) : null;
            if (rest == null || parts.length > 3 || (parts.length == 3 && !"trash".equals(parts[2]))) {
                error(ex, 404, "notFound", "Not Found");
            } else if (parts.length > 1 && item == null) {
                error(ex, 404, "notFound", "File not found: " + parts[1]);
            } else if (media) {
                // Only resumable uploads are taken; the real API also accepts uploadType=media and
                // uploadType=multipart, which get 400 here.
                if (!"resumable".equals(query.get("uploadType"))) {
                    error(ex, 400, "badRequest", "Unsupported uploadType: " + query.get("uploadType"));
                    return;
                }
                Upload upload = new Upload();
                upload.files = files;
                upload.item = item;
                upload.meta = meta(ex);
                upload.type = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
                String id = UUID.randomUUID().toString();
                uploads.put(id, upload);
                ex.getResponseHeaders().set("Location", base + path + "?uploadType=resumable&upload_id=" + id);
                ex.sendResponseHeaders(200, -1);
            } else if (parts.length == 3 && "POST".equals(method)) {
                item.trashed = true;
                send(ex, 200, json(item, files));
            } else if (parts.length == 2 && "GET".equals(method) && "media".equals(query.get("alt"))) {
                if (item.content == null) {
                    error(ex, 400, "fileNotDownloadable", "Only files with binary content can be downloaded");
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", item.mimeType);
                ex.sendResponseHeaders(200, item.content.length == 0 ? -1 : item.content.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(item.content);
                }
            } else if (parts.length == 2 && "GET".equals(method)) {
                send(ex, 200, json(item, files));
            } else if (parts.length == 2 && "PATCH".equals(method)) {
                // Parents in the metadata and the addParents and removeParents query parameters
                // are ignored for an existing file, because apply reads parents only for a new
                // item, so a patch here cannot move a file as the real API can.
                apply(item, meta(ex), files);
                send(ex, 200, json(item, files));
            } else if (parts.length < 2 && "POST".equals(method)) {
                item = new Item();
                apply(item, meta(ex), files);
                send(ex, 200, json(item, files));
            } else if (parts.length < 2 && "GET".equals(method)) {
                list(ex, query, files);
            } else {
                error(ex, 405, "methodNotAllowed", method + " is not served here");
            }
        } catch (IllegalArgumentException e) {
            error(ex, 400, "invalid", e.getMessage());
        } finally {
            ex.close();
        }
    }

    private Map<String, Item> account(String name) {
        return accounts.computeIfAbsent(name, n -> {
            Map<String, Item> files = new LinkedHashMap<>();
            for (String alias : new String[] {"root", "appDataFolder"}) {
                Item folder = new Item();
                folder.id = UUID.randomUUID().toString().replace("-", "");
                folder.title = "root".equals(alias) ? "My Drive" : "Application Data";
                folder.mimeType = FOLDER;
                folder.hidden = true;
                files.put(alias, folder);
                files.put(folder.id, folder);
            }
            return files;
        });
    }

    /** Takes a chunk of a resumable upload and, once all bytes are in, inserts or updates its file. */
    private void upload(HttpExchange ex, String id) throws IOException {
        Upload upload = uploads.get(id);
        if (upload == null) {
            error(ex, 404, "notFound", "No upload session " + id);
            return;
        }
        upload.data.write(body(ex));
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? "*" : range.substring(range.indexOf('/') + 1);
        if (range != null && ("*".equals(total) || upload.data.size() < Long.parseLong(total))) {
            if (upload.data.size() > 0) {
                ex.getResponseHeaders().set("Range", "bytes=0-" + (upload.data.size() - 1));
            }
            ex.sendResponseHeaders(308, -1);
            return;
        }
        uploads.remove(id);
        Item item = upload.item != null ? upload.item : new Item();
        if (upload.item == null && !upload.meta.has("mimeType") && upload.type != null) {
            upload.meta.addProperty("mimeType", upload.type);
        }
        apply(item, upload.meta, upload.files);
        item.content = upload.data.toByteArray();
        send(ex, 200, json(item, upload.files));
    }

    /** Sets the fields the metadata names; a new item (no id) also gets its id, parents and content. */
    private void apply(Item item, JsonObject meta, Map<String, Item> files) {
        if (item.id == null) {
            for (JsonElement parent : meta.has("parents") ? meta.getAsJsonArray("parents") : new JsonArray()) {
                Item folder = files.get(parent.getAsJsonObject().get("id").getAsString());
                if (folder == null) {
                    // This reaches the client as a 400 "invalid" through the handler's catch,
                    // where the real API answers 404 notFound for a parent it cannot find.
                    throw new IllegalArgumentException("File not found: " + parent.getAsJsonObject().get("id").getAsString());
                }
                item.parents.add(folder.id);
            }
            if (item.parents.isEmpty()) {
                item.parents.add(files.get("root").id);
            }
            item.id = UUID.randomUUID().toString().replace("-", "");
            item.title = "Untitled";
            item.mimeType = "application/octet-stream";
            files.put(item.id, item);
        }
        if (meta.has("title")) {
            item.title = meta.get("title").getAsString();
        }
        if (meta.has("mimeType")) {
            item.mimeType = meta.get("mimeType").getAsString();
        }
        if (meta.has("description")) {
            item.description = meta.get("description").getAsString();
        }
        if (meta.has("labels") && meta.getAsJsonObject("labels").has("trashed")) {
            item.trashed = meta.getAsJsonObject("labels").get("trashed").getAsBoolean();
        }
        if (item.content == null && !FOLDER.equals(item.mimeType)) {
            item.content = new byte[0];
        }
        item.modified = System.currentTimeMillis();
    }

    private void list(HttpExchange ex, Map<String, String> query, Map<String, Item> files) throws IOException {
        String q = query.getOrDefault("q", "");
        List<Item> found = new ArrayList<>();
        for (Map.Entry<String, Item> entry : files.entrySet()) {
            Item item = entry.getValue();
            if (entry.getKey().equals(item.id) && !item.hidden && matches(item, q, files)) {
                found.add(item);
            }
        }
        int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int to = Math.min(found.size(), from + Integer.parseInt(query.getOrDefault("maxResults", "100")));
        JsonObject list = new JsonObject();
        list.addProperty("kind", "drive#fileList");
        JsonArray items = new JsonArray();
        for (Item item : found.subList(Math.min(from, to), to)) {
            items.add(json(item, files));
        }
        list.add("items", items);
        if (to < found.size()) {
            list.addProperty("nextPageToken", String.valueOf(to));
        }
        send(ex, 200, list);
    }

    /** Whether an item meets every term of a files.list query; a term not understood is a 400. */
    private static boolean matches(Item item, String q, Map<String, Item> files) {
        boolean all = true;
        Matcher m = TERM.matcher(q);
        for (int at = 0; at < q.length() && !q.substring(at).isBlank(); at = m.end()) {
            if (!m.region(at, q.length()).lookingAt()) {
                throw new IllegalArgumentException("Invalid query: " + q.substring(at));
            }
            // An "in owners" term sets no condition whatever owner it names, so 'someone else' in
            // owners still matches every file, while the real API filters by owner.
            if ("parents".equals(m.group(2))) {
                Item folder = files.get(unquote(m.group(1)));
                all &= folder != null && item.parents.contains(folder.id);
            } else if (m.group(3) != null) {
                String value = "title".equals(m.group(3)) ? item.title : item.mimeType;
                all &= unquote(m.group(5)).equals(value) == "=".equals(m.group(4));
            } else if (m.group(6) != null) {
                all &= item.trashed == Boolean.parseBoolean(m.group(6));
            }
        }
        return all;
    }

    private static String unquote(String value) {
        return value.replaceAll("\\\\(.)", "$1");
    }

    /**
     * Real file resources carry more fields, such as md5Checksum for binary files and the owners
     * list, which are absent from these answers.
     */
    private JsonObject json(Item item, Map<String, Item> files) {
        JsonObject file = new JsonObject();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", item.id);
        file.addProperty("title", item.title);
        file.addProperty("mimeType", item.mimeType);
        if (item.description != null) {
            file.addProperty("description", item.description);
        }
        // Apart from trashed, these labels are fixed values, so starring, hiding or viewing a file
        // never shows in answers, unlike the real API, whose labels follow the file's state.
        JsonObject labels = new JsonObject();
        labels.addProperty("starred", false);
        labels.addProperty("hidden", false);
        labels.addProperty("trashed", item.trashed);
        labels.addProperty("restricted", false);
        labels.addProperty("viewed", true);
        file.add("labels", labels);
        file.addProperty("createdDate", Instant.ofEpochMilli(item.created).toString());
        file.addProperty("modifiedDate", Instant.ofEpochMilli(item.modified).toString());
        JsonArray parents = new JsonArray();
        for (String id : item.parents) {
            JsonObject parent = new JsonObject();
            parent.addProperty("kind", "drive#parentReference");
            parent.addProperty("id", id);
            parent.addProperty("isRoot", id.equals(files.get("root").id));
            parents.add(parent);
        }
        file.add("parents", parents);
        if (item.content != null) {
            file.addProperty("downloadUrl", base + "/drive/v2/files/" + item.id + "?alt=media");
            file.addProperty("fileSize", String.valueOf(item.content.length));
        }
        return file;
    }

    private static JsonObject meta(HttpExchange ex) throws IOException {
        String text = new String(body(ex), StandardCharsets.UTF_8);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static void error(HttpExchange ex, int code, String reason, String message) throws IOException {
        JsonObject detail = new JsonObject();
        detail.addProperty("domain", "global");
        detail.addProperty("reason", reason);
        detail.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(detail);
        JsonObject error = new JsonObject();
        error.add("errors", errors);
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        send(ex, code, body);
    }

    private static void send(HttpExchange ex, int code, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
