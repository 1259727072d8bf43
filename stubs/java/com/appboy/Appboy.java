// Stand-in for the Appboy SDK's entry point (com.appboy.Appboy). It talks to the stand-in of
// Appboy's server (loopback.AppboyServer) at the string resource com_appboy_custom_endpoint:
// sessions, the user and the push token are posted to it from a worker thread, and the in-app
// messages it holds are fetched when a session opens or on request and handed to the subscribers
// on the main thread.
package com.appboy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.appboy.models.IInAppMessage;
import com.appboy.models.InAppMessageSlideup;
import com.appboy.support.AppboyLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Appboy {
    private static final String TAG = "Appboy";
    private static Appboy instance;
    private final String endpoint;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "appboy");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Consumer<IInAppMessage>> subscribers = new CopyOnWriteArrayList<>();
    private volatile String userId = "";

    private Appboy(Context context) {
        int id = context.getResources().getIdentifier("com_appboy_custom_endpoint", "string", context.getPackageName());
        endpoint = context.getString(id);
    }

    public static synchronized Appboy getInstance(Context context) {
        if (instance == null) {
            instance = new Appboy(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns nothing in this stub, while Appboy's openSession returns a boolean saying whether a
     * new session was opened.
     */
    public void openSession(Activity activity) {
        send("session_open", activity.getLocalClassName(), true);
    }

    public void closeSession(Activity activity) {
        send("session_close", activity.getLocalClassName(), false);
    }

    public void changeUser(String userId) {
        this.userId = userId;
        send("change_user", userId, false);
    }

    public void registerAppboyPushMessages(String token) {
        send("push_token", token, false);
    }

    public void requestInAppMessageRefresh() {
        send("refresh", "", true);
    }

    /**
     * Subscribers here are Consumers of the message itself; Appboy's method takes an
     * IEventSubscriber that receives an InAppMessageEvent.
     */
    public void subscribeToNewInAppMessages(Consumer<IInAppMessage> subscriber) {
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    private void send(String event, String value, boolean fetch) {
        String user = userId;
        worker.execute(() -> {
            try {
                byte[] body = new JSONObject().put("user", user).put("value", value).toString().getBytes(StandardCharsets.UTF_8);
                HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + "/sdk/" + event).openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                String reply;
                try (InputStream in = connection.getInputStream()) {
                    reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                AppboyLogger.log(Log.INFO, TAG, event + " " + value);
                if (fetch) {
                    deliver(new JSONArray(reply));
                }
            } catch (IOException | JSONException e) {
                AppboyLogger.log(Log.WARN, TAG, event + " failed: " + e);
            }
        });
    }

    /** A message of type "slideup" (the default) is a slideup; any other type is a plain message. */
    private void deliver(JSONArray messages) throws JSONException {
        for (int i = 0; i < messages.length(); i++) {
            JSONObject json = messages.getJSONObject(i);
            Map<String, String> extras = new HashMap<>();
            JSONObject extrasJson = json.optJSONObject("extras");
            if (extrasJson != null) {
                for (Iterator<String> keys = extrasJson.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    extras.put(key, extrasJson.getString(key));
                }
            }
            IInAppMessage message = json.optString("type", "slideup").equals("slideup")
                    ? new InAppMessageSlideup(json.optString("message"), extras)
                    : () -> extras;
            mainHandler.post(() -> {
                for (Consumer<IInAppMessage> subscriber : subscribers) {
                    subscriber.accept(message);
                }
            });
        }
    }
}
