/*
 * Converts dp to pixels at the context's display density and rounds to the nearest pixel: 33 dp at
 * 1.5 gives 49.5 + 0.5 = 50.
 */
package com.mivero.bridge;

import android.content.Context;

public final class DisplayUtil {
    private DisplayUtil() {}

    public static float getDeviceDensityPixelScale(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int densityPixelsToPixels(float scale, int dp) {
        return (int) (dp * scale + 0.5f);
    }
}
