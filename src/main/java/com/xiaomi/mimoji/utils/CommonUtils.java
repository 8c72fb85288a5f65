/*
 * Static helpers: record-time text and a sleep that keeps the interrupt.
 */
package com.xiaomi.mimoji.utils;

import java.util.Locale;

public class CommonUtils {

    /**
     * Seconds as "mm:ss", so 10 gives "00:10".
     */
    public static String formatRecordTime(int seconds) {
        // Minutes are not capped at 59: 3725 seconds gives "62:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
