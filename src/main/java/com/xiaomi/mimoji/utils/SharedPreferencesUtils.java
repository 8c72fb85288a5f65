/*
 * Keeps one flag in the private "avatar_clip" preferences that records whether the splash view has
 * been hidden.
 */
package com.xiaomi.mimoji.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.xiaomi.mimoji.MiApplication;

public class SharedPreferencesUtils {
    private static final String PREFERENCES_NAME = "avatar_clip";
    private static final String KEY_SPLASH_HIDE = "splash_hide";

    private static SharedPreferences getPreferences() {
        return MiApplication.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True until setSplashHide() has been called once, across starts.
     */
    public static boolean showSplashView() {
        return !getPreferences().getBoolean(KEY_SPLASH_HIDE, false);
    }

    public static void setSplashHide() {
        // apply writes to disk in the background, while the in-memory value reads true at once.
        getPreferences().edit().putBoolean(KEY_SPLASH_HIDE, true).apply();
    }
}
