/*
 * Stand-in for the Google Drive API v2 (www.googleapis.com) on the replacement server. My Drive
 * is ReplacementServer.folder("drive"), the items shared with the user are in
 * folder("drive-shared") and trashed items go to folder("drive-trash"). A file named "*.gdoc"
 * stands for a native Google Docs file (no downloadUrl). Items get ids on first sight; "root" is
 * My Drive. Serves only the calls the app makes, in the JSON the Drive client and the app parse:
 * files list (q, paging), file get and media download (Range), children list, insert, copy,
 * trash, delete, metadata update (PUT), the resumable upload session and its resume, and the
 * thumbnail and icon links it hands out. Calls need a bearer token that issueToken() made (the
 * sign-in stand-in keeps it in the device's AccountManager); others get the 401 "Invalid
 * Credentials" answer.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public final class DriveService implements HttpHandler {
    public static final String FOLDER = "application/vnd.google-apps.folder";
    public static final String DOCUMENT = "application/vnd.google-apps.document";
    /** Items per list page when the caller gives no maxResults, small so paging is exercised. */
    public static final int PAGE_SIZE = 3;
    private static final String BASE = "https://www.googleapis.com";
    private static final String ROOT_ID = "0AReplacementRoot";
    private static DriveService installed;

    private final File myDrive, shared, trash;
    private final Map<String, File> byId = new HashMap<>();
    private final Map<File, String> idOf = new HashMap<>();
    /**
     * Issued tokens stay valid for the life of the process, whereas real Google access tokens
     * expire after about an hour.
     */
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger next = new AtomicInteger(1);
    private volatile int breakAfter = -1;

    private DriveService() throws IOException {
        myDrive = ReplacementServer.folder("drive");
        shared = ReplacementServer.folder("drive-shared");
        trash = ReplacementServer.folder("drive-trash");
        byId.put(ROOT_ID, myDrive);
        idOf.put(myDrive, ROOT_ID);
    }

    /** Routes www.googleapis.com here. */
    public static synchronized void install() throws IOException {
        if (installed != null) return;
        installed = new DriveService();
        ReplacementServer.route("www.googleapis.com", installed);
    }

    /** A new token that the service accepts, as the sign-in service would hand out. */
    public static String issueToken() {
        String token = "ya29.replacement-" + installed.next.getAndIncrement();
        installed.tokens.add(token);
        return token;
    }

    /**
     * The next resumable upload request keeps only its first {@code bytes} bytes and fails with
     * 503, as when the connection breaks; the session stays open for a resume.
     */
    public static void breakNextUploadAfter(int bytes) {
        installed.breakAfter = bytes;
    }

    private static final class ApiError extends Exception {
        final int status;
        final String reason;

        ApiError(int status, String reason, String message) {
            super(message);
            this.status = status;
            this.reason = reason;
        }
    }

    private static final class Session {
        String title;
        String parentId;
        long total;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (path.startsWith("/drive-thumbnail/") || path.startsWith("/drive-icon/")) {
                image(exchange, path);
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7)))
                throw new ApiError(401, "authError", "Invalid Credentials");
            if (path.equals("/upload/drive/v2/files") && "resumable".equals(query.get("uploadType"))) {
                if (method.equals("POST")) startSession(exchange);
                else if (method.equals("PUT")) putContent(exchange, query.get("upload_id"));
                else throw new ApiError(405, "methodNotAllowed", method);
                return;
            }
            if (!path.startsWith("/drive/v2/files")) throw new ApiError(404, "notFound", "Not Found");
            String[] parts = path.substring("/drive/v2/files".length()).split("/");
            // parts: "", id, edge
            String id = parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : null;
            String edge = parts.length > 2 ? parts[2] : null;
            if (id == null) {
                if (method.equals("GET")) sendJson(exchange, 200, list(query));
                else if (method.equals("POST")) sendJson(exchange, 200, insert(readJson(exchange)));
                else throw new ApiError(405, "methodNotAllowed", method);
            } else if (edge == null) {
                File file = lookup(id);
                if (method.equals("GET") && "media".equals(query.get("alt"))) media(exchange, file);
                else if (method.equals("GET")) sendJson(exchange, 200, resource(file));
                else if (method.equals("PUT") || method.equals("PATCH")) sendJson(exchange, 200, update(file, readJson(exchange)));
                else if (method.equals("DELETE")) delete(exchange, file);
                else throw new ApiError(405, "methodNotAllowed", method);
            } else if (edge.equals("children") && method.equals("GET")) {
                sendJson(exchange, 200, children(lookup(id), query));
            } else if (edge.equals("copy") && method.equals("POST")) {
                sendJson(exchange, 200, copy(lookup(id), readJson(exchange)));
            } else if (edge.equals("trash") && method.equals("POST")) {
                sendJson(exchange, 200, trash(lookup(id)));
            } else {
                throw new ApiError(404, "notFound", "Not Found");
            }
        } catch (ApiError e) {
            sendError(exchange, e);
        } catch (JSONException e) {
            sendError(exchange, new ApiError(400, "parseError", e.getMessage()));
        }
    }

    /* ids and resources */

    private synchronized String idOf(File file) {
        String id = idOf.get(file);
        if (id == null) {
            id = "1Rpl" + next.getAndIncrement();
            idOf.put(file, id);
            byId.put(id, file);
        }
        return id;
    }

    private synchronized void forget(File file) {
        String id = idOf.remove(file);
        if (id != null) byId.remove(id);
    }

    private synchronized void rename(File from, File to) {
        String id = idOf.remove(from);
        if (id != null) {
            idOf.put(to, id);
            byId.put(id, to);
        }
    }

    private synchronized File lookup(String id) throws ApiError {
        File file = byId.get(id.equals("root") ? ROOT_ID : id);
        if (file == null || !file.exists()) throw new ApiError(404, "notFound", "File not found: " + id);
        return file;
    }

    private static String mimeOf(File file) {
        if (file.isDirectory()) return FOLDER;
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".gdoc")) return DOCUMENT;
        String type = URLConnection.getFileNameMap().getContentTypeFor(name);
        return type == null ? "application/octet-stream" : type;
    }

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private JSONObject resource(File file) throws JSONException {
        String id = idOf(file);
        String mime = mimeOf(file);
        boolean isShared = file.getParentFile().equals(shared);
        JSONObject json = new JSONObject();
        json.put("kind", "drive#file");
        json.put("id", id);
        String title = file.equals(myDrive) ? "My Drive" : file.getName();
        if (mime.equals(DOCUMENT)) title = title.substring(0, title.length() - 5);
        json.put("title", title);
        json.put("mimeType", mime);
        json.put("modifiedDate", date(file.lastModified()));
        // createdDate repeats the modification time, unlike Drive, which reports when the item was
        // created.
        json.put("createdDate", date(file.lastModified()));
        json.put("editable", !isShared);
        json.put("shared", isShared);
        JSONObject labels = new JSONObject();
        labels.put("trashed", file.getParentFile().equals(trash));
        json.put("labels", labels);
        JSONArray parents = new JSONArray();
        File parent = file.getParentFile();
        if (parent.equals(myDrive) || parent.toPath().startsWith(myDrive.toPath()))
            parents.put(new JSONObject().put("kind", "drive#parentReference").put("id", idOf(parent)).put("isRoot", parent.equals(myDrive)));
        json.put("parents", parents);
        json.put("iconLink", BASE + "/drive-icon/" + mime.replace('/', '-'));
        if (!file.isDirectory() && !mime.equals(DOCUMENT)) {
            json.put("originalFilename", file.getName());
            json.put("fileSize", Long.toString(file.length()));
            json.put("downloadUrl", BASE + "/drive/v2/files/" + id + "?alt=media");
            if (mime.startsWith("image/"))
                json.put("thumbnailLink", BASE + "/drive-thumbnail/" + id);
        }
        return json;
    }

    /* queries: "'id' in parents", "mimeType = / != 'x'", "sharedWithMe", "title = 'x'", "trashed = false", joined by "and" */

    private static final Pattern CLAUSE = Pattern.compile(
            "\\s*(?:'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|(mimeType|title|trashed)\\s*(!?=)\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(true|false))|(sharedWithMe))\\s*(?:and\\s+|$)");

    private List<File> select(File folder, String q) throws ApiError {
        List<String[]> tests = new ArrayList<>();
        boolean sharedWithMe = false;
        if (q != null && !q.trim().isEmpty()) {
            Matcher m = CLAUSE.matcher(q);
            int at = 0;
            while (at < q.length()) {
                if (!m.find(at) || m.start() != at) throw new ApiError(400, "invalid", "Invalid Value: q");
                if (m.group(1) != null) folder = lookup(unescape(m.group(1)));
                else if (m.group(6) != null) sharedWithMe = true;
                else tests.add(new String[] {m.group(2), m.group(3), m.group(4) != null ? unescape(m.group(4)) : m.group(5)});
                at = m.end();
            }
        }
        List<File> candidates = new ArrayList<>();
        if (sharedWithMe) addChildren(candidates, shared);
        else if (folder != null) addChildren(candidates, folder);
        else addTree(candidates, myDrive);
        List<File> out = new ArrayList<>();
        for (File file : candidates) {
            boolean ok = true;
            for (String[] t : tests) {
                String value;
                if (t[0].equals("mimeType")) value = mimeOf(file);
                else if (t[0].equals("title")) value = file.getName();
                else value = "false";
                ok &= t[1].equals("=") == value.equals(t[2]);
            }
            if (ok) out.add(file);
        }
        return out;
    }

    private static String unescape(String text) {
        return text.replace("\\'", "'").replace("\\\\", "\\");
    }

    private static void addChildren(List<File> out, File dir) {
        String[] names = dir.list();
        if (names == null) return;
        Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
        for (String name : names) out.add(new File(dir, name));
    }

    private static void addTree(List<File> out, File dir) {
        List<File> children = new ArrayList<>();
        addChildren(children, dir);
        for (File child : children) {
            out.add(child);
            if (child.isDirectory()) addTree(out, child);
        }
    }

    /** One page: items from pageToken on, and nextPageToken when more follow and fields allow it. */
    private JSONObject page(List<File> files, Map<String, String> query, boolean references) throws JSONException, ApiError {
        int start = 0;
        try {
            if (query.get("pageToken") != null) start = Integer.parseInt(query.get("pageToken"));
        } catch (NumberFormatException e) {
            throw new ApiError(400, "invalid", "Invalid Value: pageToken");
        }
        // maxResults is used as given, with no upper cap such as the real service applies.
        int size = query.get("maxResults") != null ? Integer.parseInt(query.get("maxResults")) : PAGE_SIZE;
        int end = Math.min(files.size(), start + size);
        JSONArray items = new JSONArray();
        for (int i = start; i < end; i++) {
            File file = files.get(i);
            if (references)
                items.put(new JSONObject().put("kind", "drive#childReference").put("id", idOf(file))
                        .put("childLink", BASE + "/drive/v2/files/" + idOf(file)));
            else
                items.put(resource(file));
        }
        JSONObject json = new JSONObject();
        json.put("kind", references ? "drive#childList" : "drive#fileList");
        json.put("items", items);
        String fields = query.get("fields");
        if (end < files.size() && (fields == null || fields.contains("nextPageToken")))
            json.put("nextPageToken", Integer.toString(end));
        return json;
    }

    private JSONObject list(Map<String, String> query) throws JSONException, ApiError {
        return page(select(null, query.get("q")), query, false);
    }

    private JSONObject children(File folder, Map<String, String> query) throws JSONException, ApiError {
        if (!folder.isDirectory()) throw new ApiError(404, "notFound", "File not found: " + idOf(folder));
        return page(select(folder, query.get("q")), query, true);
    }

    /* changes */

    private File parentOf(JSONObject body, File fallback) throws JSONException, ApiError {
        JSONArray parents = body.optJSONArray("parents");
        if (parents == null || parents.length() == 0) return fallback;
        File parent = lookup(parents.getJSONObject(0).getString("id"));
        if (!parent.isDirectory()) throw new ApiError(400, "invalidParent", "Parent is not a folder");
        return parent;
    }

    private static File newChild(File parent, String title) throws ApiError {
        if (title == null || title.isEmpty() || title.contains("/")) throw new ApiError(400, "required", "Invalid title");
        File file = new File(parent, title);
        // Drive lets several items in one folder share a title and accepts titles with a slash;
        // here a second item with the same title gets 409 and a slash gets 400.
        if (file.exists()) throw new ApiError(409, "duplicate", "An item titled " + title + " already exists here");
        return file;
    }

    private JSONObject insert(JSONObject body) throws JSONException, ApiError, IOException {
        File file = newChild(parentOf(body, myDrive), body.optString("title"));
        if (FOLDER.equals(body.optString("mimeType"))) file.mkdir();
        else Files.write(file.toPath(), new byte[0]);
        return resource(file);
    }

    private JSONObject copy(File from, JSONObject body) throws JSONException, ApiError, IOException {
        if (from.isDirectory()) throw new ApiError(400, "fileNotCopyable", "Folders cannot be copied");
        File to = newChild(parentOf(body, from.getParentFile()), body.optString("title", "Copy of " + from.getName()));
        Files.copy(from.toPath(), to.toPath());
        return resource(to);
    }

    private JSONObject update(File file, JSONObject body) throws JSONException, ApiError, IOException {
        if (file.equals(myDrive)) throw new ApiError(403, "insufficientFilePermissions", "My Drive cannot be changed");
        File parent = parentOf(body, file.getParentFile());
        String title = body.optString("title", file.getName());
        File to = new File(parent, title);
        if (!to.equals(file)) {
            if (parent.toPath().startsWith(file.toPath())) throw new ApiError(400, "invalidParent", "A folder cannot go into itself");
            to = newChild(parent, title);
            Files.move(file.toPath(), to.toPath());
            renameTree(file, to);
        }
        return resource(to);
    }

    private void renameTree(File from, File to) {
        String[] names = to.list();
        if (names != null)
            for (String name : names) renameTree(new File(from, name), new File(to, name));
        rename(from, to);
    }

    private JSONObject trash(File file) throws JSONException, ApiError, IOException {
        if (file.equals(myDrive)) throw new ApiError(403, "insufficientFilePermissions", "My Drive cannot be trashed");
        if (file.getParentFile().equals(trash)) return resource(file);
        // Trashing moves the item into the trash folder, so its parents list comes back empty;
        // Drive leaves a trashed item in place with its parents and only sets labels.trashed.
        File to = new File(trash, idOf(file) + " " + file.getName());
        Files.move(file.toPath(), to.toPath());
        renameTree(file, to);
        return resource(to);
    }

    private void delete(HttpExchange exchange, File file) throws IOException, ApiError {
        if (file.equals(myDrive)) throw new ApiError(403, "insufficientFilePermissions", "My Drive cannot be deleted");
        deleteTree(file);
        exchange.sendResponseHeaders(204, -1);
    }

    private void deleteTree(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children) deleteTree(child);
        Files.delete(file.toPath());
        forget(file);
    }

    /* content */

    private void media(HttpExchange exchange, File file) throws IOException, ApiError {
        if (file.isDirectory() || mimeOf(file).equals(DOCUMENT))
            throw new ApiError(403, "fileNotDownloadable", "Only files with binary content can be downloaded");
        byte[] data = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        exchange.getResponseHeaders().set("Content-Type", mimeOf(file));
        if (m != null && m.matches()) {
            long first = Long.parseLong(m.group(1));
            long last = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
            if (first >= data.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + data.length);
            sendBytes(exchange, 206, Arrays.copyOfRange(data, (int) first, (int) last + 1));
        } else {
            sendBytes(exchange, 200, data);
        }
    }

    private void startSession(HttpExchange exchange) throws IOException, JSONException, ApiError {
        JSONObject body = readJson(exchange);
        Session session = new Session();
        session.title = body.optString("title");
        session.parentId = idOf(parentOf(body, myDrive));
        String length = exchange.getRequestHeaders().getFirst("X-Upload-Content-Length");
        session.total = length == null ? -1 : Long.parseLong(length);
        String id = Integer.toString(next.getAndIncrement());
        sessions.put(id, session);
        exchange.getResponseHeaders().set("Location", BASE + "/upload/drive/v2/files?uploadType=resumable&upload_id=" + id);
        exchange.sendResponseHeaders(200, -1);
    }

    private void putContent(HttpExchange exchange, String uploadId) throws IOException, JSONException, ApiError {
        Session session = uploadId == null ? null : sessions.get(uploadId);
        if (session == null) throw new ApiError(404, "notFound", "No upload session " + uploadId);
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        if (range != null) {
            Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(range.trim());
            if (!m.matches()) throw new ApiError(400, "badContent", "Invalid Content-Range");
            start = Long.parseLong(m.group(1));
            session.total = Long.parseLong(m.group(3));
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        synchronized (session) {
            if (start > session.received.size())
                throw new ApiError(400, "badContent", "Content starts at " + start + " but " + session.received.size() + " bytes were received");
            byte[] kept = Arrays.copyOf(session.received.toByteArray(), (int) start);
            session.received.reset();
            session.received.write(kept);
            int cut = breakAfter;
            if (cut >= 0) {
                breakAfter = -1;
                session.received.write(body, 0, Math.min(cut, body.length));
                throw new ApiError(503, "backendError", "Connection broken after " + session.received.size() + " bytes");
            }
            session.received.write(body);
            if (session.total >= 0 && session.received.size() < session.total) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (session.received.size() - 1));
                exchange.sendResponseHeaders(308, -1);
                return;
            }
            File parent = lookup(session.parentId);
            File file = new File(parent, session.title);
            // a file of the same title is replaced (the folder store holds one item per title)
            if (file.isDirectory() || !file.exists()) file = newChild(parent, session.title);
            Files.write(file.toPath(), session.received.toByteArray());
            sessions.remove(uploadId);
            sendJson(exchange, 200, resource(file));
        }
    }

    private void image(HttpExchange exchange, String path) throws IOException, ApiError {
        BufferedImage out;
        if (path.startsWith("/drive-icon/")) {
            out = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.setColor(path.contains("folder") ? Color.GRAY : Color.BLUE);
            g.fillRect(0, 0, 16, 16);
            g.dispose();
        } else {
            File file = lookup(path.substring("/drive-thumbnail/".length()));
            BufferedImage image = file.isDirectory() ? null : ImageIO.read(file);
            if (image == null) throw new ApiError(404, "notFound", "No thumbnail");
            double scale = Math.min(1.0, 220.0 / Math.max(image.getWidth(), image.getHeight()));
            int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
            out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.drawImage(image, 0, 0, w, h, null);
            g.dispose();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "png", bytes);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        sendBytes(exchange, 200, bytes.toByteArray());
    }

    /* plumbing */

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static JSONObject readJson(HttpExchange exchange) throws IOException, JSONException {
        boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        try (InputStream in = gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        sendBytes(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendError(HttpExchange exchange, ApiError e) throws IOException {
        try {
            JSONObject detail = new JSONObject().put("domain", "global").put("reason", e.reason).put("message", e.getMessage());
            if (e.status == 401) detail.put("locationType", "header").put("location", "Authorization");
            JSONObject error = new JSONObject();
            error.put("errors", new JSONArray(Collections.singletonList(detail)));
            error.put("code", e.status);
            error.put("message", e.getMessage());
            if (e.status == 401) exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\", error=invalid_token");
            sendJson(exchange, e.status, new JSONObject().put("error", error));
        } catch (JSONException impossible) {
            throw new IOException(impossible);
        }
    }
}
