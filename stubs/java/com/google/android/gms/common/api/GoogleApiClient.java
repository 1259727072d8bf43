// Stand-in for Google Play services' GoogleApiClient (play-services-base): a plain stand-in, the
// connection to the sign-in service, connected with one account at a time.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    private final Context mContext;
    private volatile String mAccountName;

    public GoogleApiClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isConnected() {
        return mAccountName != null;
    }

    /** The account this client is connected with, or null. */
    public String getAccountName() {
        return mAccountName;
    }

    public void connect(String accountName) {
        mAccountName = accountName;
    }

    public void disconnect() {
        mAccountName = null;
    }
}
