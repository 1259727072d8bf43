/*
 * Receives Firebase Cloud Messaging traffic, shows push messages as notifications and reports back
 * to a messages API when one is tapped. New tokens go to Adjust, and data payloads that Adjust
 * marks as uninstall-detection pings are dropped; any other non-empty payload becomes a
 * notification whose tap intent carries the delivery id, device id and feedback URL template. The
 * static sendPushMessageFeedback reads those same extras back from an intent and posts a
 * "selected" action on a background thread, so the extra keys defined here link the two ends of
 * that round trip.
 */
package com.fenvolia.notifications;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.Util;
import com.qualetra.zgs.ZGIActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenvolia.zgi.R;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class FeedbackRequestService extends FirebaseMessagingService {
    public static final String TAG = "FeedbackRequestService";
    public static final String LINK_TAG = "gcm.n.link_android";
    public static final String API_FEEDBACK_URL_KEY = "message_api_feedback_url";
    public static final String DELIVERY_KEY = "deliveryId";
    public static final String DEVICE_KEY = "deviceId";
    public static final String TITLE_KEY = "title";
    public static final String TEXT_KEY = "text";
    public static final String DEEP_LINK_URL_KEY = "openUrl";

    @Override
    public void handleIntent(Intent intent) {
        // The Firebase SDK reads gcm.n.link_android as the click link for notifications it
        // displays itself, so copying openUrl into it sends those taps to the same deep link that
        // sendNotification uses.
        if (intent != null) {
            // copies extra openUrl to extra gcm.n.link_android
            intent.putExtra(LINK_TAG, intent.getExtras().getString(DEEP_LINK_URL_KEY));
        }
        super.handleIntent(intent);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // reports Firebase push token to Adjust for uninstall tracking
        Adjust.setPushToken(token, getApplicationContext());
    }

    /**
     * processes and filters messages based on whether the message payload contains
     * Adjust config for uninstall tracking or not
     *
     * @param remoteMessage contains message specific data
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message with an empty data map skips all local handling and only reaches the
        // superclass.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            Map<String, String> payload = remoteMessage.getData();
            // if message is adjust for uninstall tracking purpose then don't send notification
            if (Util.isAdjustUninstallDetectionPayload(payload)) {
                return;
            }
            // else it's our push message so handle and process it
            if (payload != null && !payload.isEmpty())
                sendNotification(payload);
        }
        super.onMessageReceived(remoteMessage);
    }

    private void sendNotification(Map<String, String> payload) {
        String title = payload.get(TITLE_KEY);
        String message = payload.get(TEXT_KEY);

        int smallIconId = JNotifications.getSmallIconId(this);
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent intent;
        String deepLinkUrl = payload.get(DEEP_LINK_URL_KEY);
        // A non-empty openUrl is opened with ACTION_VIEW, letting the system pick a handler for
        // the link; otherwise the tap returns to ZGIActivity inside the app.
        if (deepLinkUrl != null && !deepLinkUrl.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkUrl));
        } else {
            intent = new Intent(this, ZGIActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // These three extras are what sendPushMessageFeedback later reads; a deliveryId or
        // deviceId missing from the payload becomes a null extra, and that feedback call then
        // returns early.
        intent.putExtra(DELIVERY_KEY, payload.get(DELIVERY_KEY));
        intent.putExtra(DEVICE_KEY, payload.get(DEVICE_KEY));
        intent.putExtra(API_FEEDBACK_URL_KEY, getString(R.string.message_api_feedback_url));
        // FLAG_ONE_SHOT lets this intent fire only once, FLAG_IMMUTABLE keeps its extras from
        // being changed by the sender, and FLAG_UPDATE_CURRENT gives an unsent earlier intent this
        // push's extras, so the tap reports the push that is shown.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // Id 0 maps to the default channel in JNotifications.getChannelId.
        JNotifications.createNotification(this, 0, title, message, smallIconId, defaultSound,
                pendingIntent);

    }

    /**
     * Reads the extras set by sendNotification and reports the tap only when both ids are present.
     * The request runs on a new thread because network I/O is not allowed on Android's main
     * thread, and any failure is only printed.
     */
    public static void sendPushMessageFeedback(Intent intent) {
        final String deliveryId = intent.getStringExtra(DELIVERY_KEY);
        final String deviceId = intent.getStringExtra(DEVICE_KEY);
        final String url = intent.getStringExtra(API_FEEDBACK_URL_KEY);

        android.util.Log.d(TAG, "Firebase test message deliveryID: " + deliveryId + " url: " + url);

        if (deliveryId == null || deviceId == null)
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String action = "selected";
                    FeedbackRequestService.sendFeedback(url, deliveryId, deviceId, action);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }).start();
    }

    /**
     * Sends the action and device id as a JSON body after putting the delivery id into the URL
     * template's format specifier, so a template ending in /%s/feedback with id 42 posts to
     * .../42/feedback.
     */
    private static void sendFeedback(String url, String deliveryId, String deviceId, String action) {
        // send http POST to messages api
        url = String.format(url, deliveryId);
        String requestBody = "{\"action\":\"" + action + "\",\"deviceId\":\"" + deviceId + "\"}";
        HttpURLConnection connection = null;
        OutputStream outputStream = null;
        BufferedWriter writer = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The length and the other request settings must be set before getOutputStream
            // connects; a fixed length sends the body without buffering it first.
            connection.setFixedLengthStreamingMode(
                    requestBody.getBytes().length);
            connection.setRequestMethod("POST");
            outputStream = connection.getOutputStream();
            writer = new BufferedWriter(
                    new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(requestBody);
            writer.flush();
            // Only 201 Created counts as success; any other status is logged and not retried.
            // Reading the response code also completes the exchange after the body is flushed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_CREATED)
                android.util.Log.e(TAG, "Message API responded with http status code " + connection.getResponseCode());

        } catch (Exception e) {
            android.util.Log.e(TAG, "FeedbackRequestService.sendFeedbackToMessageAPI ERROR: " + e + " " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Closes in reverse order of opening and ignores close errors so that disconnect still
            // runs.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
