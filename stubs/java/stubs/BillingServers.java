/*
 * Stand-ins for what the billing SDK talks to, all on 127.0.0.1; none of them is the real thing:
 * - the set-top box's middleware: port 8070 answers Interface.mfg?Key=BIMS_GAME_BOOT and BIMS_UIC
 *   from the map middleware, port 8200 answers Key=BMTogether for the box's user;
 * - the log collector: port 8087 answers 0 to POST /logup/<level>/<tagLevel>/<event>, prints
 *   each report and keeps it in received;
 * - the billing service, over HTTP and HTTPS (its own certificate, in sslContext, which a caller
 *   must trust itself): /config, the order query /query (unpaid unless markPaid named that
 *   sequenceId), the monthly inquiry /inquiry (not bought unless monthBought), the user centre's
 *   findUsers, and the game centre's package stubs/gamecenter.apk at /gamecenter.apk, in byte
 *   ranges when asked.
 * The game centre itself is a host program and is not stood in for here.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class BillingServers {
    public static final String UID = "stb-0001";
    public static final String OPR_UIDS = "opr-0001";
    /** The user centre's users: uid to userName. */
    static final Map<String, String> USERS = Collections.singletonMap(UID, "13800138000");

    public static final Map<String, String> middleware = Collections.synchronizedMap(new HashMap<String, String>());
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    static final Set<String> paid = Collections.synchronizedSet(new HashSet<String>());
    public static volatile boolean monthBought = false;
    public static SSLContext sslContext;
    public static String httpUrl;
    public static String httpsUrl;
    public static byte[] gameCenter;

    /** Starts them all once; later calls keep those running. */
    public static synchronized void start() throws Exception {
        if (httpUrl != null) {
            return;
        }
        gameCenter = Files.readAllBytes(new File("stubs/gamecenter.apk").toPath());
        HttpServer billing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpUrl = serve(billing, "http");
        sslContext = selfSigned();
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        httpsUrl = serve(secure, "https");
        middleware.put("BIMS_GAME_BOOT", httpUrl + "/config");
        middleware.put("BIMS_UIC", httpUrl);

        HttpServer box = HttpServer.create(new InetSocketAddress("127.0.0.1", 8070), 0);
        box.createContext("/Interface.mfg", exchange -> text(exchange, middleware.get(query(exchange).get("Key"))));
        box.start();
        HttpServer together = HttpServer.create(new InetSocketAddress("127.0.0.1", 8200), 0);
        together.createContext("/Interface.mfg", exchange -> text(exchange, "BMTogether".equals(query(exchange).get("Key"))
                ? "{\"uid\":\"" + UID + "\",\"together\":[{\"oprUids\":\"" + OPR_UIDS + "\"}]}" : null));
        together.start();
        HttpServer collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 8087), 0);
        collector.createContext("/logup/", exchange -> {
            String event = exchange.getRequestURI().getPath().substring("/logup/".length());
            String report = event + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("log collector got " + report);
            received.add(report);
            text(exchange, "0");
        });
        collector.start();
    }

    /** A test's own call: the order query answers that this sequenceId was paid. */
    public static void markPaid(String sequenceId) {
        paid.add(sequenceId);
    }

    private static String serve(HttpServer server, String scheme) throws Exception {
        final String base = scheme + "://127.0.0.1:" + server.getAddress().getPort();
        final String md5 = md5(gameCenter);
        server.createContext("/config", exchange -> text(exchange, "{\"result\":\"ORD-000\",\"sysConfig\":["
                + entry("GAME_CENTER_VER", "1.0") + "," + entry("GAME_CENTER_URL", base + "/gamecenter.apk") + ","
                + entry("GAME_CENTER_HEART_BEAT", "60s") + "," + entry("GAME_ORDER_QUERY_NEW", base + "/query") + ","
                + entry("GAME_APK_MD5", md5) + "," + entry("GAME_INQUIRY_URL", base + "/inquiry") + "]}"));
        server.createContext("/query", exchange -> text(exchange, paid.contains(query(exchange).get("sequenceId"))
                ? "{\"result\":\"ORD-000\",\"message\":\"支付成功\"}" : "{\"result\":\"ORD-101\",\"message\":\"未支付\"}"));
        server.createContext("/inquiry", exchange -> text(exchange, monthBought
                ? "{\"returncode\":\"0\",\"description\":\"鉴权成功，用户已购买\"}"
                : "{\"returncode\":\"400\",\"description\":\"鉴权失败，用户未购买\"}"));
        server.createContext("/example-uic-facade/userservice/2.0/findUsers", exchange -> {
            String user = USERS.get(query(exchange).get("uid"));
            text(exchange, "{\"data\":[" + (user == null ? "" : "{\"userName\":\"" + user + "\"}") + "]}");
        });
        server.createContext("/gamecenter.apk", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range == null) {
                    ContentServer.respond(exchange, gameCenter, "application/vnd.android.package-archive");
                    return;
                }
                String[] ends = range.substring("bytes=".length()).split("-");
                int from = Integer.parseInt(ends[0]);
                int to = Math.min(gameCenter.length - 1, Integer.parseInt(ends[1]));
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + gameCenter.length);
                exchange.sendResponseHeaders(206, to - from + 1);
                exchange.getResponseBody().write(gameCenter, from, to - from + 1);
                exchange.close();
            }
        });
        server.start();
        return base;
    }

    private static String entry(String key, String value) {
        return "{\"key\":\"" + key + "\",\"value\":\"" + value + "\"}";
    }

    private static void text(HttpExchange exchange, String body) throws IOException {
        ContentServer.respond(exchange, body == null ? null : body.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }

    static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** A key pair and certificate for 127.0.0.1 made by the JDK's keytool, trusted by this context alone. */
    private static SSLContext selfSigned() throws Exception {
        File file = File.createTempFile("billing-stub", ".p12");
        file.delete();
        char[] password = "stand-in".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "stand-in", "-alias", "stub",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2")
                .inheritIO().start();
        keytool.waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        file.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }
}
