package com.xiaomi.mimoji.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.xiaomi.mimoji.MiApplication;
import com.xiaomi.mimoji.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the user's acceptance of the agreement (CTA) and tells the listeners what the user chose.
 */
public class MiCTAManager {
    private static final String PREFERENCES_NAME = "cta";
    private static final String KEY_ACCEPTED = "accepted";
    private static MiCTAManager sInstance;

    private final List<CTAListener> mListeners = new ArrayList<>();

    public interface CTAListener {
        void onAccept();

        void onReject();
    }

    public static synchronized MiCTAManager getInstance() {
        if (sInstance == null) {
            sInstance = new MiCTAManager();
        }
        return sInstance;
    }

    private SharedPreferences getPreferences() {
        return MiApplication.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isAccepted() {
        return getPreferences().getBoolean(KEY_ACCEPTED, false);
    }

    public void addListener(CTAListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(CTAListener listener) {
        mListeners.remove(listener);
    }

    /**
     * OK stores the acceptance and tells every listener; Exit tells every listener and ends the
     * activity. Listeners may remove themselves while being told, so a copy of the list is walked.
     */
    public CtaDialog getCtaDialog(final Activity activity) {
        CtaDialog dialog = new CtaDialog(activity, R.style.TranNaviFullDialog);
        dialog.setCtaListener(new CTAListener() {
            @Override
            public void onAccept() {
                getPreferences().edit().putBoolean(KEY_ACCEPTED, true).apply();
                for (CTAListener listener : new ArrayList<>(mListeners)) {
                    listener.onAccept();
                }
            }

            @Override
            public void onReject() {
                for (CTAListener listener : new ArrayList<>(mListeners)) {
                    listener.onReject();
                }
                activity.finish();
            }
        });
        return dialog;
    }
}
