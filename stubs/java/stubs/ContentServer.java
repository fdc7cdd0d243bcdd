/*
 * Stand-in for the app's content server, a game's server that is not rebuilt here: it serves the
 * plain files of a folder over HTTP on 127.0.0.1. With Config.SERVER_URL set to
 * http://127.0.0.1:<port>/hltz, stubs/content gives the app its version file
 * (hltz/version/server.example.version.json) and update package (hltz/version/server.example.2.apk);
 * a user edits the version file to try an update. Like the real server, it opens a session by
 * cookie. Pages under /iptv are the real server's part.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.UUID;

public class ContentServer {

    public static HttpServer start(final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!exchange.getRequestHeaders().containsKey("Cookie")) {
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID() + "; Path=/");
            }
            // UTF-8 bytes, and no charset named: the app decodes them itself
            respond(exchange, file.isFile() ? Files.readAllBytes(file.toPath()) : null, "application/octet-stream");
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers 200 with the body, or 404 when it is null. */
    static void respond(HttpExchange exchange, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
