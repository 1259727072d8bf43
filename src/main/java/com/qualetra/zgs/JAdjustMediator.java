/*
 * Forwards game events to the Adjust SDK. The constructor starts Adjust in the production
 * environment. trackEvent overrides the LifecycleObserver hook: for a "game_user_id" event it
 * first registers the id as a global callback parameter, then sends the event like any other.
 * SendAdjustEvent maps event names to Adjust tokens through a fixed table and attaches revenue
 * when the JSON payload holds it. SetConsents reports the consent flags as third-party sharing
 * options.
 */
package com.qualetra.zgs;

import android.app.Activity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.fenvolia.fenvolia.LifecycleObserver;
import com.fenvolia.fenvolia.Native;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JAdjustMediator extends LifecycleObserver {
    static String appToken = "YOUR_ADJUST_APP_TOKEN";

	private Activity m_Activity;

	/**
	 * Event names must match these keys exactly, case included; any other name is dropped without
	 * a log.
	 */
	private static final Map<String, String> EventTokens = Collections.unmodifiableMap(
			new HashMap<String, String>() {{
				put("ad_revenue", "m1k37o");
				put("first_open", "ze5xe6");
				put("game_user_id", "nfi4u3");
				put("inAppPurchase", "pgscwn");
				put("login", "ek962h");
                put("TutorialComplete", "jc65w5");
            }});

	public JAdjustMediator(Activity activity) {
		m_Activity = activity;

        String environment = "production";
		AdjustConfig adjustConfig = new AdjustConfig(m_Activity, appToken, environment);

        Adjust.initSdk(adjustConfig);
    }

	/**
	 * Each flag becomes "1" or "0" under the google_dma partner, while sharing itself is always
	 * reported as enabled.
	 */
	public void SetConsents(boolean eea, boolean adUserDataGranted, boolean adPersonalizationGranted) {
		String adUserData = "1";

		if (!adUserDataGranted) {
			adUserData = "0";
		}

		String personalization = "1";

		if (!adPersonalizationGranted) {
			personalization = "0";
		}

		AdjustThirdPartySharing adjustThirdPartySharing =
				new AdjustThirdPartySharing(true);
		adjustThirdPartySharing
				.addGranularOption("google_dma", "eea", eea ? "1" : "0");
		adjustThirdPartySharing
				.addGranularOption("google_dma", "ad_personalization", personalization);
		adjustThirdPartySharing
				.addGranularOption("google_dma", "ad_user_data", adUserData);

		Adjust.trackThirdPartySharing(adjustThirdPartySharing);
    }

	@Override
	public void trackEvent(String event, String jsonPayload) {
		// For a user id event the global parameter is set before the event is sent, so this event
		// already carries it.
		if (event.contentEquals("game_user_id")) {
			TrackUser(jsonPayload);
		}
        SendAdjustEvent(event, jsonPayload);
	}

    private void SendAdjustEvent(String event, String jsonPayload) {
        if (event.isEmpty())
            return;

        if (!EventTokens.containsKey(event))
            return;

	    AdjustEvent adjustEvent = new AdjustEvent(EventTokens.get(event));
		// The payload needs both "Revenue" and "currency": if either is missing or the JSON is
		// invalid, a JSONException skips setRevenue, and the event is still tracked, without
		// revenue.
		if (!jsonPayload.isEmpty()) {
			try {
				JSONObject jsonObject = new JSONObject(jsonPayload);
				// Narrowed to float before it is passed on, so a value such as 19.99 may lose
				// precision in the last digits.
				float revenue = (float)jsonObject.getDouble("Revenue");
				String currency = jsonObject.getString("currency");
				// Only the length is checked: "US" becomes "USD", but any three characters pass
				// unchanged.
				if (currency.length() != 3) {
					currency = "USD";
					Native.log("SendAdjustEvent currency name should be of 3 letters matching ISO 4217 standard " + event + " " + "USD");
				}

				adjustEvent.setRevenue(revenue, currency);
			} catch (JSONException e) {
				Native.log("Error parsing JSON: " + e.getMessage());
			}
		}

		Native.log("JAdjustMediator tracking event: " + event);
		Native.log("JAdjustMediator tracking event payload: " + jsonPayload);

	    Adjust.trackEvent(adjustEvent);
    }

	private void TrackUser(String jsonPayload) {
		String gameUserId = null;
		if (!jsonPayload.isEmpty()) {
			try {
				JSONObject jsonObject = new JSONObject(jsonPayload);
				// A missing key throws here and leaves gameUserId null, so nothing is registered.
				gameUserId = jsonObject.getString("game_user_id");
			} catch (JSONException e) {
				Native.log("Error parsing JSON: " + e.getMessage());
			}
		}

		if (gameUserId != null && !gameUserId.isEmpty())
			Adjust.addGlobalCallbackParameter("game_user_id", gameUserId);
	}
}
