/*
 * Full-screen dialog with exit and OK buttons that shows the cta_message text, turning the span
 * from its first 《 to its last 》 into a link that opens the privacy URL through ACTION_VIEW. The
 * back key is ignored, so the buttons are the only way out: exit calls the listener's onReject and
 * leaves the dialog showing, while OK calls onAccept and then dismisses. With no listener set
 * neither button does anything.
 */
package com.xiaomi.mimoji.manager;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mimoji.R;
import com.xiaomi.mimoji.utils.UiUtils;

public class CtaDialog extends Dialog implements View.OnClickListener {

    private TextView tvMessage;
    private RelativeLayout layoutExit,layoutOk;
    private MiCTAManager.CTAListener ctaListener;

    public CtaDialog(@NonNull Context context) {
        super(context);
    }

    public CtaDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * The empty body swallows back presses, so the user cannot close the dialog without choosing.
     */
    @Override
    public void onBackPressed() {

    }

    public void setCtaListener(MiCTAManager.CTAListener listener) {
        this.ctaListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View ctaView = View.inflate(getContext(), R.layout.dialog_cta, null);
        setContentView(ctaView);
        // Makes the window fill the full width and height once the content view is set.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutExit = UiUtils.findRelativeLayout(ctaView, R.id.btnLayoutCtaExit, this, null);
        layoutOk = UiUtils.findRelativeLayout(ctaView, R.id.btnLayoutCtaOk, this, null);
        tvMessage = ctaView.findViewById(R.id.tvMessage);
        setUrlColor();
    }

    private void setUrlColor() {
        // 设置部分文字点击事件
        String agreePre = getContext().getString(R.string.cta_message);
        SpannableString spanText = new SpannableString(agreePre);
        MyClickableSpan myClickableSpan = new MyClickableSpan(getContext(),getContext().getString(R.string.cta_privacy_url));
        // The message must contain both 《 and 》; if either is missing an index becomes -1 or 0 and
        // setSpan throws. E.g. for "read 《Policy》 now" start is 5 and end is 12 + 1 = 13, so both
        // brackets fall inside the link.
        int startIndex = agreePre.indexOf("《");
        int endIndex = agreePre.lastIndexOf("》")+1;
        spanText.setSpan(myClickableSpan, startIndex, endIndex,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvMessage.setText(spanText);
        // LinkMovementMethod is what delivers taps to the ClickableSpan; without it the text is
        // drawn as a link but does nothing.
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        // Exit only reports the rejection; closing the dialog or the app is left to the listener.
        if (v == layoutExit) {
            if(ctaListener!=null) ctaListener.onReject();
        }else if(v == layoutOk && ctaListener!=null){
            ctaListener.onAccept();
            dismiss();
        }
    }

    private static class MyClickableSpan extends ClickableSpan{
        private Context context;
        private String url;
        public MyClickableSpan(Context ctx, String url){
            this.context = ctx;
            this.url = url;
        }
        // 设置链接的下划线和颜色
        @TargetApi (Build.VERSION_CODES.M)
        @Override
        public void updateDrawState(TextPaint ds) {
            // Context.getColor(int) was added in API 23, the level named by @TargetApi on this
            // method.
            ds.setUnderlineText(true);
            ds.setColor(context.getColor(R.color.cta_blue));
        }

        @Override
        public void onClick(View widget) {
            // Hands the privacy URL to whichever activity handles ACTION_VIEW for it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            context.startActivity(intent);
        }
    }
}
