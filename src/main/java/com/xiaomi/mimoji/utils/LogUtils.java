package com.xiaomi.mimoji.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. The main start-up steps share one tag so they can be
 * followed together.
 */
public class LogUtils {
    private static final String MAIN_STEP_TAG = "MainStep";

    public static void logd(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void logw(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void loge(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void log_main_step(String message) {
        Log.i(MAIN_STEP_TAG, String.valueOf(message));
    }
}
