// Stand-in for Appboy's server, on loopback port 18461. A run gives it in-app messages by posting
// a message JSON, such as {"type":"slideup","message":"Hi","extras":{"k":"v"}}, to /messages. The
// Appboy stand-in posts each of its events to /sdk/<event>; session_open and refresh get the
// waiting messages back as a JSON array, each message once.
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class AppboyServer {
    public static final int PORT = 18461;
    private static final List<String> messages = new ArrayList<>();
    private static final List<String> events = new ArrayList<>();
    private static HttpServer server;

    public static synchronized void start() throws IOException, InterruptedException {
        if (server != null) return;
        server = Loopback.bind(PORT);
        server.createContext("/", AppboyServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The events the SDK posted, each as "<event> <body>", oldest first. */
    public static synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String reply = "[]";
        synchronized (AppboyServer.class) {
            if (!exchange.getRequestMethod().equals("POST")) {
                status = 405;
            } else if (path.equals("/messages")) {
                messages.add(body);
                status = 201;
            } else if (path.startsWith("/sdk/")) {
                String event = path.substring(5);
                events.add(event + " " + body);
                if (event.equals("session_open") || event.equals("refresh")) {
                    reply = "[" + String.join(",", messages) + "]";
                    messages.clear();
                }
            } else {
                status = 404;
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
