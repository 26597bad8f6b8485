/*
 * Stand-in for the game's server and its lobby (JDK com.sun.net.httpserver) on the loopback hosts
 * and ports that baseUrl and lobbyUrl in src/main/assets/xmobile.config name: registers accounts,
 * checks login parameters, answers pages, reports and payment confirmations, and prints every request.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {

    /** Every request line received, in order. */
    public static final List<String> requests = shared("requests", new CopyOnWriteArrayList<>());
    private static final Map<String, String> accounts = shared("accounts", new ConcurrentHashMap<>());

    /** Kept in the system properties: each Robolectric sandbox loads this class again, but there is one server. */
    @SuppressWarnings("unchecked")
    private static <T> T shared(String name, T fresh) {
        return (T) System.getProperties().computeIfAbsent("host.GameServer." + name, key -> fresh);
    }

    /** Starts the server once per process. */
    public static synchronized void start() throws IOException {
        if (System.getProperty("host.GameServer.started") != null) return;
        Properties config = new Properties();
        try (FileReader reader = new FileReader("src/main/assets/xmobile.config")) {
            config.load(reader);
        }
        Set<InetSocketAddress> addresses = new LinkedHashSet<>();
        for (String key : new String[]{"baseUrl", "lobbyUrl"}) {
            URI url = URI.create(config.getProperty(key));
            for (InetAddress address : InetAddress.getAllByName(url.getHost())) {
                addresses.add(new InetSocketAddress(address, url.getPort()));
            }
        }
        for (InetSocketAddress address : addresses) {
            HttpServer server = HttpServer.create(address, 0);
            server.createContext("/", GameServer::handle);
            server.start();
        }
        System.setProperty("host.GameServer.started", "true");
    }

    /** Waits up to ten seconds for a request that contains text; returns it or null. */
    public static String awaitRequest(String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (String request : requests) {
                if (request.contains(text)) return request;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String line = exchange.getRequestMethod() + " " + uri;
        System.out.println("[game server] " + line);
        requests.add(line);
        Map<String, String> query = parseQuery(uri.getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            query.putAll(parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String path = uri.getPath();
        if ("Register".equals(query.get("action")) || path.equals("/player/register")) {
            String deviceId = UUID.randomUUID().toString();
            String salt = UUID.randomUUID().toString().replace("-", "");
            accounts.put(deviceId, salt);
            reply(exchange, 200, "{\"deviceId\":\"" + deviceId + "\",\"accessSalt\":\"" + salt + "\"}");
        } else if (!loggedIn(query)) {
            reply(exchange, 403, "not logged in");
        } else if (path.equals("/payment/confirm")) {
            reply(exchange, 200, "[[\"" + query.get("type") + "\",200,\"Payment confirmed|200\"]]");
        } else if (query.containsKey("action") || path.startsWith("/player/") || path.startsWith("/settings/")) {
            reply(exchange, 200, "OK");
        } else {
            reply(exchange, 200, "<html><body><h1>" + path + "</h1><p>Player " + query.get("deviceId")
                    + "</p></body></html>");
        }
    }

    private static boolean loggedIn(Map<String, String> query) {
        String salt = accounts.get(String.valueOf(query.get("deviceId")));
        return salt != null && md5(query.get("deviceId") + salt).equals(query.get("accessHash"));
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query == null) return values;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
