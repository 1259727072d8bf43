/*
 * initialize turns the config's eventMapping object into a FlareSDKEventMapping and creates an
 * AppEventsLogger. trackEvent looks each event up there, builds a Bundle of typed values through
 * put and logs it. Purchases go out as fb_mobile_purchase regardless of the mapping. The resume
 * and pause callbacks mark the app active and inactive for the Facebook SDK.
 */
package com.qualetra.sdk.facebookplugin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.IFlareSDKEventPlugin;
import com.qualetra.sdk.IFlareSDKOptionalPlugin;
import com.qualetra.sdk.IFlareSDKPurchasePlugin;
import com.qualetra.sdk.eventmapping.FlareSDKEventMapping;
import com.qualetra.sdk.util.Logger;

import java.util.Map;

/**
 * Sends SDK events to Facebook app events. Only events named in the config's "eventMapping" are
 * sent: under the mapped name (or their own) with the mapped payload (or their own parameters). A
 * payload value that names one of the event's parameters takes that parameter's value; any other
 * value is sent as it is.
 */
public class FacebookPlugin extends FlareSDKPlugin implements IFlareSDKOptionalPlugin, IFlareSDKEventPlugin, IFlareSDKPurchasePlugin {
    private static final String LOG_TAG = "FacebookPlugin";
    private static final String KEY_CONFIG_EVENT_MAPPING = "eventMapping";
    private static final String EVENT_PURCHASE = "fb_mobile_purchase";

    private FlareSDKEventMapping eventMapping;
    private AppEventsLogger appEventsLogger;

    public FacebookPlugin(Application application) {
        super(application);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean initialize(Map<String, Object> config) {
        // A missing config, or an eventMapping that isn't an object, still builds a mapping, from
        // null.
        Object mapping = config == null ? null : config.get(KEY_CONFIG_EVENT_MAPPING);
        eventMapping = new FlareSDKEventMapping(mapping instanceof Map ? (Map<String, Object>) mapping : null);
        appEventsLogger = AppEventsLogger.newLogger(application);
        return true;
    }

    @Override
    public void setPlatformUser(String platformUserId) {
        AppEventsLogger.setUserID(platformUserId);
    }

    @Override
    public void trackEvent(String eventName, Map<String, Object> eventParameters) {
        // Null settings mean the event has no entry in the mapping.
        FlareSDKEventMapping.FlareSDKEventSettings settings = eventMapping.getEventSettings(eventName);
        if (settings == null) {
            Logger.debug(LOG_TAG, "no mapping for " + eventName + ", not sent");
            return;
        }

        Bundle parameters = new Bundle();
        if (settings.hasPayload()) {
            for (Map.Entry<String, String> entry : settings.getPayload().entrySet()) {
                // Example: payload {"fb_level": "level", "fb_source": "menu"} with parameters
                // {level: 3} gives fb_level = 3 as an int and fb_source = "menu" as a string.
                String source = String.valueOf(entry.getValue());
                boolean fromEvent = eventParameters != null && eventParameters.containsKey(source);
                put(parameters, entry.getKey(), fromEvent ? eventParameters.get(source) : source);
            }
        } else if (eventParameters != null) {
            // Without a payload, each event parameter is copied under its own key; null parameters
            // give an empty Bundle.
            for (Map.Entry<String, Object> entry : eventParameters.entrySet()) {
                put(parameters, entry.getKey(), entry.getValue());
            }
        }
        appEventsLogger.logEvent(settings.hasName() ? settings.getName() : eventName, parameters);
    }

    @Override
    public void trackPurchase(double price, String currencyCode, String productId, int quantity) {
        Bundle parameters = new Bundle();
        parameters.putString("fb_currency", currencyCode);
        parameters.putString("fb_content_id", productId);
        parameters.putInt("fb_num_items", quantity);
        // price is passed as the event's value to sum, separate from the parameters.
        appEventsLogger.logEvent(EVENT_PURCHASE, price, parameters);
    }

    /**
     * Integer and Long keep their type, any other Number (such as a Double) becomes a double, and
     * everything else, booleans included, is stored as its string; null stays a null string.
     */
    private static void put(Bundle bundle, String key, Object value) {
        if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof Number) {
            bundle.putDouble(key, ((Number) value).doubleValue());
        } else {
            bundle.putString(key, value == null ? null : value.toString());
        }
    }

    /**
     * Resume and pause bracket the time the app counts as active for the Facebook SDK's app event
     * logging.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        AppEventsLogger.activateApp(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AppEventsLogger.deactivateApp(activity);
    }
}
