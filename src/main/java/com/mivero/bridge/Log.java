/*
 * Wraps android.util.Log so that all SDK tags share one fixed prefix. The Throwable overloads join
 * their message parts and pass the exception on, so the stack trace is logged too.
 */
package com.mivero.bridge;

import android.text.TextUtils;

/**
 * The SDK's logging: writes to android.util.Log under tags made by makeTag.
 */
public final class Log {
    private static final String TAG_PREFIX = "PlayOn.";

    private Log() {}

    public static String makeTag(String name) {
        return TAG_PREFIX + name;
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    /**
     * Joins the parts with single spaces, so w(tag, e, "Tracking failed:", url) logs "Tracking
     * failed: " followed by the URL, with the trace.
     */
    public static void w(String tag, Throwable throwable, Object... message) {
        android.util.Log.w(tag, TextUtils.join(" ", message), throwable);
    }

    public static void e(String tag, Throwable throwable, Object... message) {
        android.util.Log.e(tag, TextUtils.join(" ", message), throwable);
    }
}
