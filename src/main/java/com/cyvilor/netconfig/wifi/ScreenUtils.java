/*
 * Reads the system display metrics for the screen width in pixels and converts dp to pixels,
 * adding 0.5 before truncating so the result rounds.
 */
package com.cyvilor.netconfig.wifi;

import android.content.res.Resources;

/**
 * Screen sizes from the display metrics.
 */
public class ScreenUtils {

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
