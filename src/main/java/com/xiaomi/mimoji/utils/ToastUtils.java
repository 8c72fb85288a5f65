package com.xiaomi.mimoji.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.xiaomi.mimoji.MiApplication;

public class ToastUtils {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Safe from any thread: the toast is shown on the main thread.
     */
    public static void showText(final String text) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MiApplication.getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
