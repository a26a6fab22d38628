/*
 * Downloads a JSON configuration for the current application and keeps its values in fields that
 * the getters return. downloadConfig builds the address from PlayOnManager's host and application
 * ID, then starts a ParsingTask on a worker thread. That task reads the text, parses it, and
 * writes the fields directly from that thread, so a getter returns the defaults until parsing
 * reaches its key. onPostExecute then runs on the main thread and clears the task reference only
 * if that task is still the latest one.
 */
package com.mivero.bridge;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {
    String TAG = "RemoteConfig";
    /**
     * Holds the most recently started task; onPostExecute compares against it so that only that
     * task clears the reference.
     */
    ParsingTask          mParsingTask;


    private boolean isFastPixelEnabled = false;
    /**
     * Relative thresholds default to 100 and absolute ones to 0; they keep these values unless an
     * enabled fast_pixel block supplies that event.
     */
    private int startRelative = 100;
    private int startAbsolute = 0;
    private int firstQuartileRelative = 100;
    private int firstQuartileAbsolute = 0;
    private int midpointRelative = 100;
    private int midpointAbsolute = 0;
    private int thirdQuartileRelative = 100;
    private int thirdQuartileAbsolute = 0;
    private int completeRelative = 100;
    private int completeAbsolute = 0;
    private Drawable popupImage = null;
    /**
     * protTimes comes from protection_capping and protSeconds from protection_wait_time; both are
     * whole numbers and are kept when the key is absent or null.
     */
    private int protTimes = 3;
    private int protSeconds = 30;

    public boolean isFastPixelEnabled() {
        return isFastPixelEnabled;
    }

    public int getStartRelative() {
        return startRelative;
    }

    public int getStartAbsolute() {
        return startAbsolute;
    }

    public int getFirstQuartileRelative() {
        return firstQuartileRelative;
    }

    public int getFirstQuartileAbsolute() {
        return firstQuartileAbsolute;
    }

    public int getMidpointRelative() {
        return midpointRelative;
    }

    public int getMidpointAbsolute() {
        return midpointAbsolute;
    }

    public int getThirdQuartileRelative() {
        return thirdQuartileRelative;
    }

    public int getThirdQuartileAbsolute() {
        return thirdQuartileAbsolute;
    }

    public int getCompleteRelative() {
        return completeRelative;
    }

    public int getCompleteAbsolute() {
        return completeAbsolute;
    }

    public Drawable getPopUpImage() {
        return popupImage;
    }

    public int getProtTimes(){
        return protTimes;
    }

    public int getProtS(){
        // protSeconds is multiplied by 1000, so the default 30 gives 30000.
        return protSeconds*1000;
    }

    public void downloadConfig() {
        Uri.Builder builder = PlayOnManager.getInstance().getHost().buildUpon();
        builder.appendPath("config");
        builder.appendPath("package");
        builder.appendPath(PlayOnManager.getInstance().mApplicationID);
        mParsingTask = new ParsingTask();
        mParsingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder.toString());
    }

    private class ParsingTask extends AsyncTask<String, Void, Bundle> {
        /**
         * 0 means no error, 1 an unknown host, and 2 a missing resource or any other exception. It
         * is volatile because the worker thread writes it and onPostExecute reads it on the main
         * thread.
         */
        private volatile int    mParseError;

        /**
         * Lines are joined with no separator, so line breaks in the response are dropped. An
         * IOException ends reading and returns the text read so far. The caller closes the stream.
         */
        private String inputStreamToString(InputStream is) {
            StringBuilder total = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            try {
                while ((line = rd.readLine()) != null) {
                    total.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return total.toString();
        }

        protected Bundle doInBackground(String... params) {
            Bundle bundle = new Bundle();
            try {
                // A null argument returns an empty bundle and leaves mParseError at 0.
                if (params[0] == null) return bundle;

                InputStream is;
                // Any string starting with http, https included, is opened as a URL. Any other
                // string is read as inline JSON text.
                if (params[0].startsWith("http")) {
                    is = new URL(params[0]).openStream();
                } else {
                    is = new ByteArrayInputStream(params[0].getBytes());
                }

                String response = inputStreamToString(is);
                is.close();
                Log.i(TAG,"CONFIGS: "+response);
                // JSON errors are caught here, so they never set mParseError. Fields assigned
                // before the failing key keep their new values.
                try{
                    JSONObject jobject = new JSONObject(response);
                    // isNull is true both for a missing key and for an explicit JSON null, so
                    // either case keeps the default.
                    if(!jobject.isNull("protection_capping")) protTimes = jobject.getInt("protection_capping");
                    if(!jobject.isNull("protection_wait_time")) protSeconds = jobject.getInt("protection_wait_time");
                    // The image is downloaded on this worker thread before fast_pixel is read. It
                    // is wrapped using the system Resources rather than an application context.
                    if(!jobject.isNull("popup_image")){
                        String imageURL =jobject.getString("popup_image");
                        HttpURLConnection connection = (HttpURLConnection) new URL(imageURL).openConnection();
                        connection.connect();
                        Bitmap newPopupImage = BitmapFactory.decodeStream(connection.getInputStream());
                        connection.disconnect();
                        popupImage =  new BitmapDrawable(Resources.getSystem(), newPopupImage) ;
                    }
                    // Without a fast_pixel block the method returns here, leaving all event
                    // thresholds as they were.
                    if(jobject.isNull("fast_pixel")) return bundle;
                    JSONObject content = jobject.getJSONObject("fast_pixel");
                    // A missing enabled key throws JSONException, which is caught below.
                    isFastPixelEnabled = content.getBoolean("enabled");
                    // When the block is disabled, no event objects are read and the thresholds
                    // keep their current values.
                    if(!isFastPixelEnabled)return bundle;
                    // Each event object needs both integers. For example, {"relative":50} sets
                    // startRelative to 50, then throws on absolute, so the later events are
                    // skipped.
                    if(!content.isNull("start")){
                        JSONObject start = content.getJSONObject("start");
                        startRelative = start.getInt("relative");
                        startAbsolute = start.getInt("absolute");
                        Log.i(TAG,"Parsed: startRelative " + startRelative);
                        Log.i(TAG,"Parsed: startAbsolute " + startAbsolute);
                    }
                    if(!content.isNull("firstQuartile")){
                        JSONObject item = content.getJSONObject("firstQuartile");
                        firstQuartileRelative = item.getInt("relative");
                        firstQuartileAbsolute= item.getInt("absolute");
                        Log.i(TAG,"Parsed: firstQuartileRelative " + firstQuartileRelative);
                        Log.i(TAG,"Parsed: firstQuartileAbsolute " + firstQuartileAbsolute);
                    }
                    if(!content.isNull("midpoint")){
                        JSONObject item = content.getJSONObject("midpoint");
                        midpointRelative = item.getInt("relative");
                        midpointAbsolute = item.getInt("absolute");
                        Log.i(TAG,"Parsed: midpointRelative " + midpointRelative);
                        Log.i(TAG,"Parsed: midpointAbsolute " + midpointAbsolute);
                    }
                    if(!content.isNull("thirdQuartile")){
                        JSONObject item = content.getJSONObject("thirdQuartile");
                        thirdQuartileRelative = item.getInt("relative");
                        thirdQuartileAbsolute = item.getInt("absolute");
                        Log.i(TAG,"Parsed: thirdQuartileRelative " + thirdQuartileRelative);
                        Log.i(TAG,"Parsed: thirdQuartileAbsolute " + thirdQuartileAbsolute);
                    }
                    if(!content.isNull("complete")){
                        JSONObject item = content.getJSONObject("complete");
                        completeRelative = item.getInt("relative");
                        completeAbsolute = item.getInt("absolute");
                        Log.i(TAG,"Parsed: completeRelative " + completeRelative);
                        Log.i(TAG,"Parsed: completeAbsolute " + completeAbsolute);
                    }
                }catch (JSONException j){
                    j.printStackTrace();
                }
            } catch (UnknownHostException e) {
                Log.e(TAG, e, "Download exception");
                mParseError = 1;
            } catch (FileNotFoundException e) {
                Log.w(TAG, e, "Download exception: " + params[0]);
                mParseError = 2;
            } catch (Exception e) {
                Log.e(TAG, e, "VAST parser exception: " + params[0]);
                mParseError = 2;
            }
            return bundle;
        }


        /**
         * Runs on the main thread. The identity check means a superseded task returns without
         * touching mParsingTask.
         */
        protected void onPostExecute(Bundle result) {
            if (mParsingTask == this) {
                mParsingTask = null;

                // Returns early when any error code was recorded or the bundle is null or empty.
                if (mParseError != 0 || result == null || result.isEmpty()) {
                    return;
                }

                result.getString("url");
            }
        }
    }

}
