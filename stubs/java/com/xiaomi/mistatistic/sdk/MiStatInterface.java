/*
 * Stand-in for the statistics SDK (com.xiaomi.mistatistic.sdk), which can't be had here. It keeps
 * only the calls that the app makes, sends nothing anywhere and writes each event to the log
 * once initialize() has been called; events before that are ignored.
 */
package com.xiaomi.mistatistic.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MiStatInterface {
    private static final String TAG = "MiStatInterface";
    private static boolean sInitialized;

    public static void initialize(Context context, String appId, String appKey, String channel) {
        sInitialized = true;
        Log.i(TAG, "initialize, app " + appId + ", channel " + channel);
    }

    public static void setUploadPolicy(int policy, long interval) {
        record("upload policy " + policy + " (nothing is uploaded)");
    }

    public static void recordCountEventAnonymous(String category, String key) {
        record("count event " + category + "/" + key);
    }

    public static void recordPageStart(Activity activity, String pageName) {
        record("page start " + pageName);
    }

    public static void recordPageEnd() {
        record("page end");
    }

    private static void record(String event) {
        if (sInitialized) {
            Log.i(TAG, event);
        }
    }
}
