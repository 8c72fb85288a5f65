/*
 * Checks and requests the three runtime permissions: camera, external storage writing and audio
 * recording. isAllPermissionGranted and requestPermission build the same list of missing
 * permissions; the first reports whether it is empty, the second asks the system for exactly those
 * under request code 100, which the activity's result callback receives. An instance also caches
 * one CtaDialog and one PermissionDialog, shows the cached dialog again on later calls, and
 * catches and prints any exception thrown while showing them.
 */
package com.xiaomi.mimoji.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.xiaomi.mimoji.R;
import com.xiaomi.mimoji.utils.LogUtils;

import java.util.ArrayList;

public class PermissionManager {

    /**
     * Accepts any Context; returns true only when none of the three checks finds a missing
     * permission.
     */
    public static boolean isAllPermissionGranted(Context activity){
        ArrayList<String> arrPer = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            arrPer.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            arrPer.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            arrPer.add(Manifest.permission.RECORD_AUDIO);
        }
        return arrPer.size()>0?false:true;
    }

    /**
     * Request permissions.
     */
    public static void requestPermission(Activity activity) {
        ArrayList<String> arrPer = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            arrPer.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            arrPer.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            arrPer.add(Manifest.permission.RECORD_AUDIO);
        }

        // Only missing permissions are requested, so granted ones are not asked for again; when
        // none is missing no request is made and only a log line is written.
        if (arrPer.size()>0) {
            LogUtils.log_main_step("We need some permissions in order to work");
            String []strPer = new String[arrPer.size()];
            arrPer.toArray(strPer);
            ActivityCompat.requestPermissions(activity, strPer, 100);
        } else {
            LogUtils.log_main_step("Please grant the permissions");
        }
    }

    private CtaDialog ctaDialog;

    public void showCtaDialog(Activity activity){
        try {
            if(ctaDialog!=null){
                ctaDialog.show();
            }else{
                // The first dialog is built by MiCTAManager for this activity and reused on every
                // later call, even if a different activity is passed.
                ctaDialog = MiCTAManager.getInstance().getCtaDialog(activity);
                ctaDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private PermissionDialog permissionDialog;
    public void showPermissionDialog(Activity activity){
        try {
            if(permissionDialog!=null){
                permissionDialog.show();
            }else{
                permissionDialog = new PermissionDialog(activity, R.style.TranNaviFullDialog,activity);
                permissionDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
