/*
 * Single-method callback that receives an AsyncHttpPost through onResult.
 */
package com.fenvolia.http;

public interface AsyncHttpPostResponseHandler {
    void onResult(AsyncHttpPost response);
}
