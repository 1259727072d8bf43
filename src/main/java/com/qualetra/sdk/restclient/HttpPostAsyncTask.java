/*
 * Sends one JSON POST off the main thread and passes the outcome to a callback. doInBackground
 * starts a watchdog thread, opens the connection, applies headers through createHeader, and writes
 * the Gson-serialized body. On a 2xx reply it reads the body with convertInputStreamToString and
 * parses it into responseClass. The connection is held in a field so the watchdog can disconnect
 * it and cancel the task if the task has not finished within the timeout.
 */
package com.qualetra.sdk.restclient;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.qualetra.sdk.util.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class HttpPostAsyncTask<K, T> extends AsyncTask<String, Void, T> {

    private static final String LOG_TAG = "HttpPostAsyncTask";
    /**
     * Shared by every instance, both for serializing request bodies and for parsing responses.
     */
    private static final Gson GSON = new GsonBuilder().create();

    private final HttpPostCallback<T> callback;
    private final K postBody;
    /**
     * In milliseconds, used as the connect timeout, the read timeout and the watchdog delay.
     */
    private final int connectionTimeout = 20000;
    private final Class<T> responseClass;
    /**
     * A field rather than a local so the watchdog thread can reach and disconnect it.
     */
    private HttpURLConnection urlConnection;
    /**
     * Stays null with the three-argument constructor, in which case only a JSON Content-Type
     * header is sent.
     */
    private HashMap<String, String> header;

    public HttpPostAsyncTask(K postBody, HttpPostCallback<T> callback, Class<T> responseClass) {
        this.postBody = postBody;
        this.callback = callback;
        this.responseClass = responseClass;
    }

    public HttpPostAsyncTask(K postBody, HashMap<String, String> header, HttpPostCallback<T> callback, Class<T> responseClass) {
        this.header = header;
        this.postBody = postBody;
        this.callback = callback;
        this.responseClass = responseClass;
    }

    /**
     * Only urls[0] is read. The parsed response, or null, becomes the task result.
     */
    @Override
    protected T doInBackground(String... urls) {
        try {
            // Started before the connection opens, so the limit covers the whole request and not
            // just one socket phase.
            createTimeoutTimer();

            final URL url = new URL(urls[0]);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(connectionTimeout);
            urlConnection.setReadTimeout(connectionTimeout);
            createHeader(urlConnection);

            // This check runs after the connection is opened, and its exception is caught below
            // and reported through onFailure.
            if (postBody == null) {
                Logger.warn(LOG_TAG, "Cannot send empty post body");
                throw new IllegalArgumentException("You need to specify a POST body.");
            }

            final OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
            wr.write(GSON.toJson(postBody));
            wr.flush();

            final int responseCode = urlConnection.getResponseCode();
            T result = null;
            // Accepts 200 through 299. For example, a 201 is parsed, while a 404 is logged, leaves
            // result null and still reaches onResponse.
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                final BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                final String responseString = convertInputStreamToString(in);
                result = GSON.fromJson(responseString, responseClass);
            } else {
                Logger.warn(LOG_TAG, String.format("Error while requesting %s", url));
            }

            callback.onResponse(responseCode, result);
            return result;
        } catch (Exception e) {
            Logger.warn(LOG_TAG, "ERROR! " + e);
            // Reached for a malformed URL, I/O errors, the missing-body check and JSON parse
            // errors, and in each case null is returned.
            callback.onFailure(e);
            return null;
        } finally {
            // Releases the socket once the request is over, whatever its outcome.
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * When a custom header map is given it replaces the default, so no Content-Type is sent unless
     * the map contains one.
     */
    private void createHeader(HttpURLConnection urlConnection) throws ProtocolException {
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);

        if (header == null) {
            urlConnection.setRequestProperty("Content-Type", "application/json");
        } else {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        urlConnection.setRequestMethod("POST");
    }

    /**
     * Reads one byte at a time until end of stream, stopping early once the task is cancelled. It
     * then decodes all collected bytes together as UTF-8, so multibyte characters are never split.
     */
    private String convertInputStreamToString(BufferedInputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = inputStream.read();
        while(i != -1 && !isCancelled()) {
           baos.write((byte)i);
           i = inputStream.read();
        }
        return baos.toString("UTF-8");
    }

    private void createTimeoutTimer() {
        // A Handler needs a Looper, so the thread prepares its own and posts a single delayed
        // runnable.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the task is still pending or running, disconnecting unblocks its I/O
                        // and cancel(true) interrupts the worker.
                        if (getStatus() != Status.FINISHED) {
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                            cancel(true);
                            Logger.warn(LOG_TAG, String.format("AsyncTask timed out, Timeout: %s ms", connectionTimeout));
                        }

                        handler.removeCallbacks(this);
                        // Quitting the looper ends Looper.loop() below, so the thread exits
                        // whether or not a timeout happened.
                        Objects.requireNonNull(Looper.myLooper()).quit();
                    }
                }, connectionTimeout);

                Looper.loop();
            }
        }.start();
    }
}
