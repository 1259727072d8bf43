// Stand-in for the Tune measurement SDK (com.tune.Tune). It sends nothing: each measurement is
// logged under the tag "Tune" as the JSON the SDK would send, and handed to the listener, if any,
// as an enqueued request.
package com.tune;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class Tune {
    static final String TAG = "Tune";
    private static Tune instance;

    private final String advertiserId;
    private final String packageName;
    private TuneListener listener;
    private String userId;
    private int refId;

    private Tune(Context context, String advertiserId) {
        this.advertiserId = advertiserId;
        this.packageName = context.getPackageName();
    }

    /**
     * The conversion key is ignored in this stub, whereas the Tune SDK uses it with the requests
     * it sends.
     */
    public static synchronized void init(Context context, String advertiserId, String conversionKey) {
        instance = new Tune(context, advertiserId);
        Log.i(TAG, "init advertiserId=" + advertiserId + " app=" + instance.packageName);
    }

    public static Tune getInstance() {
        return instance;
    }

    public void setDebugMode(boolean debug) {
        Log.i(TAG, "debug mode " + debug);
    }

    public void setListener(TuneListener listener) {
        this.listener = listener;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void measureSession() {
        send("session", new LinkedHashMap<String, Object>());
    }

    public void measureEvent(String eventName) {
        measureEvent(new TuneEvent(eventName));
    }

    public void measureEvent(TuneEvent event) {
        send("conversion", event.toMap());
    }

    private synchronized void send(String action, Map<String, Object> data) {
        data.put("advertiser_id", advertiserId);
        data.put("user_id", userId);
        JSONObject body = new JSONObject(data);
        String ref = String.valueOf(++refId);
        Log.i(TAG, action + " " + body);
        if (listener != null) {
            listener.enqueuedActionWithRefId(ref);
            listener.enqueuedRequest("measure/" + action, body);
        }
    }
}
