/*
 * onActivityResumed starts signIn, which reads the kept credentials from private SharedPreferences
 * and asks IncubationGatewayClient to log in or register. SignInCallback gets the answer, keeps
 * the new credentials and reports the user to the SDK. trackEvent and the user-attributes listener
 * fill the pending list and map, and sendPending flushes both as soon as setPlatformUser has given
 * a user. Mutable state is read and written under the plugin's own monitor, and signInRunning
 * keeps at most one sign-in request open.
 */
package com.qualetra.sdk.incubationplugin;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.IFlareSDKEventPlugin;
import com.qualetra.sdk.IFlareSDKOptionalPlugin;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;
import com.qualetra.sdk.restclient.HttpPostCallback;
import com.qualetra.sdk.time.CalendarProvider;
import com.qualetra.sdk.util.Logger;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Signs the player in at the incubation gateway: logs in with the credentials kept from an earlier
 * run, or registers a new user (also when the gateway rejects the kept ones), and keeps what it
 * gets. The user it signs in as becomes the SDK's platform user. Tracked events and user
 * attributes are held until a platform user is known and then sent for that user.
 */
public class IncubationPlugin extends FlareSDKPlugin implements IFlareSDKOptionalPlugin, IFlareSDKEventPlugin {
    private static final String LOG_TAG = "IncubationPlugin";
    private static final String KEY_CONFIG_BASE_URL = "baseUrl";
    private static final String KEY_CONFIG_GAME_ID = "gameId";
    /**
     * Private preferences file holding the last platform user id and password the gateway
     * returned.
     */
    private static final String PREFERENCES = "com.qualetra.sdk.incubationplugin";
    private static final String KEY_PLATFORM_USER_ID = "platformUserId";
    private static final String KEY_PASSWORD = "password";

    private IncubationGatewayClient client;
    private String appVersion;
    private String platformUserId;
    /**
     * True from the request until its callback, so resumes during a sign-in don't start another.
     */
    private boolean signInRunning;
    /**
     * Set only by a successful response and never cleared, so later resumes do nothing.
     */
    private boolean signedIn;
    private final List<TrackingEvent> pendingEvents = new ArrayList<>();
    /**
     * Attributes merge by key: a second update for the same key before a user is known replaces
     * the first, and only the latest value is sent.
     */
    private final Map<String, Object> pendingUserAttributes = new HashMap<>();

    public IncubationPlugin(Application application) {
        super(application);
    }

    @Override
    public boolean initialize(Map<String, Object> config) {
        Object baseUrl = config == null ? null : config.get(KEY_CONFIG_BASE_URL);
        Object gameId = config == null ? null : config.get(KEY_CONFIG_GAME_ID);
        // Both values must be strings. Returning false drops the plugin, and client stays null.
        if (!(baseUrl instanceof String) || !(gameId instanceof String)) {
            Logger.warn(LOG_TAG, "config params \"baseUrl\" and \"gameId\" are required");
            return false;
        }
        try {
            // The app's versionName goes with every login and registration.
            appVersion = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(LOG_TAG, "cannot determine appVersion from application context");
            return false;
        }
        client = new IncubationGatewayClient((String) baseUrl, (String) gameId);
        return true;
    }

    private SharedPreferences preferences() {
        return application.getSharedPreferences(PREFERENCES, Application.MODE_PRIVATE);
    }

    private synchronized void signIn() {
        if (signInRunning) {
            return;
        }
        signInRunning = true;
        SharedPreferences preferences = preferences();
        // A kept user id selects login with the kept password, which comes back null if it was
        // never stored.
        String storedUserId = preferences.getString(KEY_PLATFORM_USER_ID, null);
        if (storedUserId != null) {
            Logger.info(LOG_TAG, "logging in as " + storedUserId);
            client.login(new UserCredentials.User(storedUserId, preferences.getString(KEY_PASSWORD, null)), appVersion, new SignInCallback(true));
        } else {
            Logger.info(LOG_TAG, "registering a new user");
            client.register(appVersion, new SignInCallback(false));
        }
    }

    private class SignInCallback implements HttpPostCallback<UserCredentials> {
        private final boolean login;

        SignInCallback(boolean login) {
            this.login = login;
        }

