// Stand-in for Google Play services' PendingResult (play-services-base): a plain stand-in, the
// result of a call to a GoogleApiClient, waited for or handed to a callback on the main looper.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {
    public abstract R await(long time, TimeUnit unit);

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
