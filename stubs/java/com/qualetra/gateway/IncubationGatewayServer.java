// Stand-in for the maker's incubation gateway: a plain HTTP server on loopback that answers the
// posts IncubationGatewayClient makes (register, login, events, user attributes) and keeps the
// users it registered, their events and attributes in memory. Events and attributes of any other
// platform user id (one of the game's own account, such as the engine's tracking id) are kept too.
package com.qualetra.gateway;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import loopback.Loopback;

public final class IncubationGatewayServer {
    /** The port the shipped flaresdk.json points at. */
    public static final int DEFAULT_PORT = 47213;
    private static final String TAG = "IncubationGateway";
    private static final Pattern PATH = Pattern.compile("/([^/]+)/(register|login|events|users/([^/]+)/attributes)");

    private final HttpServer server;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    /** Platform users that did not register here, by id. */
    private final Map<String, User> others = new ConcurrentHashMap<>();

    public static final class User {
        final String gameId;
        final String password;
        public final List<String> events = new CopyOnWriteArrayList<>();
        public final Map<String, Object> attributes = new ConcurrentHashMap<>();

        User(String gameId, String password) {
            this.gameId = gameId;
            this.password = password;
        }
    }

    private IncubationGatewayServer(int port) throws IOException, InterruptedException {
        server = Loopback.bind(port);
        server.createContext("/", this::handle);
        server.start();
        Log.i(TAG, "listening on " + baseUrl());
    }

    /** Starts on DEFAULT_PORT; null when that port stays taken. */
    public static IncubationGatewayServer start() {
        try {
            return start(DEFAULT_PORT);
        } catch (IOException | InterruptedException e) {
            Log.w(TAG, "cannot listen on port " + DEFAULT_PORT + ": " + e);
            return null;
        }
    }

    /** Port 0 picks a free port. */
    public static IncubationGatewayServer start(int port) throws IOException, InterruptedException {
        return new IncubationGatewayServer(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The registered user, else the platform user that events or attributes were kept for, or null. */
    public User user(String platformUserId) {
        return platformUserId == null ? null : users.getOrDefault(platformUserId, others.get(platformUserId));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
            if (!"POST".equals(exchange.getRequestMethod()) || !path.matches()) {
                reply(exchange, 404, null);
                return;
            }
            JsonElement body;
            try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                body = JsonParser.parseReader(in);
            }
            String gameId = path.group(1);
            switch (path.group(2)) {
                case "register":
                    register(exchange, gameId);
                    break;
                case "login":
                    login(exchange, gameId, body.getAsJsonObject());
                    break;
                case "events":
                    events(exchange, gameId, body.getAsJsonArray());
                    break;
                default:
                    attributes(exchange, gameId, path.group(3), body.getAsJsonArray());
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "bad request " + exchange.getRequestURI() + ": " + e);
            reply(exchange, 400, null);
        }
    }

    private void register(HttpExchange exchange, String gameId) throws IOException {
        String platformUserId = UUID.randomUUID().toString();
        String password = UUID.randomUUID().toString();
        users.put(platformUserId, new User(gameId, password));
        Log.i(TAG, "registered user " + platformUserId + " for game " + gameId);
        reply(exchange, 200, credentials(platformUserId, password));
    }

    private void login(HttpExchange exchange, String gameId, JsonObject request) throws IOException {
        String platformUserId = text(request, "platformUserId");
        User user = known(gameId, platformUserId);
        if (user == null || !user.password.equals(text(request, "password"))) {
            Log.i(TAG, "login refused for " + platformUserId);
            reply(exchange, 401, null);
            return;
        }
        Log.i(TAG, "logged in user " + platformUserId);
        reply(exchange, 200, credentials(platformUserId, user.password));
    }

    private void events(HttpExchange exchange, String gameId, JsonArray events) throws IOException {
        List<User> owners = new ArrayList<>();
        for (JsonElement event : events) {
            User user = owner(gameId, text(event.getAsJsonObject(), "platformUserId"));
            if (user == null) {
                reply(exchange, 404, null);
                return;
            }
            owners.add(user);
        }
        for (int i = 0; i < events.size(); i++) {
            JsonObject event = events.get(i).getAsJsonObject();
            owners.get(i).events.add(text(event, "eventName"));
            Log.i(TAG, "event " + event);
        }
        reply(exchange, 200, null);
    }

    private void attributes(HttpExchange exchange, String gameId, String platformUserId, JsonArray updates) throws IOException {
        User user = owner(gameId, platformUserId);
        if (user == null) {
            reply(exchange, 404, null);
            return;
        }
        for (JsonElement update : updates) {
            JsonObject attribute = update.getAsJsonObject();
            JsonElement value = attribute.get("value");
            user.attributes.put(text(attribute, "attribute"), value == null || value.isJsonNull() ? "" : new Gson().fromJson(value, Object.class));
        }
        Log.i(TAG, "attributes of " + platformUserId + ": " + updates);
        reply(exchange, 200, null);
    }

    private User known(String gameId, String platformUserId) {
        User user = platformUserId == null ? null : users.get(platformUserId);
        return user != null && user.gameId.equals(gameId) ? user : null;
    }

    /** A registered user of the game, else the game's own platform user under that id. */
    private User owner(String gameId, String platformUserId) {
        if (platformUserId == null || users.containsKey(platformUserId)) {
            return known(gameId, platformUserId);
        }
        User user = others.computeIfAbsent(platformUserId, id -> new User(gameId, null));
        return user.gameId.equals(gameId) ? user : null;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String credentials(String platformUserId, String password) {
        JsonObject user = new JsonObject();
        user.addProperty("platformUserId", platformUserId);
        user.addProperty("password", password);
        JsonObject credentials = new JsonObject();
        credentials.add("user", user);
        return credentials.toString();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
