/*
 * Robolectric tests that start MainActivity with Phone.startReady and then feed it GL callbacks
 * and synthetic camera frames by hand. They check that the error tip and wake lock follow face
 * detection, that the splash hides on a timer and its stored flag holds in a fresh process, and
 * that a tapped avatar reaches the display's load log. Each test gets its own process through
 * startReady, so AppModel state from one test does not carry into the next.
 */
package com.xiaomi.mimoji;

import android.os.PowerManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sensetime.view.ARDisplayGLView;
import com.xiaomi.mimoji.model.AppModel;
import com.xiaomi.mimoji.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 5 to 7: the splash tip, the avatar choice and face tracking.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceAndModelTest {

    @Test
    public void faceFramesHideTheErrorTipAndHoldTheWakeLock() throws Exception {
        // startReady waits until the GL views exist, so startCamera can find its view. The wake
        // lock is fetched after the camera starts, so the latest lock created up to that point is
        // the one asserted on.
        MainActivity activity = Phone.startReady().get();
        Phone.startCamera(activity);
        View tip = activity.findViewById(R.id.error_tip);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();

        // A flat grey frame stands for no face, so the tip shows the out-of-range text and the
        // lock stays released.
        Phone.cameraFrame(false);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(activity.getString(R.string.error_tip_out_range),
                ((TextView) activity.findViewById(R.id.tv_error_tip)).getText().toString());
        assertFalse(wakeLock.isHeld());

        Phone.cameraFrame(true);
        // idleFor 200 ms, rather than idle, lets delayed main-looper work come due before the tip
        // and lock are checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(AppModel.instance().faceDetected());
        assertEquals(View.GONE, tip.getVisibility());
        assertTrue(wakeLock.isHeld());
    }

    @Test
    public void splashHidesByTimerAndStaysHiddenOnTheNextStart() throws Exception {
        MainActivity activity = Phone.startReady().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_root).getVisibility());

        // Five seconds of looper time lets the splash timer fire. The stored flag is then false,
        // so the next process's activity starts with the splash already gone.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, activity.findViewById(R.id.splash_root).getVisibility());
        assertFalse(SharedPreferencesUtils.showSplashView());

        Phone.newProcess();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, next.findViewById(R.id.splash_root).getVisibility());
    }

    @Test
    public void chosenModelIsLoadedIntoTheAvatarView() throws Exception {
        MainActivity activity = Phone.startReady().get();
        ARDisplayGLView display = Phone.startDisplay(activity);
        // The first drawn frame leads to posted work that hides the display cover, and idle runs
        // that work.
        display.onDrawFrame(null);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.display_cover).getVisibility());

        RecyclerView modes = activity.findViewById(R.id.mode_recycler_view);
        // Adapter position 1 is expected to hold the model named "pig". The log is cleared before
        // the next frame, so entry 0 is the load that frame triggers.
        modes.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(getMainLooper()).idle();
        ShadowLog.clear();
        display.onDrawFrame(null);

        assertEquals("pig", AppModel.instance().getCurrentModelSetting().name);
        assertEquals("load avatar pig", ShadowLog.getLogsForTag("ARDisplayGLView").get(0).msg);
    }
}
