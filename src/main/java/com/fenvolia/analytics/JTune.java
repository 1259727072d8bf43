/*
 * Reports game events and sessions to Tune. applicationInit is static and must run before any
 * instance method, because it calls Tune.init and every later step fetches the Tune singleton.
 * Start and stop are forwarded to TuneActivity at all times. Resume, session measuring and events
 * wait until setTrackingID has stored mTune. setTrackingID calls onResume itself, so the session
 * that was resumed before the ID arrived still gets measured.
 */
package com.fenvolia.analytics;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.fenvolia.fenvolia.LifecycleObserver;
import com.tune.Tune;
import com.tune.TuneEvent;
import com.tune.TuneEventItem;
import com.tune.TuneListener;
import com.tune.ma.application.TuneActivity;
import com.tune.ma.utils.TuneDebugLog;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class JTune extends LifecycleObserver {
    /**
     * When true, applicationInit turns on Tune debug mode, sets the Tune log level to 0 and
     * installs TuneDebugListener to log every request.
     */
    private static boolean DEBUG = false;
    private Activity mActivity;
    private Tune mTune;

    public JTune(Activity activity) {
        mActivity = activity;
    }

    public static void applicationInit(Application applicationContext, String tuneAdvertiserID, String tuneConversionKey) {
        Tune.init(applicationContext, tuneAdvertiserID, tuneConversionKey);
        if (DEBUG) {
            Tune.getInstance().setDebugMode(true);
            TuneDebugLog.setLogLevel(0);
            Tune.getInstance().setListener(new TuneDebugListener());
        }
    }

    @Override
    public void onStart() {
        TuneActivity.onStart(mActivity);
    }

    @Override
    public void onStop() {
        TuneActivity.onStop(mActivity);
    }

    @Override
    public void onResume() {
        // mTune stays null until setTrackingID succeeds, so resumes before that measure no
        // session.
        if (mTune != null) {
            TuneActivity.onResume(mActivity);
            Tune.getInstance().measureSession();
        }
    }

    @Override
    public void setTrackingID(String tid) {
        // Runs once: after mTune is set, later IDs are ignored, and an empty ID does nothing.
        if (mTune == null && ! tid.isEmpty()) {
            mTune = Tune.getInstance();
            mTune.setUserId(tid);
            // Measures the current session now, since the activity's real onResume passed while
            // mTune was still null.
            onResume();
        }
    }

    @Override
    public void trackTutorialComplete(boolean success) {
        if (success && mTune != null) {
            mTune.measureEvent("tutorial_complete");
        }
    }

    @Override
    public void trackLevelAchieved(int level) {
        if (mTune != null) {
            // The level is attached through withLevel on a "level_achieved" event.
            mTune.measureEvent(new TuneEvent("level_achieved").withLevel(level));
        }
    }

    @Override
    public void trackPurchase(String purchaseName, float price, String currencyCode) {
        if (mTune != null) {
            List<TuneEventItem> purchasedItem = new LinkedList<TuneEventItem>();
            // A purchase becomes a single item with quantity 1, whose unit price and revenue are
            // both the price; for example, 0.99 gives an item at 0.99, item revenue 0.99 and event
            // revenue 0.99.
            purchasedItem.add(new TuneEventItem(purchaseName)
                    .withQuantity(1)
                    .withUnitPrice(price)
                    .withRevenue(price)
            );
            mTune.measureEvent(new TuneEvent("purchase")
                    .withEventItems(purchasedItem)
                    .withRevenue(price)
                    .withCurrencyCode(currencyCode)
            );
        }
    }

    /**
     * Logs each Tune callback under the tag "TUNE"; it is only installed when DEBUG is true.
     */
    private static class TuneDebugListener implements TuneListener {

        @Override
        public void enqueuedActionWithRefId(String refId) {
            Log.d("TUNE", "enqueuedActionWithRefId:" + refId);
        }

        @Override
        public void enqueuedRequest(String url, JSONObject postData) {
            Log.d("TUNE", "enqueuedRequest:" + url + "\n" + postData.toString());
        }

        @Override
        public void didSucceedWithData(JSONObject data) {
            Log.d("TUNE", "didSucceedWithData:\n" + data.toString());
        }

        @Override
        public void didFailWithError(JSONObject error) {
            Log.d("TUNE", "didFailWithError:\n" + error.toString());
        }
    }
}
