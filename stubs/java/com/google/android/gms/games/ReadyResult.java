// Part of the Play Games stand-in: a result the stand-in service has already worked out, handed
// to a callback on the main looper as the service's answers are.
package com.google.android.gms.games;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import java.util.concurrent.TimeUnit;

final class ReadyResult<R extends Result> extends PendingResult<R> {
    private final R mResult;

    ReadyResult(R result) {
        mResult = result;
    }

    @Override
    public R await(long time, TimeUnit unit) {
        return mResult;
    }

    @Override
    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(mResult);
            }
        });
    }
}
