/*
 * Stores an activity and GameAnalytics keys, then initializes the GameAnalytics SDK with them once
 * onCreate is called.
 */
package com.fenvolia.fenvolia;

import android.app.Activity;
import android.os.Bundle;

import com.gameanalytics.sdk.GameAnalytics;

public class JGameAnalytics extends LifecycleObserver {

    private String gamekey_;
    private String secretkey_;
    private Activity activity_;

    public JGameAnalytics(Activity activity, String gameKey, String secretKey)
    {
        activity_ = activity;
        gamekey_ = gameKey;
        secretkey_ = secretKey;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The constructor only stores values, so the SDK is not initialized until this call;
        // savedInstanceState is ignored.
        GameAnalytics.initializeWithGameKey(activity_, gamekey_, secretkey_);
    }
}
