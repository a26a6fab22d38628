/*
 * Turns the advertising ID lookup into a result that is never null. Any exception is logged and
 * becomes an AdvertisingInfo whose identifier is null. Each call does a fresh lookup and caches
 * nothing.
 */
package com.mivero.bridge;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the device's advertising ID through Google Play services.
 */
public class PlayOnIdentifier {
    private static final String TAG = Log.makeTag("PlayOnIdentifier");

    private final Context mContext;

    public PlayOnIdentifier(Context context) {
        mContext = context;
    }

    /** The identifier is null when Play services cannot give one. */
    public AdvertisingInfo getAdvertisingInfo() {
        try {
            // The catch covers every Exception, so a failed lookup or a null info, which makes
            // getId throw, both end in the null-identifier result.
            return new AdvertisingInfo(AdvertisingIdClient.getAdvertisingIdInfo(mContext).getId());
        } catch (Exception e) {
            Log.w(TAG, e, "Advertising ID unavailable");
            return new AdvertisingInfo(null);
        }
    }

    public static class AdvertisingInfo {
        private final String mIdentifier;

        AdvertisingInfo(String identifier) {
            mIdentifier = identifier;
        }

        public String getIdentifier() {
            return mIdentifier;
        }

        @Override
        public String toString() {
            return "AdvertisingInfo{identifier=" + mIdentifier + "}";
        }
    }
}
