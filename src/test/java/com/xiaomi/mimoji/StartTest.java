/*
 * Robolectric tests of the start sequence up to the SDK start. MainActivity is built on a phone
 * with or without a front camera, and the agreement dialog, the permission request and its result,
 * and the permission dialog are driven by hand. setUp calls Phone.newProcess before each test, so
 * acceptance and init state do not leak between tests. Each test adds cameras before building the
 * activity, because the support dialog already shows right after setup. The last test uses
 * Phone.startReady and checks the SDK state, the licence toast and the unpacked model textures.
 */
package com.xiaomi.mimoji;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.xiaomi.mimoji.manager.MiCTAManager;
import com.xiaomi.mimoji.manager.PermissionDialog;
import com.xiaomi.mimoji.model.AppModel;
import com.xiaomi.mimoji.model.ModelConfig;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 to 4: the phone check, the agreement, the permissions and the SDK start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // newProcess resets the AppModel, MiCTAManager, EventBus and camera singletons and creates
        // the application again.
        Phone.newProcess();
    }

    @Test
    public void phoneWithoutFrontCameraGetsOnlyTheSupportDialog() {
        // With only a back camera, the support dialog shows and no record UI is inflated. Its
        // positive button finishes the activity once the looper runs.
        Phone.addCameras(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(activity.findViewById(R.id.recordBottom));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitFromTheAgreementEndsTheAppAndAcceptsNothing() {
        Phone.addCameras(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Exit on the agreement finishes the activity: acceptance stays false, AppModel is not
        // initialised and no work thread is created.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLayoutCtaExit).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(MiCTAManager.getInstance().isAccepted());
        assertFalse(AppModel.instance().isInited());
        assertNull(AppModel.instance().getWorkThread());
    }

    @Test
    public void agreementShowsItsPrivacyLinkAndOkAsksForThePermissions() {
        Phone.addCameras(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage);
        // The message is Spanned and exactly one ClickableSpan is expected. Clicking it starts a
        // VIEW intent for the privacy URL string resource.
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(message);
        Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.getString(R.string.cta_privacy_url), browser.getDataString());

        // OK records acceptance, inflates the record UI, creates the work thread and requests all
        // three permissions in the order of Phone.PERMISSIONS.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLayoutCtaOk).performClick();
        assertTrue(MiCTAManager.getInstance().isAccepted());
        assertNotNull(activity.findViewById(R.id.recordBottom));
        assertNotNull(AppModel.instance().getWorkThread());
        assertArrayEquals(Phone.PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void refusedPermissionsShowTheDialogWhoseOkAsksAgainAndCancelEnds() {
        Phone.addCameras(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLayoutCtaOk).performClick();

        // Denying all three (-1) shows the PermissionDialog. Request code 100 matches the one
        // Phone.grantPermissions passes.
        activity.onRequestPermissionsResult(100, Phone.PERMISSIONS, new int[]{-1, -1, -1});
        PermissionDialog dialog = (PermissionDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The camera is granted before OK, so the repeated request asks only for the two still
        // missing: storage and audio.
        shadowOf(activity.getApplication()).grantPermissions(Phone.PERMISSIONS[0]);
        dialog.findViewById(R.id.btnLayoutPermissionOk).performClick();
        assertFalse(dialog.isShowing());
        assertArrayEquals(new String[]{Phone.PERMISSIONS[1], Phone.PERMISSIONS[2]},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A second refusal followed by Cancel finishes the activity without initialising AppModel.
        activity.onRequestPermissionsResult(100, Phone.PERMISSIONS, new int[]{-1, -1, -1});
        dialog.findViewById(R.id.btnLayoutPermissionCancel).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(AppModel.instance().isInited());
    }

    @Test
    public void grantedPermissionsStartTheSdkWhoseLicenceIsRefused() throws Exception {
        MainActivity activity = Phone.startReady().get();

        assertTrue(AppModel.instance().isInited());
        // The licence check is expected to fail here and is shown as a toast, yet init still
        // completes, the camera view exists and the default model is "mitu".
        assertEquals("licence验证失败", ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.findViewById(R.id.gl_camera));
        assertEquals("mitu", AppModel.instance().getCurrentModelSetting().name);
        for (int i = 0; i < ModelConfig.instance().getModelCount(); i++) {
            ModelConfig.ModelSetting setting = ModelConfig.instance().getSettingAtIndex(i);
            // Each model's first texture must exist as a file and its temp directory must be gone,
            // so unpacking finished and was cleaned up.
            assertTrue(setting.name, new File(setting.textureImgs[0]).isFile());
            assertFalse(new File(setting.getTempDir()).exists());
        }
    }
}
