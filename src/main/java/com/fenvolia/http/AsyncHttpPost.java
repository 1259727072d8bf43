/*
 * Runs one HTTP request on an AsyncTask worker thread and hands the finished task back to a
 * handler. params[0] is the URL and params[1] the body: null or empty sends a GET, anything else a
 * POST of its UTF-8 bytes as JSON. The worker leaves the status, the body bytes or the exception
 * text in fields, and onPostExecute passes the task itself to the handler, which reads them
 * through the getters. cancel may run on another thread, so the live connection sits in a volatile
 * field for it to disconnect.
 */
package com.fenvolia.http;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncHttpPost extends AsyncTask<String, String, byte[]> {

    private static final int BUFFER_SIZE = 8192;

    private int id;
    private AsyncHttpPostResponseHandler handler;

    private int status;
    private String error;
    private byte[] result;
    private volatile HttpURLConnection conn;

    public AsyncHttpPost(int id, AsyncHttpPostResponseHandler handler) {
        this.id = id;
        this.handler = handler;
    }

    @Override
    protected byte[] doInBackground(String... params) {
        URL url;
        byte[] payload;
        int read;
        InputStream in = null;
        try {
            url = new URL(params[0]);
            payload = params[1] == null || params[1].isEmpty() ? null : params[1].getBytes("UTF-8");

            conn = (HttpURLConnection)url.openConnection();

            if(payload == null) {
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            } else {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Content-Length", String.valueOf(payload.length));
                conn.setDoOutput(true);
                conn.getOutputStream().write(payload);
            }

            // Read before the body, because getInputStream throws on an error status.
            status = conn.getResponseCode();
            // An error status makes getInputStream throw, so the catch sets error while status
            // keeps the code and result stays null.
            try {
                in = new BufferedInputStream(conn.getInputStream());
                ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
                byte[] buffer = new byte[BUFFER_SIZE];
                while((read = in.read(buffer)) != -1) {
                    byteArray.write(buffer, 0, read);
                }
                result = byteArray.toByteArray();
            } finally {
                if(in != null) {
                    in.close();
                }
            }

        } catch(IOException e) {
            // A failure before any response leaves status at 0.
            error = e.toString();
        } finally {
            if(conn != null) {
                // Disconnects on success and failure alike; clearing the field leaves a later
                // cancel nothing to close.
                conn.disconnect();
                conn = null;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(byte[] bytes) {
        // Runs on the main thread; AsyncTask calls onCancelled instead after a cancel, so a
        // cancelled request never reaches the handler.
        handler.onResult(this);
    }

    public void cancel() {
        cancel(true);
        HttpURLConnection connection = conn;
        if(connection != null) {
            connection.disconnect();
            conn = null;
        }
    }

    public int getId() {
        return id;
    }

    public int getRequestStatus() {
        return status;
    }

    public String getRequestError() {
        return error;
    }

    public byte[] getRequestResult() {
        return result;
    }
}
