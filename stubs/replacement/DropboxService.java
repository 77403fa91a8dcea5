/*
 * Stand-in for the Dropbox API v2 (api.dropboxapi.com, content.dropboxapi.com) on the replacement
 * server, backed by ReplacementServer.folder("dropbox"): that folder is the signed-in test
 * account's Dropbox; paths are looked up case-insensitively, as Dropbox does. Sign-in is a plain
 * stand-in: oauth2/token turns any code into a new token for the one test account. Serves only the
 * calls the app makes, in the formats dropbox-core-sdk parses: files/list_folder (+ /continue,
 * paged), get_metadata, download, upload, copy, move, delete, create_folder, get_thumbnail, and
 * sharing/create_shared_link_with_settings, share_folder. A token it did not issue gets the
 * invalid_access_token answer (401); route errors come back as 409 with the route's error union.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Serves the Dropbox API v2 routes from one local folder, mapping each Dropbox path to a file by
 * case-insensitive name lookup and each file back to a metadata object. handle turns any code
 * posted to oauth2/token into a new token and checks the bearer token on every other route. It
 * reads the route argument from the Dropbox-API-Arg header on content routes or from the body
 * otherwise. Failures travel as ApiError carrying the route's error union.
 */
public final class DropboxService implements HttpHandler {
    public static final String ACCOUNT_ID = "dbid:AAreplacementTestAccount0000000000000";
    public static final String UID = "12345";
    /** Entries per list_folder page, small so that paging is always exercised. */
    public static final int PAGE_SIZE = 3;
    private static DropboxService installed;

    private final File root;
    /**
     * Issued tokens never expire here, unlike Dropbox short-lived access tokens.
     */
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextToken = new AtomicInteger(1);

    private DropboxService(File root) {
        this.root = root;
    }

    /** Routes the Dropbox API and content hosts here. */
    public static synchronized void install() throws IOException {
        if (installed != null) return;
        installed = new DropboxService(ReplacementServer.folder("dropbox"));
        ReplacementServer.route("api.dropboxapi.com", installed);
        ReplacementServer.route("content.dropboxapi.com", installed);
    }

    /** A failed route: HTTP status and the error union. */
    private static final class ApiError extends Exception {
        final int status;
        final JSONObject error;

        ApiError(int status, String summary, JSONObject error) {
            super(summary);
            this.status = status;
            this.error = error;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getPath();
        try {
            if (route.equals("/oauth2/token")) {
                token(exchange);
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                throw new ApiError(401, "invalid_access_token/", tag("invalid_access_token"));
            }
            String header = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
            boolean content = header != null;
            JSONObject arg = content ? new JSONObject(header) : new JSONObject(readText(exchange.getRequestBody()));
            switch (route) {
                // The page size is fixed and list_folder's limit and recursive arguments are
                // ignored; Dropbox takes a limit and can list recursively.
                case "/2/files/list_folder": sendJson(exchange, listFolder(arg.optString("path"), 0)); break;
                case "/2/files/list_folder/continue": listContinue(exchange, arg.getString("cursor")); break;
                case "/2/files/get_metadata": sendJson(exchange, metadata(lookup(arg.getString("path"), "path"))); break;
                case "/2/files/download": download(exchange, arg); break;
                case "/2/files/upload": sendJson(exchange, upload(exchange, arg)); break;
                case "/2/files/copy": sendJson(exchange, relocate(arg, true)); break;
                case "/2/files/move": sendJson(exchange, relocate(arg, false)); break;
                case "/2/files/delete": sendJson(exchange, delete(arg.getString("path"))); break;
                case "/2/files/create_folder": sendJson(exchange, createFolder(arg.getString("path"))); break;
                case "/2/files/get_thumbnail": thumbnail(exchange, arg); break;
                case "/2/sharing/create_shared_link_with_settings": sendJson(exchange, sharedLink(arg.getString("path"))); break;
                case "/2/sharing/share_folder": sendJson(exchange, shareFolder(arg.getString("path"))); break;
                default: throw new ApiError(404, "Unknown API function: " + route, null);
            }
        } catch (ApiError e) {
            sendError(exchange, e);
        } catch (JSONException e) {
            sendText(exchange, 400, "text/plain", "Error in call to API function: " + e.getMessage());
        }
    }

