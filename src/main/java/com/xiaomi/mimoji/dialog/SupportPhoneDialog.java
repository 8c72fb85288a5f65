package com.xiaomi.mimoji.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.xiaomi.mimoji.R;

/**
 * Tells the user that this phone can't run the app; its one button ends the activity.
 */
public class SupportPhoneDialog {

    public static void showSupport(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.support_phone_message)
                .setCancelable(false)
                .setPositiveButton(R.string.support_phone_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.finish();
                    }
                })
                .show();
    }
}
