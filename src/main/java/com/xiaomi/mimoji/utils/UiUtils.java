/*
 * Static view helpers: logging and toasts, a gallery scan for a saved file, view lookups that
 * attach listeners, colour and density lookups, and a touch handler that dims an image while it is
 * pressed. findRelativeLayout and findImage share findView and differ only in how they cast its
 * result.
 */
package com.xiaomi.mimoji.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class UiUtils {
    private static final String TAG = "AvatarApp";
    private static final float PRESSED_ALPHA = 0.5f;

    public static void Log(String message) {
        // Every message goes out at info level under one tag; a null message prints as "null".
        Log.i(TAG, String.valueOf(message));
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A media scan of the file, so the saved clip shows in the gallery.
     */
    public static void addToAlbum(Context context, String path) {
        // The null MIME type lets the scanner work it out from the file, and with no callback the
        // scan is not awaited.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static RelativeLayout findRelativeLayout(View root, int id, View.OnClickListener clickListener,
                                                    View.OnTouchListener touchListener) {
        // The cast assumes the id names a RelativeLayout.
        return (RelativeLayout) findView(root, id, clickListener, touchListener);
    }

    public static ImageView findImage(View root, int id, View.OnClickListener clickListener,
                                      View.OnTouchListener touchListener) {
        return (ImageView) findView(root, id, clickListener, touchListener);
    }

    /**
     * Finds the view and sets whichever listeners are given.
     */
    private static View findView(View root, int id, View.OnClickListener clickListener,
                                 View.OnTouchListener touchListener) {
        // The id must exist under root, since listeners are set on the result without a check.
        View view = root.findViewById(id);
        if (clickListener != null) {
            view.setOnClickListener(clickListener);
        }
        if (touchListener != null) {
            view.setOnTouchListener(touchListener);
        }
        return view;
    }

    public static int getColor(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Pressed look while the finger is down, normal again on up or cancel.
     */
    public static void commonTouch(ImageView image, MotionEvent event) {
        // The masked action keeps pointer index bits from hiding DOWN or UP; moves leave the alpha
        // as it is.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            image.setAlpha(PRESSED_ALPHA);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            image.setAlpha(1f);
        }
    }
}
