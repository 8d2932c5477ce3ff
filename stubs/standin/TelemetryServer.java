/*
 * Stand-in for the telemetry server: a small HTTP server on 127.0.0.1. start() points the JVM's
 * http.proxyHost and http.proxyPort at it, so the app's own URL is kept and no request leaves the
 * machine. It records each "cmd=update" it gets, per id, and answers with all it holds for that id.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TelemetryServer {
    private final HttpServer server;
    private final Map<String, List<Map<String, String>>> updates = new ConcurrentHashMap<>();

    private TelemetryServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> q = new LinkedHashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String kv : query == null ? new String[0] : query.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8),
                        p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
            String id = q.remove("id");
            List<Map<String, String>> held = id == null ? List.of()
                    : updates.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>());
            if ("update".equals(q.remove("cmd")) && id != null)
                held.add(q);
            byte[] body = (held + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public static TelemetryServer start() throws IOException {
        TelemetryServer t = new TelemetryServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(t.server.getAddress().getPort()));
        return t;
    }

    /** The updates received for an id, oldest first, each without its cmd and id. */
    public List<Map<String, String>> updates(String id) {
        return new ArrayList<>(updates.getOrDefault(id, List.of()));
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
