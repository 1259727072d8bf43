// Stand-in for the game's message API, on loopback port 18462: a POST to
// /messages/<deliveryId>/feedback is recorded and answered 201 Created.
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MessageApiServer {
    public static final int PORT = 18462;
    private static final Pattern FEEDBACK = Pattern.compile("/messages/([^/]+)/feedback");
    private static final List<String> feedback = new ArrayList<>();
    private static HttpServer server;

    public static synchronized void start() throws IOException, InterruptedException {
        if (server != null) return;
        server = Loopback.bind(PORT);
        server.createContext("/", MessageApiServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The feedback received, each as "<deliveryId> <body>", oldest first. */
    public static synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher matcher = FEEDBACK.matcher(exchange.getRequestURI().getPath());
        int status = 404;
        if (!exchange.getRequestMethod().equals("POST")) {
            status = 405;
        } else if (matcher.matches()) {
            synchronized (MessageApiServer.class) {
                feedback.add(matcher.group(1) + " " + body);
            }
            System.out.println("message api: feedback " + matcher.group(1) + " " + body);
            status = 201;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
