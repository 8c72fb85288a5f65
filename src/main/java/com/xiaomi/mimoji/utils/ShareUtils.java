/*
 * Each public method picks one package and activity pair from Consts and passes it to share, which
 * builds the same send intent for all of them.
 */
package com.xiaomi.mimoji.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.xiaomi.mimoji.Consts;

import java.io.File;

/**
 * Sends the mixed clip to the share targets named in Consts.
 */
public class ShareUtils {

    public static void shareToWeixin(Context context, String path) {
        share(context, path, Consts.WECHAT_P_N, Consts.WECHAT_C_N);
    }

    public static void shareToQQ(Context context, String path) {
        share(context, path, Consts.QQ_P_N, Consts.QQ_C_N);
    }

    public static void shareToWeibo(Context context, String path) {
        share(context, path, Consts.MICROBLOG_P_N, Consts.MICROBLOG_C_N);
    }

    public static void shareToMiliao(Context context, String path) {
        share(context, path, Consts.MILIAO_P_N, Consts.MILIAO_C_N);
    }

    private static void share(Context context, String path, String packageName, String className) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(Consts.VIDEO_TYPE_SHARE);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        // An explicit component, so only that app's activity is opened.
        intent.setComponent(new ComponentName(packageName, className));
        // Needed because the context passed in need not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
