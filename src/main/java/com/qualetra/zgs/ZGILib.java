/*
 * Declares the native entry points that the view calls, and loads their libraries once in a static
 * initializer: fmodL, or fmod if that fails, then zgijni. The natives bind only after that load.
 */
package com.qualetra.zgs;

import android.app.Activity;
import android.content.res.AssetManager;

public class ZGILib
{
    /**
     * Calling it forces class initialization, and so the library loads below, without invoking a
     * native method.
     */
    public static void ensureLoaded()
    {
    }

    static public native void init(Activity activity, AssetManager assetManager, String[] externalCasketPaths);
    static public native void release();
    static public native void resize(int width, int height);
    static public native void update();
    static public native void surfaceCreated();
    static public native boolean onBackPressed();
    static public native void save();
    static public native void onResume();
    static public native void onPause();
    static public native void touchBegan(float x, float y, int id);
    static public native void touchEnded(float x, float y, int id);
    static public native void touchMoved(float x, float y, int id);
    static public native void cancelInput();
    static public native void textInput(String text);
    static public native void detachedFromWindow();

    static
    {
        try
        {
            System.loadLibrary("fmodL");
        }
        catch (UnsatisfiedLinkError e)
        {
            // fall back to the plain fmod library when fmodL is unavailable
            System.loadLibrary("fmod");
        }

        // Loaded last; a failure here, or in the fmod fallback, surfaces as an error from class
        // initialization.
        System.loadLibrary("zgijni");
    }
}
