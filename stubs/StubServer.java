/*
 * Stand-in for the maker's licence server and update server, which can't be had here.
 * Run on this machine:  java stubs/StubServer.java [port] [newestVersion]   (defaults 8765, 1.0)
 *
 *   POST /licence  refuses every request: HTTP 403 {"ok":false,"message":...}. It issues no code
 *                  (no signing key exists anywhere).
 *   GET  /update   {"version":<newestVersion>,"url":<download page>}, the newest version it was
 *                  started with.
 *
 * The app's licence_endpoint_url and update_check_url point at http://127.0.0.1:8765/... .
 * Tests may call start(port, version) and stop the returned server themselves.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class StubServer {

    private static final int DEFAULT_PORT = 8765;
    private static final String DEFAULT_VERSION = "1.0";
    private static final String REFUSAL = "Licence requests are not accepted by this stand-in server; no licence code is issued.";
    private static final String DOWNLOAD_URL = "https://example.com/cellartrace/download";

    private StubServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String version = args.length > 1 ? args[1] : DEFAULT_VERSION;
        start(port, version);
        System.out.println("Stand-in licence/update server on http://127.0.0.1:" + port
                + " (newest version " + version + "). Ctrl+C stops it.");
    }

    /** Starts the server on 127.0.0.1:port; the caller stops it with stop(0). */
    public static HttpServer start(int port, String newestVersion) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/licence", exchange -> {
            drain(exchange);
            System.out.println("licence request refused");
            answer(exchange, 403, "{\"ok\":false,\"message\":\"" + REFUSAL + "\"}");
        });
        server.createContext("/update", exchange -> {
            drain(exchange);
            answer(exchange, 200, "{\"version\":\"" + newestVersion + "\",\"url\":\"" + DOWNLOAD_URL + "\"}");
        });
        server.start();
        return server;
    }

    private static void drain(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
