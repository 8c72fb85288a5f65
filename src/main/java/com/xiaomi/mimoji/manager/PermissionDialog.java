/*
 * Full-screen dialog that ignores the back key and acts on an owner activity given to the
 * constructor. Cancel finishes that activity and OK calls PermissionManager.requestPermission on
 * it; in both cases the dialog then dismisses, but only when an owner activity is set.
 */
package com.xiaomi.mimoji.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mimoji.R;
import com.xiaomi.mimoji.utils.UiUtils;

public class PermissionDialog extends Dialog implements View.OnClickListener{

    private TextView tvMessage;
    private RelativeLayout layoutCancel,layoutOk;

    public PermissionDialog(@NonNull Context context, int themeResId,Activity activity) {
        super(context, themeResId);
        // The separate activity argument becomes the owner that both buttons act on; with a null
        // owner neither button does anything.
        setOwnerActivity(activity);
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View permissionView = View.inflate(getContext(), R.layout.dialog_permission, null);
        setContentView(permissionView);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutCancel = UiUtils.findRelativeLayout(permissionView, R.id.btnLayoutPermissionCancel, this, null);
        layoutOk = UiUtils.findRelativeLayout(permissionView, R.id.btnLayoutPermissionOk, this, null);
    }

    @Override
    public void onClick(View v) {
        if (v == layoutCancel) {
            if(getOwnerActivity()!=null){
                getOwnerActivity().finish();
                dismiss();
            }
        }else if(v == layoutOk){
            if(getOwnerActivity()!=null){
                // The system prompt opens asynchronously, and its result is delivered to the owner
                // activity's onRequestPermissionsResult, not to this dialog.
                PermissionManager.requestPermission(getOwnerActivity());
                dismiss();
            }
        }
    }
}
