/*
 * Runs each fetch on a new daemon thread. There, get opens a plain HTTP connection, sets the
 * AjaxStatus to the response code or NETWORK_ERROR, and returns the UTF-8 body only for a 2xx
 * response. fetchString passes that result to the listener twice: first on the worker thread, then
 * on the main thread through a Handler bound to the main looper, always in that order. fetchJson
 * wraps fetchString and parses in the background step, keeping the parsed object in its wrapper so
 * the main-thread call receives the same object and the same status instance.
 */
package com.belralix.jellydroid.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches URLs with HTTP GET on a background thread. Each listener hears the result first on
 * that thread (onCompleteBackground), then on the main thread (onComplete).
 */
public class ApiHelper {

    /**
     * Both are in milliseconds, as HttpURLConnection expects: 15 s to connect and 30 s between
     * reads. A timeout throws an IOException, so it ends as NETWORK_ERROR.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    public interface JsonResponseListener {
        void onCompleteBackground(JSONObject result, AjaxStatus status);
        void onComplete(JSONObject result, AjaxStatus status);
    }

    public interface StringResponseListener {
        void onCompleteBackground(String result, AjaxStatus status);
        void onComplete(String result, AjaxStatus status);
    }

    private final Context mContext;
    /**
     * Bound to the main looper, so every onComplete runs on the UI thread whichever thread started
     * the fetch.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public ApiHelper(Context context) {
        mContext = context;
    }

    /**
     * The result is the body as UTF-8, or null on a network error or a non-2xx status.
     */
    public void fetchString(final String url, final StringResponseListener listener) {
        start(new Runnable() {
            @Override
            public void run() {
                final AjaxStatus status = new AjaxStatus();
                final String result = get(url, status);
                // Runs before the post, so any change this callback makes to status, such as
                // fetchJson's PARSE_ERROR, is already in place when onComplete receives the same
                // object.
                listener.onCompleteBackground(result, status);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(result, status);
                    }
                });
            }
        });
    }

    /**
     * As fetchString, with the body parsed; a body that is no JSON object gives PARSE_ERROR.
     */
    public void fetchJson(String url, final JsonResponseListener listener) {
        fetchString(url, new StringResponseListener() {
            // Written in onCompleteBackground and read in onComplete; the Handler post between
            // them orders the write before the read. Each fetchJson call gets its own wrapper, so
            // the field is never shared between requests.
            private JSONObject mResult;

            @Override
            public void onCompleteBackground(String result, AjaxStatus status) {
                if (result != null) {
                    try {
                        mResult = new JSONObject(result);
                    } catch (JSONException e) {
                        // Replaces the 2xx code, so the caller sees PARSE_ERROR together with a
                        // null result instead of a success code.
                        status.setCode(AjaxStatus.PARSE_ERROR);
                    }
                }
                listener.onCompleteBackground(mResult, status);
            }

            @Override
            public void onComplete(String result, AjaxStatus status) {
                listener.onComplete(mResult, status);
            }
        });
    }

    private static void start(Runnable task) {
        Thread thread = new Thread(task, "ApiHelper");
        // Daemon, so a request still in flight never keeps the process from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Sets the status to the HTTP code, or NETWORK_ERROR; returns the body of a 2xx response.
     */
    private static String get(String url, AjaxStatus status) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // Sends the request; a refused connection, a timeout or an unknown host throws here
            // and ends in the catch block.
            int code = conn.getResponseCode();
            status.setCode(code);
            // For example, a 404 returns null with status 404, while a 204 falls through and
            // yields an empty string.
            if (code < 200 || code >= 300) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // Decoded only once the whole body is buffered, so a multi-byte character split
                // across two 8192-byte reads stays intact.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            status.setCode(AjaxStatus.NETWORK_ERROR);
            return null;
        } finally {
            // conn stays null when the URL is malformed (MalformedURLException is an IOException),
            // and then disconnect is skipped.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
