package com.mivero.bridge;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fires an ad's tracking URLs: one GET each, off the main thread. Only the status is read.
 */
public final class Ad {
    private static final String TAG = Log.makeTag("Ad");

    private Ad() {}

    public static void trackUrls(final ArrayList<String> urls) {
        if (urls == null) return;
        for (final String url : urls) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setRequestMethod("GET");
                        Log.i(TAG, "Tracked " + url + ": " + connection.getResponseCode());
                    } catch (IOException e) {
                        Log.w(TAG, e, "Tracking failed:", url);
                    } finally {
                        if (connection != null) connection.disconnect();
                    }
                }
            });
        }
    }

    /** The SDK's own events, sent the same way as the ad's. */
    public static void trackInternalUrls(ArrayList<String> urls) {
        trackUrls(urls);
    }
}
