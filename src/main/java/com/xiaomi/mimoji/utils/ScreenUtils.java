package com.xiaomi.mimoji.utils;

import android.graphics.Point;
import android.util.DisplayMetrics;

import com.xiaomi.mimoji.MiApplication;

public class ScreenUtils {
    private static int sMarginTop;

    private static DisplayMetrics getDisplayMetrics() {
        return MiApplication.getContext().getResources().getDisplayMetrics();
    }

    /**
     * Screen size in pixels, x the width and y the height.
     */
    public static Point getScreenWidthAndHeight() {
        DisplayMetrics metrics = getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static float getDensityFloat() {
        return getDisplayMetrics().density;
    }

    /**
     * The face error tip sits a quarter of the screen height below the top. Worked out once.
     */
    public static void initErrorMarginTop() {
        if (sMarginTop == 0) {
            sMarginTop = getScreenWidthAndHeight().y / 4;
        }
    }

    public static int getMarginTop() {
        return sMarginTop;
    }
}