        @Override
        public void onResponse(int statusCode, UserCredentials credentials) {
            // A null body, or a user without a platform user id, counts as refused.
            UserCredentials.User user = credentials == null ? null : credentials.getUser();
            synchronized (IncubationPlugin.this) {
                signInRunning = false;
                if (user == null || user.getPlatformUserId() == null) {
                    Logger.warn(LOG_TAG, String.format("%s refused with status %d", login ? "login" : "registration", statusCode));
                    // Kept credentials the gateway rejects are dropped for a new registration.
                    if (login && statusCode >= HttpURLConnection.HTTP_BAD_REQUEST && statusCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        // Only a 4xx answer to a login clears the credentials; signIn then finds
                        // no user id and registers. For example, a 401 on login leads to a
                        // registration, while a 500 or a refused registration waits for the next
                        // resume.
                        preferences().edit().clear().apply();
                        signIn();
                    }
                    return;
                }
                signedIn = true;
                // Stores what the gateway returned, so the next run logs in with these values.
                preferences().edit()
                        .putString(KEY_PLATFORM_USER_ID, user.getPlatformUserId())
                        .putString(KEY_PASSWORD, user.getPassword())
                        .apply();
            }
            Logger.info(LOG_TAG, "signed in at the gateway as " + user.getPlatformUserId());
            // Reported outside the lock. Without an SDK consumer, the plugin sets its own user,
            // which flushes pending data.
            if (platformUserConsumer != null) {
                platformUserConsumer.setPlatformUser(user.getPlatformUserId());
            } else {
                setPlatformUser(user.getPlatformUserId());
            }
        }

        @Override
        public void onFailure(Exception exception) {
            synchronized (IncubationPlugin.this) {
                // signedIn stays false, so the next onActivityResumed tries again.
                signInRunning = false;
            }
            Logger.warn(LOG_TAG, "gateway not reached, signing in again on the next resume", exception);
        }
    }

    /**
     * Signing in starts when an activity resumes, once the SDK is built; one that failed is tried
     * again on the next resume.
     */
    @Override
    public synchronized void onActivityResumed(Activity activity) {
        if (!signedIn) {
            signIn();
        }
    }

    @Override
    public synchronized void setPlatformUser(String platformUserId) {
        // Any user set here, whether from the SDK or from this plugin, releases everything held so
        // far.
        this.platformUserId = platformUserId;
        sendPending();
    }

    @Override
    public void setUserAttributesProvider(IFlareSDKUserAttributesProvider userAttributesProvider) {
        super.setUserAttributesProvider(userAttributesProvider);
        if (userAttributesProvider != null) {
            // Each update reaches onUserAttributes and is held until a user is known.
            userAttributesProvider.setListener(this::onUserAttributes);
        }
    }

    private synchronized void onUserAttributes(Map<String, Object> userAttributes) {
        pendingUserAttributes.putAll(userAttributes);
        sendPending();
    }

    @Override
    public synchronized void trackEvent(String eventName, Map<String, Object> eventParameters) {
        // The time is taken now, so held events keep when they happened rather than when they were
        // sent.
        pendingEvents.add(new TrackingEvent(eventName, CalendarProvider.now().getTime(), eventParameters));
        sendPending();
    }

    /**
     * Called only from synchronized methods, so it runs under the plugin's monitor; with no user
     * yet, it keeps everything.
     */
    private void sendPending() {
        if (platformUserId == null) {
            return;
        }
        if (!pendingEvents.isEmpty()) {
            // The batch is copied and cleared before sending and isn't requeued; LoggingCallback
            // only logs the outcome.
            List<TrackingEvent> events = new ArrayList<>(pendingEvents);
            pendingEvents.clear();
            for (TrackingEvent event : events) {
                // Each held event gets the current user, including those tracked before the user
                // was known.
                event.assignPlatformUser(platformUserId);
            }
            client.sendEvents(events, new LoggingCallback("events"));
        }
        if (!pendingUserAttributes.isEmpty()) {
            // One update per attribute key, sent as a single batch for the user.
            List<IncubationGatewayClient.UserAttributeUpdate> updates = new ArrayList<>();
            for (Map.Entry<String, Object> attribute : pendingUserAttributes.entrySet()) {
                updates.add(new IncubationGatewayClient.UserAttributeUpdate(attribute.getKey(), attribute.getValue()));
            }
            pendingUserAttributes.clear();
            client.sendUserAttributes(platformUserId, updates, new LoggingCallback("user attributes"));
        }
    }

    /**
     * what names the batch in the log line for both outcomes.
     */
    private static class LoggingCallback implements HttpPostCallback<Void> {
        private final String what;

        LoggingCallback(String what) {
            this.what = what;
        }

        @Override
        public void onResponse(int statusCode, Void result) {
            Logger.info(LOG_TAG, String.format("sent %s, status %d", what, statusCode));
        }

        @Override
        public void onFailure(Exception exception) {
            Logger.warn(LOG_TAG, "could not send " + what, exception);
        }
    }
}
