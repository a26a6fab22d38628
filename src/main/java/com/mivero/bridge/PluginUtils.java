package com.mivero.bridge;

import android.content.res.Resources;
import android.widget.PopupWindow;

import androidx.core.widget.PopupWindowCompat;

public final class PluginUtils {
    private PluginUtils() {}

    /** Converts dp to pixels at the screen's density: 320 dp at density 2 gives 640. */
    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static void setPopUpWindowLayoutType(PopupWindow popupWindow, int layoutType) {
        PopupWindowCompat.setWindowLayoutType(popupWindow, layoutType);
    }
}
