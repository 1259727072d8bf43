package com.qualetra.sdk.restclient;

/**
 * The outcome of one HttpPostAsyncTask, called on its background thread.
 */
public interface HttpPostCallback<T> {
    /**
     * Any HTTP status; result is null unless the status is 2xx and the body parsed.
     */
    void onResponse(int statusCode, T result);

    /**
     * The request could not be made or its reply could not be read.
     */
    void onFailure(Exception exception);
}
