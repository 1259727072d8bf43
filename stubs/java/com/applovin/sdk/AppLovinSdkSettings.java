// Stand-in for the AppLovin SDK's settings: kept here and shown by the mediation debugger.
package com.applovin.sdk;

public final class AppLovinSdkSettings {
    volatile boolean muted = false;
    volatile boolean creativeDebuggerEnabled = true;
    volatile boolean verboseLogging = false;

    AppLovinSdkSettings() {
    }

    /**
     * Only stored here; the AppLovin SDK mutes its ads' audio with it.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setCreativeDebuggerEnabled(boolean enabled) {
        creativeDebuggerEnabled = enabled;
    }

    public void setVerboseLogging(boolean enabled) {
        verboseLogging = enabled;
    }

    @Override
    public String toString() {
        return "muted: " + muted + "\ncreative debugger: " + creativeDebuggerEnabled + "\nverbose logging: " + verboseLogging;
    }
}
