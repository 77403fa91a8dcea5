/*
 * Stand-in for the dynamic DNS update API at www.dnsdynamic.org that ConnectionStatusView calls
 * (GET /api?hostname=NAME with HTTP Basic credentials), served by ReplacementServer. Records
 * live in ReplacementServer.folder("dnsdynamic"), one file per host name holding
 * "user:password" and the address. The first update of a name claims it for its credentials;
 * later updates need the same credentials. Answers follow the usual update protocol: 401 without
 * credentials, "badauth", "notfqdn", "nochg ADDRESS" or "good ADDRESS", where ADDRESS is the
 * address the request came from.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public final class DdnsService implements HttpHandler {

    public static void install() {
        ReplacementServer.route("www.dnsdynamic.org", new DdnsService());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (!exchange.getRequestURI().getPath().equals("/api")) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        if (auth == null || !auth.startsWith("Basic ")) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        String credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
        String host = null;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith("hostname="))
                    host = URLDecoder.decode(pair.substring(9), "UTF-8");
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        String answer;
        if (credentials.indexOf(':') < 1) {
            answer = "badauth";
        } else if (host == null || host.indexOf('.') < 1 || host.contains("/") || host.startsWith(".")) {
            answer = "notfqdn";
        } else {
            answer = update(host, credentials, address);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static synchronized String update(String host, String credentials, String address) throws IOException {
        File record = new File(ReplacementServer.folder("dnsdynamic"), host);
        if (record.exists()) {
            String[] lines = new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8).split("\n");
            if (!lines[0].equals(credentials))
                return "badauth";
            if (lines.length > 1 && lines[1].equals(address))
                return "nochg " + address;
        }
        Files.write(record.toPath(), (credentials + "\n" + address + "\n").getBytes(StandardCharsets.UTF_8));
        return "good " + address;
    }
}
