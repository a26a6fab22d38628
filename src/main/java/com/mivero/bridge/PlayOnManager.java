/*
 * Keeps one shared instance that, once initialize receives an activity and key, picks a test or
 * live base URL and gathers the package name and advertising identifier. It then queues a one-off
 * GET identification request on a background thread and starts a remote config download. The
 * request URL is built from the normalized host, an "initialize" path, the last GPS position when
 * allowed, and fixed query parameters. Fields written in initialize are read later by
 * sendIdentification on a pool thread, so they must all be set before the task is queued.
 */
package com.mivero.bridge;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class PlayOnManager {
    public static final String API_ID = "api_key";
    public static final String PACKAGE_ID = "package_id";
    public static final String LATITUDE = "lat";
    public static final String LONGITUDE = "long";
    public static final String USER_ID = "user_id";
    private static PlayOnManager instance;

    /**
     * Read only inside initialize to choose the host, so setTestEnabled has an effect only when
     * called before initialize.
     */
    public boolean isTestEnabled = false;
    private Activity mActivity;
    private RemoteConfig settings;
    public String mApplicationID;
    public String mApiKey;
    public Uri mHostUri;
    private PlayOnIdentifier mIdentifier;
    public String mAdvertisingID;
    public boolean isLocationEnabled;

    public enum maxAdSize {Width300Height50, Width320Height50}
    public enum adPosition {TopLeft, TopCenter,TopRight, Centered, BottomLeft, BottomCenter, BottomRight}

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PlayOnManager getInstance(){
        if (instance == null){
            instance = new PlayOnManager();
        }

        return instance;
    }

    public RemoteConfig getSettings() {
        return settings;
    }

    /**
     * Both the host and mAdvertisingID are set before the background task is queued, because
     * sendIdentification reads them.
     */
    public void initialize(Activity activity, String key){
        if (isTestEnabled){
            setHost("test-server.example");
        }
        else{
            setHost("live-server.example");
        }

        mActivity = activity;
        mIdentifier = new PlayOnIdentifier(mActivity);

        mApiKey = key;
        mApplicationID = mActivity.getPackageName();
        mAdvertisingID = mIdentifier.getAdvertisingInfo().getIdentifier();

        // The request runs off the calling thread, which is the main thread when an activity calls.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                sendIdentification();
            }
        });

        // The config download starts as soon as the request is queued; it does not wait for the
        // identification response.
        settings = new RemoteConfig();
        settings.downloadConfig();
    }

    private void sendIdentification(){
        URL url = null;
        HttpURLConnection urlConnection = null;
        final Uri.Builder builder = mHostUri.buildUpon();
        builder.appendPath("initialize");

        LocationManager service = (LocationManager)mActivity.getSystemService(Context.LOCATION_SERVICE);
        // Coordinates are added only when the GPS provider is on and both location permissions are
        // granted; otherwise the request goes out without lat and long.
        isLocationEnabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(isLocationEnabled && ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            Location location = service.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // No fix may be available yet even with GPS enabled
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                builder.appendQueryParameter(LATITUDE, String.valueOf(latitude));
                builder.appendQueryParameter(LONGITUDE, String.valueOf(longitude));
            }
        }

        builder.appendQueryParameter(API_ID, mApiKey);
        builder.appendQueryParameter(PACKAGE_ID, mApplicationID);
        builder.appendQueryParameter(USER_ID, mAdvertisingID);
        // A fresh random UUID per call gives each request its own id.
        builder.appendQueryParameter("request_id", UUID.randomUUID().toString());
        builder.appendQueryParameter("playonsdk", "android-0.0.1");
        builder.appendQueryParameter("platform", "android");

        Uri host = builder.build();
        String urlString = host.toString();
        // Keep the API key out of the logs
        String loggedUrl = TextUtils.isEmpty(mApiKey) ? urlString : urlString.replace(Uri.encode(mApiKey), "***");
        Log.i("PlayOnManager", "Request: " + loggedUrl + " " + mIdentifier.getAdvertisingInfo());
        try {
            url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            // The connect timeout is 15 s and the read timeout is 10 s, so a stalled server ties
            // up the pool thread for at most about that long per phase.
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            // getResponseCode sends the request and waits for the status; the response body is
            // never read.
            Log.i("PlayOnManager", "Request Code: " + urlConnection.getResponseCode());
        } catch (IOException e) {
            Log.e("PlayOnManager", e, "exception for: " + loggedUrl);
        } finally {
            // Runs on success and on failure. It is null when the URL could not be built or the
            // connection could not be opened.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    public void setHost(final String hostname) {
        mHostUri = Uri.parse(normalizeHost(hostname));
    }

    private static String normalizeHost(String hostname) {
        if (!TextUtils.isEmpty(hostname)) {
            hostname = hostname.trim();
            if (!hostname.startsWith("https")) {
                hostname = "https://".concat(hostname);
            }
            int hostnameLastIndex = hostname.length() - 1;
            if (hostname.charAt(hostnameLastIndex) == '/') {
                hostname = hostname.substring(0, hostnameLastIndex);
            }
        }
        return hostname;
    }

    public void setTestEnabled(boolean b){
        isTestEnabled = b;
    }


    public Uri getHost() {
        return mHostUri;
    }

    /**
     * Needs initialize first, since mActivity is null until then.
     */
    public Context getContext(){
        return mActivity.getApplicationContext();
    }


    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Empty package-private lifecycle hooks; callers may invoke them, but they do nothing.
     */
    void onStart() {}
    void onResume() {}
}
