/*
 * Answers two questions about the display through a Context's resources: whether the screen size
 * class is large or bigger, and the current width in pixels.
 */
package com.elrizo.britneyspears;

import android.content.Context;
import android.content.res.Configuration;

final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * True on a large or extra-large screen.
     */
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants ascend from SMALL to XLARGE, so this test covers large and xlarge. An
        // undefined size (0) counts as not large.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in pixels.
     */
    static int screenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
