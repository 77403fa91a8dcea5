/*
 * Stand-in for the Facebook Graph API (graph.facebook.com) on the replacement server, backed by
 * ReplacementServer.folder("facebook"): each folder there is a user (its name is the user's name),
 * holding "albums/<album>/<photo files>" and "videos/<video files>"; every other user is a friend.
 * A photo's caption is its file name. Objects get numeric ids on first sight (the test user that
 * the login stand-in signs in as is pinned to its id). Serves only what the app asks for: a user's
 * albums, videos and friends, an album's photos, nested "edge.limit(n){fields}" previews, photo
 * upload (multipart "source"), album create, caption update, delete, and the picture and source
 * bytes behind the URLs it hands out. Every call needs an access_token; only the signed-in user's
 * own nodes can be changed (can_upload, can_delete); errors come back in the Graph "error" form.
 */
package replacement;

import com.facebook.login.LoginManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class GraphService implements HttpHandler {
    public static final String TEST_USER_NAME = "Test User";
    private static final String ALBUMS = "albums", VIDEOS = "videos";
    private static GraphService installed;

    private final File root;
    private final Map<String, File> byId = new HashMap<>();
    private final Map<File, String> idOf = new HashMap<>();
    private final AtomicLong nextId = new AtomicLong(200000000000001L);

    private GraphService(File root) {
        this.root = root;
    }

    /** Routes graph.facebook.com here and makes the test user's folders. */
    public static synchronized void install() throws IOException {
        if (installed != null) return;
        File root = ReplacementServer.folder("facebook");
        File user = new File(root, TEST_USER_NAME);
        new File(user, ALBUMS).mkdirs();
        new File(user, VIDEOS).mkdirs();
        installed = new GraphService(root);
        installed.assign(user, LoginManager.TEST_USER_ID);
        ReplacementServer.route("graph.facebook.com", installed);
    }

    /** The folder of the test user. */
    public static File testUserFolder() throws IOException {
        return new File(ReplacementServer.folder("facebook"), TEST_USER_NAME);
    }

    private static final class GraphError extends Exception {
        final int status, code;
        final String type;

        GraphError(int status, String message, String type, int code) {
            super(message);
            this.status = status;
            this.type = type;
            this.code = code;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, Object> params = parseQuery(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if ("POST".equals(method)) params.putAll(parseBody(exchange));
            // Any non-empty access_token passes, and nothing ties it to a user or an expiry time.
            // Graph API instead rejects an invalid or expired token with an OAuthException of code
            // 190, which this stub never sends.
            if (!(params.get("access_token") instanceof String) || ((String) params.get("access_token")).isEmpty())
                throw new GraphError(400, "An active access token must be used to query information about the current user.", "OAuthException", 2500);
            // The first path segment is looked up only among the numeric ids this stub has handed
            // out, and a third segment is refused. Graph API also accepts "me" and a leading
            // version segment such as "v2.0/<id>", but both of these get the unsupported-request
            // error here.
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            String edge = path.length > 1 ? path[1] : null;
            File node;
            synchronized (this) {
                node = byId.get(path[0]);
            }
            if (node == null || !node.exists() || path.length > 2)
                throw unsupported(method, path[0]);
            if (!"GET".equals(method) && !own(node))
                throw new GraphError(403, "(#200) Permissions error", "OAuthException", 200);
            String kind = kindOf(node);
            if ("GET".equals(method) && ("picture".equals(edge) || "source".equals(edge))) {
                sendFile(exchange, node, kind, edge);
                return;
            }
            Object answer;
            if ("GET".equals(method)) answer = get(exchange, node, kind, edge, (String) params.get("fields"));
            else if ("POST".equals(method)) answer = post(node, kind, edge, params);
            else if ("DELETE".equals(method) && edge == null) answer = delete(node, kind);
            else throw unsupported(method, path[0]);
            if (answer == null) throw unsupported(method, path[0]);
            send(exchange, 200, answer.toString());
        } catch (GraphError e) {
            sendError(exchange, e);
        } catch (JSONException e) {
            sendError(exchange, new GraphError(500, e.getMessage(), "GraphMethodException", 1));
        }
    }

    private static GraphError unsupported(String method, String id) {
        return new GraphError(400, "Unsupported " + method.toLowerCase() + " request. Object with ID '" + id
                + "' does not exist, cannot be loaded due to missing permissions, or does not support this operation.",
                "GraphMethodException", 100);
    }

    // ---- the tree ----

    private synchronized String idOf(File file) {
        String id = idOf.get(file);
        if (id == null) {
            id = Long.toString(nextId.getAndIncrement());
            assign(file, id);
        }
        return id;
    }

    private synchronized void assign(File file, String id) {
        String old = idOf.remove(file);
        if (old != null) byId.remove(old);
        byId.put(id, file);
        idOf.put(file, id);
    }

    /** Whether the file is in the folder of the signed-in user, the test user that every token names. */
    private synchronized boolean own(File file) {
        return file.toPath().startsWith(byId.get(LoginManager.TEST_USER_ID).toPath());
    }

    /** "user", "album", "photo", "video" or null, by where the file sits under the root. */
    private String kindOf(File file) {
        List<String> parts = new ArrayList<>();
        for (File f = file; f != null && !f.equals(root); f = f.getParentFile()) parts.add(0, f.getName());
        if (parts.size() == 1 && file.isDirectory()) return "user";
        if (parts.size() == 3 && parts.get(1).equals(ALBUMS) && file.isDirectory()) return "album";
        if (parts.size() == 4 && parts.get(1).equals(ALBUMS) && file.isFile()) return "photo";
        if (parts.size() == 3 && parts.get(1).equals(VIDEOS) && file.isFile()) return "video";
        return null;
    }

    private static List<File> entries(File dir, boolean folders) {
        File[] files = dir.listFiles();
        List<File> list = new ArrayList<>();
        if (files == null) return list;
        Arrays.sort(files);
        for (File f : files) if (f.isDirectory() == folders && !f.isHidden()) list.add(f);
        return list;
    }

    /** The children of one edge of a node, or null when the node has no such edge. */
    private List<File> edge(File node, String kind, String edge) {
        if ("user".equals(kind) && ALBUMS.equals(edge)) return entries(new File(node, ALBUMS), true);
        if ("user".equals(kind) && VIDEOS.equals(edge)) return entries(new File(node, VIDEOS), false);
        if ("user".equals(kind) && "friends".equals(edge)) {
            List<File> friends = entries(root, true);
            friends.remove(node);
            return friends;
        }
        if ("album".equals(kind) && "photos".equals(edge)) return entries(node, false);
        return null;
    }

    /** Every field of one object; edges are left to the "fields" selection. */
    private JSONObject describe(HttpExchange exchange, File node, String kind) throws JSONException {
        String id = idOf(node);
        String base = "https://" + hostOf(exchange) + "/" + id;
        JSONObject o = new JSONObject().put("id", id);
        switch (kind) {
        case "user":
            o.put("name", node.getName());
            break;
        case "album":
            o.put("name", node.getName()).put("count", entries(node, false).size()).put("can_upload", own(node));
            break;
        case "photo":
            // Here "link" points at the raw photo bytes on this server. On Graph API a photo's
            // link is its page on Facebook.
            o.put("name", node.getName()).put("can_delete", own(node)).put("link", base + "/source").put("picture", base + "/picture");
            break;
        case "video":
            o.put("title", node.getName()).put("source", base + "/source").put("picture", base + "/picture");
            break;
        }
        return o;
    }

    private static String hostOf(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null ? host : "graph.facebook.com";
    }

    // ---- reading ----

    private Object get(HttpExchange exchange, File node, String kind, String edge, String fields) throws JSONException {
        if (edge == null) return select(exchange, node, kind, fields);
        List<File> children = edge(node, kind, edge);
        if (children == null) return null;
        return list(exchange, children, fields, Integer.MAX_VALUE);
    }

    private JSONObject list(HttpExchange exchange, List<File> children, String fields, int limit) throws JSONException {
        JSONArray data = new JSONArray();
        for (File child : children) {
            if (data.length() == limit) break;
            data.put(select(exchange, child, kindOf(child), fields));
        }
        // The answer carries only "data", with no "paging" object. Graph API splits edge results
        // into pages with cursors and next/previous links. Here every child comes back in one
        // response unless a nested ".limit(n)" cuts the list short.
        return new JSONObject().put("data", data);
    }

    /**
     * The object with only "id" and the asked fields; an asked edge, "name.limit(n){fields}",
     * comes nested as {"data": [...]} and is left out when empty. No "fields" gives every field.
     */
    private JSONObject select(HttpExchange exchange, File node, String kind, String fields) throws JSONException {
        JSONObject all = describe(exchange, node, kind);
        if (fields == null || fields.isEmpty()) return all;
        JSONObject o = new JSONObject().put("id", all.get("id"));
        for (String field : splitFields(fields)) {
            String name = field, sub = null;
            int limit = Integer.MAX_VALUE;
            int brace = field.indexOf('{');
            if (brace >= 0 && field.endsWith("}")) {
                sub = field.substring(brace + 1, field.length() - 1);
                name = field.substring(0, brace);
            }
            int dot = name.indexOf(".limit(");
            if (dot >= 0 && name.endsWith(")")) {
                limit = Integer.parseInt(name.substring(dot + 7, name.length() - 1).trim());
                name = name.substring(0, dot);
            }
            name = name.trim();
            List<File> children = edge(node, kind, name);
            if (children != null) {
                if (!children.isEmpty()) o.put(name, list(exchange, children, sub, limit));
            } else if (all.has(name)) {
                o.put(name, all.get(name));
            }
        }
        return o;
    }

    /** Splits "a,b{c,d},e" at the commas outside braces and parentheses. */
    private static List<String> splitFields(String fields) {
        List<String> list = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < fields.length(); i++) {
            char c = fields.charAt(i);
            if (c == '{' || c == '(') depth++;
            else if (c == '}' || c == ')') depth--;
            else if (c == ',' && depth == 0) {
                list.add(fields.substring(start, i));
                start = i + 1;
            }
        }
        list.add(fields.substring(start));
        return list;
    }

    private void sendFile(HttpExchange exchange, File node, String kind, String edge) throws IOException, GraphError {
        // A photo is its own picture; a video has no picture to give.
        if (!("photo".equals(kind) || ("video".equals(kind) && "source".equals(edge))))
            throw unsupported("GET", idOf(node));
        byte[] bytes = Files.readAllBytes(node.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- writing ----

    private Object post(File node, String kind, String edge, Map<String, Object> params) throws JSONException, IOException, GraphError {
        if ("user".equals(kind) && ALBUMS.equals(edge)) {
            String name = text(params, "name");
            if (name == null) throw new GraphError(400, "(#100) The parameter name is required", "OAuthException", 100);
            File album = unique(new File(node, ALBUMS), name);
            if (!album.mkdirs()) throw new IOException("Cannot create " + album);
            return new JSONObject().put("id", idOf(album));
        }
        if ("album".equals(kind) && "photos".equals(edge)) {
            if (!(params.get("source") instanceof byte[]))
                throw new GraphError(400, "(#324) Requires upload file", "OAuthException", 324);
            String caption = text(params, "caption");
            File photo = unique(node, caption != null ? caption : "photo.jpg");
            Files.write(photo.toPath(), (byte[]) params.get("source"));
            String id = idOf(photo);
            return new JSONObject().put("id", id).put("post_id", idOf(node.getParentFile().getParentFile()) + "_" + id);
        }
        if (edge == null && !"user".equals(kind) && text(params, "caption") != null) {
            File renamed = unique(node.getParentFile(), text(params, "caption"));
            if (!node.renameTo(renamed)) throw new IOException("Cannot rename " + node);
            synchronized (this) {
                // Every id at or under the old path moves to the new one.
                String prefix = node.getPath();
                for (Map.Entry<File, String> e : new ArrayList<>(idOf.entrySet())) {
                    String path = e.getKey().getPath();
                    if (path.equals(prefix) || path.startsWith(prefix + File.separator)) {
                        idOf.remove(e.getKey());
                        assign(new File(renamed.getPath() + path.substring(prefix.length())), e.getValue());
                    }
                }
            }
            return new JSONObject().put("success", true);
        }
        return null;
    }

    private Object delete(File node, String kind) throws JSONException, IOException {
        if ("user".equals(kind)) return null;
        deleteTree(node);
        return new JSONObject().put("success", true);
    }

    private synchronized void deleteTree(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        Files.delete(file.toPath());
        String id = idOf.remove(file);
        if (id != null) byId.remove(id);
    }

    private static String text(Map<String, Object> params, String key) {
        Object value = params.get(key);
        return value instanceof String && !((String) value).trim().isEmpty() ? ((String) value).trim() : null;
    }

    /** A file named after the text (path characters dropped), " (2)" and so on added if taken. */
    private static File unique(File dir, String text) {
        String name = text.replaceAll("[/\\\\:*?\"<>|]", "_");
        if (name.startsWith(".")) name = "_" + name;
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 2; file.exists(); n++) file = new File(dir, stem + " (" + n + ")" + ext);
        return file;
    }

    // ---- HTTP ----

    private static Map<String, Object> parseQuery(String raw) {
        Map<String, Object> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** A form body: url-encoded, or multipart with file parts as byte[]. */
    private static Map<String, Object> parseBody(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/form-data"))
            return parseQuery(new String(body, StandardCharsets.ISO_8859_1));
        Map<String, Object> params = new HashMap<>();
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = attribute(headers, "name");
            if (name != null) {
                params.put(name, attribute(headers, "filename") != null ? content : new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return params;
    }

    private static String attribute(String headers, String key) {
        int i = headers.indexOf("; " + key + "=\"");
        if (i < 0) return null;
        int start = i + key.length() + 4;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void sendError(HttpExchange exchange, GraphError e) throws IOException {
        try {
            JSONObject error = new JSONObject().put("message", e.getMessage()).put("type", e.type).put("code", e.code)
                    .put("fbtrace_id", Long.toHexString(System.nanoTime()));
            send(exchange, e.status, new JSONObject().put("error", error).toString());
        } catch (JSONException impossible) {
            throw new IOException(impossible);
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