    /* sign-in: any code is accepted for the one test account */
    private void token(HttpExchange exchange) throws IOException, JSONException, ApiError {
        String form = readText(exchange.getRequestBody());
        String code = null;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals("code"))
                code = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
        }
        if (code == null || code.isEmpty()) {
            sendText(exchange, 400, "application/json", "{\"error\": \"invalid_request\", \"error_description\": \"No auth code\"}");
            return;
        }
        String token = "sl.replacement-" + nextToken.getAndIncrement() + "-" + Integer.toHexString(code.hashCode());
        tokens.add(token);
        JSONObject answer = new JSONObject();
        answer.put("access_token", token);
        answer.put("token_type", "bearer");
        answer.put("uid", UID);
        answer.put("account_id", ACCOUNT_ID);
        sendJson(exchange, answer);
    }

    /* paths */

    /** The file for a Dropbox path, matching each name case-insensitively; null when absent. */
    private File find(String path) {
        File file = root;
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            File next = null;
            String[] names = file.list();
            if (names != null) {
                for (String n : names) {
                    if (n.equalsIgnoreCase(name)) {
                        next = new File(file, n);
                        break;
                    }
                }
            }
            if (next == null) return null;
            file = next;
        }
        return file;
    }

    private File lookup(String path, String member) throws ApiError, JSONException {
        File file = path.isEmpty() ? null : find(path);
        if (file == null || file.equals(root))
            throw new ApiError(409, member + "/not_found/", union(member, tag("not_found")));
        return file;
    }

    /** Where a new item goes: the parent must exist, the name must not. */
    private File target(String path, String member) throws ApiError, JSONException {
        int slash = path.lastIndexOf('/');
        if (slash < 0 || slash == path.length() - 1)
            throw new ApiError(409, member + "/malformed_path/", union(member, tag("malformed_path")));
        File parent = find(path.substring(0, slash));
        if (parent == null || !parent.isDirectory())
            throw new ApiError(409, member + "/not_found/", union(member, tag("not_found")));
        File existing = find(path);
        if (existing != null) {
            JSONObject conflict = tag("conflict");
            conflict.put("conflict", tag(existing.isDirectory() ? "folder" : "file"));
            throw new ApiError(409, member + "/conflict/", union(member, conflict));
        }
        return new File(parent, path.substring(slash + 1));
    }

    private String pathOf(File file) {
        String rel = root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        return "/" + rel;
    }

    /* metadata */

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private JSONObject metadata(File file) throws JSONException {
        String display = pathOf(file);
        JSONObject meta = new JSONObject();
        meta.put(".tag", file.isDirectory() ? "folder" : "file");
        meta.put("name", file.getName());
        meta.put("path_lower", display.toLowerCase(Locale.ROOT));
        meta.put("path_display", display);
        // The id is derived from the lower-cased path, so it changes when an item is moved or
        // renamed; Dropbox keeps an item's id across moves.
        meta.put("id", "id:" + Integer.toHexString(display.toLowerCase(Locale.ROOT).hashCode() & 0x7fffffff));
        if (!file.isDirectory()) {
            String modified = date(file.lastModified());
            meta.put("client_modified", modified);
            meta.put("server_modified", modified);
            meta.put("rev", String.format("%012x", file.lastModified()));
            meta.put("size", file.length());
            meta.put("is_downloadable", true);
        }
        return meta;
    }

    /* list_folder and its continuation; the cursor holds the folder and the next index */

    private JSONObject listFolder(String path, int start) throws ApiError, JSONException {
        File dir = path.isEmpty() ? root : find(path);
        if (dir == null)
            throw new ApiError(409, "path/not_found/", union("path", tag("not_found")));
        if (!dir.isDirectory())
            throw new ApiError(409, "path/not_folder/", union("path", tag("not_folder")));
        String[] names = dir.list();
        List<String> sorted = new ArrayList<>(Arrays.asList(names == null ? new String[0] : names));
        Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        JSONArray entries = new JSONArray();
        int end = Math.min(sorted.size(), start + PAGE_SIZE);
        for (int i = start; i < end; i++)
            entries.put(metadata(new File(dir, sorted.get(i))));
        JSONObject answer = new JSONObject();
        answer.put("entries", entries);
        // The cursor is only the folder path and an index, so continuing reads the folder again
        // from that index on, whereas a Dropbox cursor also reports the folder's later changes.
        String cursor = path + "\n" + end;
        answer.put("cursor", Base64.getUrlEncoder().encodeToString(cursor.getBytes(StandardCharsets.UTF_8)));
        answer.put("has_more", end < sorted.size());
        return answer;
    }

    private void listContinue(HttpExchange exchange, String cursor) throws IOException, ApiError, JSONException {
        String[] parts;
        try {
            parts = new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8).split("\n", 2);
            sendJson(exchange, listFolder(parts[0], Integer.parseInt(parts[1])));
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            throw new ApiError(409, "reset/", tag("reset"));
        }
    }

    /* content routes */

    private void download(HttpExchange exchange, JSONObject arg) throws IOException, ApiError, JSONException {
        File file = lookup(arg.getString("path"), "path");
        if (file.isDirectory())
            throw new ApiError(409, "path/not_file/", union("path", tag("not_file")));
        sendContent(exchange, metadata(file), Files.readAllBytes(file.toPath()));
    }

    private JSONObject upload(HttpExchange exchange, JSONObject arg) throws IOException, ApiError, JSONException {
        String path = arg.getString("path");
        Object mode = arg.opt("mode");
        // Only an overwrite mode replaces an existing file; autorename is ignored and update mode
        // acts like add, whereas Dropbox in update mode replaces a file whose rev matches.
        String modeTag = mode instanceof JSONObject ? ((JSONObject) mode).optString(".tag") : String.valueOf(mode);
        File file;
        try {
            file = target(path, "path");
        } catch (ApiError e) {
            File existing = find(path);
            if (existing == null || existing.isDirectory() || !"overwrite".equals(modeTag)) {
                // UploadError.path is an UploadWriteFailed struct: the write error sits in "reason"
                JSONObject error = tag("path");
                error.put("reason", e.error.getJSONObject("path"));
                error.put("upload_session_id", "none");
                throw new ApiError(409, e.getMessage(), error);
            }
            file = existing;
        }
        try (InputStream in = exchange.getRequestBody()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return metadata(file);
    }

    private void thumbnail(HttpExchange exchange, JSONObject arg) throws IOException, ApiError, JSONException {
        File file = lookup(arg.getString("path"), "path");
        BufferedImage image = file.isDirectory() ? null : ImageIO.read(file);
        if (image == null)
            throw new ApiError(409, "unsupported_extension/", tag("unsupported_extension"));
        Object size = arg.opt("size");
        String sizeTag = size instanceof JSONObject ? ((JSONObject) size).optString(".tag") : size == null ? "w64h64" : String.valueOf(size);
        int box = 64;
        if (sizeTag.matches("w\\d+h\\d+"))
            box = Integer.parseInt(sizeTag.substring(1, sizeTag.indexOf('h')));
        double scale = Math.min(1.0, Math.min((double) box / image.getWidth(), (double) box / image.getHeight()));
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        Object format = arg.opt("format");
        String formatTag = format instanceof JSONObject ? ((JSONObject) format).optString(".tag") : format == null ? "jpeg" : String.valueOf(format);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png".equals(formatTag) ? "png" : "jpeg", out);
        sendContent(exchange, metadata(file), out.toByteArray());
    }

    /* rpc routes */

    private JSONObject relocate(JSONObject arg, boolean copy) throws IOException, ApiError, JSONException {
        File from = lookup(arg.getString("from_path"), "from_lookup");
        File to = target(arg.getString("to_path"), "to");
        if (to.toPath().startsWith(from.toPath()))
            throw new ApiError(409, "cant_nest_shared_folder/", tag(copy ? "cant_copy_shared_folder" : "cant_nest_shared_folder"));
        if (copy)
            copyTree(from, to);
        else
            Files.move(from.toPath(), to.toPath());
        return metadata(to);
    }

    private static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdir();
            String[] names = from.list();
            if (names != null)
                for (String name : names)
                    copyTree(new File(from, name), new File(to, name));
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    private JSONObject delete(String path) throws IOException, ApiError, JSONException {
        File file = lookup(path, "path_lookup");
        JSONObject meta = metadata(file);
        deleteTree(file);
        return meta;
    }

    private static void deleteTree(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        Files.delete(file.toPath());
    }

    private JSONObject createFolder(String path) throws ApiError, JSONException {
        File dir = target(path, "path");
        dir.mkdir();
        return metadata(dir);
    }

    private JSONObject sharedLink(String path) throws ApiError, JSONException {
        File file = lookup(path, "path");
        JSONObject meta = metadata(file);
        meta.remove("path_display");
        meta.remove("is_downloadable");
        // Every call returns a link, even for an item that is already linked, where Dropbox
        // answers shared_link_already_exists.
        meta.put("url", "https://www.dropbox.com/s/" + meta.getString("id").substring(3) + "/" + file.getName() + "?dl=0");
        JSONObject permissions = new JSONObject();
        permissions.put("can_revoke", true);
        permissions.put("visibility_policies", new JSONArray());
        permissions.put("can_set_expiry", false);
        permissions.put("can_remove_expiry", false);
        permissions.put("allow_download", true);
        permissions.put("can_allow_download", false);
        permissions.put("can_disallow_download", false);
        permissions.put("allow_comments", false);
        permissions.put("team_restricts_comments", false);
        meta.put("link_permissions", permissions);
        return meta;
    }

    private JSONObject shareFolder(String path) throws ApiError, JSONException {
        File dir = lookup(path, "bad_path");
        if (!dir.isDirectory())
            throw new ApiError(409, "bad_path/is_file/", union("bad_path", tag("is_file")));
        JSONObject meta = metadata(dir);
        String id = meta.getString("id").substring(3);
        // The launch is always complete here; Dropbox may answer with an async_job_id instead.
        JSONObject launch = tag("complete");
        launch.put("access_type", tag("owner"));
        launch.put("is_inside_team_folder", false);
        launch.put("is_team_folder", false);
        launch.put("name", dir.getName());
        JSONObject policy = new JSONObject();
        policy.put("acl_update_policy", tag("owner"));
        policy.put("shared_link_policy", tag("anyone"));
        launch.put("policy", policy);
        launch.put("preview_url", "https://www.dropbox.com/scl/fo/" + id + "/" + dir.getName());
        launch.put("shared_folder_id", id.replaceAll("[^0-9]", "1"));
        launch.put("time_invited", date(System.currentTimeMillis()));
        launch.put("path_lower", meta.getString("path_lower"));
        return launch;
    }

    /* replies */

    private static JSONObject tag(String tag) throws JSONException {
        return new JSONObject().put(".tag", tag);
    }

    private static JSONObject union(String tag, JSONObject value) throws JSONException {
        return tag(tag).put(tag, value);
    }

    private static String readText(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** JSON for an HTTP header: anything outside printable ASCII escaped as \\uXXXX. */
    private static String headerJson(JSONObject json) {
        StringBuilder out = new StringBuilder();
        for (char c : json.toString().toCharArray()) {
            if (c < 0x20 || c > 0x7e) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }

    private static void sendContent(HttpExchange exchange, JSONObject result, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Dropbox-API-Result", headerJson(result));
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        sendText(exchange, 200, "application/json", json.toString());
    }

    private static void sendError(HttpExchange exchange, ApiError e) throws IOException {
        if (e.error == null) {
            sendText(exchange, e.status, "text/plain", e.getMessage());
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("error_summary", e.getMessage());
            body.put("error", e.error);
        } catch (JSONException impossible) {
            throw new IOException(impossible);
        }
        sendText(exchange, e.status, "application/json", body.toString());
    }

    private static void sendText(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("X-Dropbox-Request-Id", Long.toHexString(System.nanoTime()));
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
