// Stand-in for the Garsavan ads SDK's privacy settings: the user's consent and do-not-sell choice,
// kept in the app's preferences.
package com.garsavan.ads;

import android.content.Context;

public final class GarsavanPrivacySettings {
    private static final String PREFERENCES = "garsavan_privacy_stand_in";

    GarsavanPrivacySettings() {
    }

    public void setHasUserConsent(boolean hasUserConsent, Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("has_user_consent", hasUserConsent).apply();
    }

    public void setDoNotSell(boolean doNotSell, Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("do_not_sell", doNotSell).apply();
    }
}
