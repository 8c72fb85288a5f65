/*
 * Robolectric tests of screen behaviour once the app is ready: the more-info panel and its privacy
 * link, the back key, pause and resume during recording and in preview, and when statistics are
 * written. Statistics are counted from ShadowLog entries under the MiStatInterface tag, matched by
 * message suffix. Most tests start from Phone.startReady, and the pause tests keep its controller
 * to drive the activity lifecycle.
 */
package com.xiaomi.mimoji;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import com.sensetime.view.ARDisplayGLView;
import com.xiaomi.mimoji.model.AppModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 13 to 16: more info and privacy, the back key, pause and resume, statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class UiTest {

    /**
     * Counts log lines whose message ends with the suffix, so each repeat counts once and events
     * with other endings are ignored.
     */
    private static long statisticsEvents(String suffix) {
        return ShadowLog.getLogsForTag("MiStatInterface").stream().filter(log -> log.msg.endsWith(suffix)).count();
    }

    @Test
    public void moreInfoOpensThePanelWhosePrivacyOpensTheBrowserAndMaskCloses() throws Exception {
        MainActivity activity = Phone.startReady().get();
        View moreInfo = activity.findViewById(R.id.imgMoreInfo);

        // Opening the panel shows tvPrivacy. Clicking it starts a browser intent with an http URL,
        // closes the panel and leaves the more-info button visible.
        moreInfo.performClick();
        assertTrue(activity.findViewById(R.id.tvPrivacy).isShown());
        activity.findViewById(R.id.tvPrivacy).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("http"));
        assertFalse(activity.findViewById(R.id.tvPrivacy).isShown());
        assertEquals(View.VISIBLE, moreInfo.getVisibility());

        // Once reopened, the panel closes again when its mask is tapped.
        moreInfo.performClick();
        activity.findViewById(R.id.imgMoreMask).performClick();
        assertFalse(activity.findViewById(R.id.tvPrivacy).isShown());
    }

    @Test
    public void firstBackPressAsksAgainInsteadOfExiting() throws Exception {
        MainActivity activity = Phone.startReady().get();

        // The first back press is consumed (onKeyDown returns true) and shows a toast instead of
        // finishing the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("Hit back button again to close the application...", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pauseStopsTheRecordingAndResumeShowsTheAvatarAgain() throws Exception {
        ActivityController<MainActivity> controller = Phone.startReady();
        MainActivity activity = controller.get();
        ARDisplayGLView display = Phone.startDisplay(activity);
        activity.findViewById(R.id.imgEdge).performClick();
        assertTrue(AppModel.instance().isRecordingState());

        // Pausing mid-take stops the recording, leaves no loading view inflated and covers the
        // avatar display.
        controller.pause();
        assertFalse(AppModel.instance().isRecordingState());
        assertEquals(null, activity.findViewById(R.id.tvLoad));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.display_cover).getVisibility());

        controller.resume();
        // After resume the cover stays until a frame is drawn and the work it posts has run.
        display.onDrawFrame(null);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.display_cover).getVisibility());
    }

    @Test
    public void previewResumedFromTheBackgroundIsUncoveredByItsFirstFrame() throws Exception {
        ActivityController<MainActivity> controller = Phone.startReady();
        MainActivity activity = controller.get();
        ARDisplayGLView display = Phone.startDisplay(activity);
        activity.findViewById(R.id.imgEdge).performClick();
        display.onDrawFrame(null);
        // The take runs its ten seconds out; the preview opens.
        shadowOf(getMainLooper()).idle();
        // The frame after the automatic stop lets the preview open, which waitFor polls for.
        display.onDrawFrame(null);
        Phone.waitFor(() -> activity.findViewById(R.id.changeVoice1) != null);

        // Pause and resume while in preview, after which the first drawn frame must uncover the
        // display again.
        controller.pause().resume();
        display.onDrawFrame(null);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.display_cover).getVisibility());
    }

    @Test
    public void statisticsAreRecordedOnlyAfterInit() throws Exception {
        Phone.newProcess();
        Phone.addCameras(true);
        // This activity is built without accepting the agreement, so the app is not initialised
        // and a click event reported now is not logged.
        Robolectric.buildActivity(MainActivity.class).setup();
        Statistics.reportClickEvent("BeforeInit");
        assertEquals(0, statisticsEvents("BeforeInit"));

        MainActivity activity = Phone.startReady().get();
        // startReady begins a fresh process whose init logs exactly one main page start.
        assertEquals(1, statisticsEvents("page start main_page"));
        RecyclerView modes = activity.findViewById(R.id.mode_recycler_view);
        // Position 3 of the model list is expected to log ModelClick_xiongmao exactly once.
        modes.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(1, statisticsEvents("ModelClick_xiongmao"));
    }
}
