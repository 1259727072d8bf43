/*
 * Abstract base whose methods share the signatures of Android activity lifecycle callbacks, plus
 * setters and tracking hooks, each with an empty body, so a subclass overrides only the ones it
 * needs.
 */
package com.fenvolia.fenvolia;

import android.content.Intent;
import android.os.Bundle;

public abstract class LifecycleObserver {
    public void onCreate(Bundle savedInstanceBundle){}

    public void onDestroy(){}

    public void onStart(){}

    public void onStop(){}

    public void onPause(){}

    public void onResume(){}

    public void onActivityResult(int requestCode, int resultCode, Intent data){}

    /**
     * The only default that returns a value; it always returns false unless overridden.
     */
    public boolean onBackPressed(){return false;}

    public void setTrackingID(String trackingID){}

    public void configValue(String key, String value){}

    public void trackTutorialComplete(boolean tutorialRestart){}

    public void trackLevelAchieved(int levelAchieved){}

    public void trackPurchase(String purchaseName, float price, String currencyCode){}

    public void trackEvent(String eventName, String value){}
}
