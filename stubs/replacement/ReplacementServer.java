/*
 * Stand-in for the internet services the app reaches (see README): one small HTTPS server on
 * 127.0.0.1:443 that routes each request by its Host header to the handler registered for that
 * host. The JVM reaches it through -Djdk.net.hosts.file=stubs/hosts and trusts its self-signed
 * certificate through -Djavax.net.ssl.trustStore (both set by the build and the start command).
 * Each service keeps its data in a folder of its own under one temporary directory.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer {
    private static final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    private static HttpsServer server;
    private static File data;

    private ReplacementServer() {}

    /** Starts the server once; the key store comes from -Dreplacement.keystore (password "changeit"). */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("replacement.keystore", "target/replacement.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ReplacementServer::dispatch);
        server.start();
    }

    /** Serves every request whose Host header names {@code host} with {@code handler}. */
    public static void route(String host, HttpHandler handler) {
        routes.put(host, handler);
    }

    /** The folder that backs one service, made on first use. */
    public static synchronized File folder(String service) throws IOException {
        if (data == null) data = Files.createTempDirectory("replacement").toFile();
        File dir = new File(data, service);
        dir.mkdirs();
        return dir;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.indexOf(':') > 0) host = host.substring(0, host.indexOf(':'));
        HttpHandler handler = host == null ? null : routes.get(host);
        // The JDK server can miss a request on a reused connection: every answer closes it.
        exchange.getResponseHeaders().set("Connection", "close");
        try {
            if (handler != null) {
                handler.handle(exchange);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }
}
