/*
 * Robolectric tests of the record-to-share flow. A 440 Hz tone stands in for the microphone, the
 * media player reports a one-second clip, and each test starts from a ready activity whose avatar
 * display has a surface and one drawn frame. recordClip drives a take with real sleeps and waits
 * for the voice-change views. mixerFindsTracks registers extractor tracks for the recorded mp4 and
 * the two aac files, so the mixer has input. The tests then check the wav header and samples, the
 * automatic ten-second end, paused duration, the changed voice files, saving, encoder failure,
 * sharing and the return to recording.
 */
package com.xiaomi.mimoji;

import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.sensetime.view.ARDisplayGLView;
import com.xiaomi.mimoji.model.AppModel;
import com.xiaomi.mimoji.model.record.RecordManager;
import com.xiaomi.mimoji.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 8 to 12: record, preview with voices, save, share and back to record.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * The activity and display are fields so the helpers can click views and draw frames between a
     * test's steps.
     */
    private MainActivity activity;
    private ARDisplayGLView display;

    @Before
    public void setUp() throws Exception {
        // The microphone hears a 440 Hz tone, in real time.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // The sample index runs on across reads, so the sine continues without a phase jump
            // from one buffer to the next.
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // The data is a little-endian 16-bit mono stream, with each pair of bytes holding
                // one sample of amplitude up to 8000.
                ByteBuffer out = ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN);
                while (out.remaining() >= 2) {
                    // Sample n is 8000·sin(2π·440·n/44100). For n = 25 the angle is about 1.5672,
                    // the value about 7999.95, and the (short) cast truncates it to 7999, the
                    // value the wav test reads.
                    out.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 44100)));
                }
                try {
                    // Sleeping size·1000/88200 ms paces the stream at real time. At 44100
                    // samples/s × 2 bytes = 88200 bytes per second, a 4410-byte read takes 50 ms.
                    Thread.sleep(size * 1000L / 88200);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, so the reading thread can still see that it was
                    // interrupted.
                    Thread.currentThread().interrupt();
                }
                // Reports every requested byte as read, so the recorder never gets a short read.
                return size;
            }
        });
        // Every media source reports a 1000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity = Phone.startReady().get();
        display = Phone.startDisplay(activity);
        // One frame is drawn before any test, as the live view would get.
        display.onDrawFrame(null);
    }

    /**
     * The user records for a second, with a frame drawn while recording and one after the stop;
     * then the preview opens.
     */
    private void recordClip() throws Exception {
        View recordButton = activity.findViewById(R.id.imgEdge);
        recordButton.performClick();
        assertTrue(AppModel.instance().isRecordingState());
        assertTrue(AppModel.instance().isRecordingOrMixing());
        // The timer reads 00:10 right after the start, so it counts down from ten seconds.
        assertEquals("00:10", ((TextView) activity.findViewById(R.id.tvTime)).getText().toString());
        display.onDrawFrame(null);
        // A real sleep, not looper time, lets the microphone source deliver over a second of
        // audio, which the wav length check relies on.
        Thread.sleep(1100);
        recordButton.performClick();
        assertFalse(AppModel.instance().isRecordingState());
        display.onDrawFrame(null);
        // The preview counts as open once changeVoice1 is inflated, which waitFor polls for while
        // real time and the looper advance.
        Phone.waitFor(() -> activity.findViewById(R.id.changeVoice1) != null);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Idling the main looper runs the work posted by the click before the next assertion.
        shadowOf(getMainLooper()).idle();
    }

    private void mixerFindsTracks() {
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 720, 1280);
        // Tracks are keyed by data source path, so they must match FileUtils' mp4 path and the aac
        // files beside the voice file.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(FileUtils.getMp4Path()), video, new byte[64]);
        for (String name : new String[]{"record.aac", "record_chg.aac"}) {
            MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
            // record.aac and record_chg.aac sit in the voice file's directory.
            String path = new File(new File(FileUtils.getVoicePath()).getParent(), name).getPath();
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), audio, new byte[64]);
        }
    }

    @Test
    public void recordingGivesAWavOfTheMicrophoneAndAVideoThenThePreview() throws Exception {
        recordClip();

        byte[] wav = Files.readAllBytes(new File(FileUtils.getVoicePath()).toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        // The sample rate sits at byte 24 of the 44-byte header. The data chunk size at byte 40
        // must equal every byte after the header.
        assertEquals(44100, header.getInt(24));
        assertEquals(wav.length - 44, header.getInt(40));
        // More than 44100 bytes is over half a second of 16-bit mono at 44.1 kHz, which the 1.1 s
        // take exceeds.
        assertTrue(wav.length > 44100);
        // Sample 25 starts at byte 44 + 2·25 = 94.
        assertEquals(7999, header.getShort(44 + 2 * 25));
        assertTrue(new File(FileUtils.getMp4Path()).exists());
        // In preview the record bar is invisible, the mask is gone, the loading text is hidden and
        // the voice options are shown.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recordBottom).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imgMask).getVisibility());
        assertFalse(activity.findViewById(R.id.tvLoad).isShown());
        assertTrue(activity.findViewById(R.id.changeVoice1).isShown());
    }

    @Test
    public void recordingEndsByItselfWhenTheTenSecondsAreUp() throws Exception {
        // With no sleep, idle runs the main looper through all delayed work, including the
        // ten-second timer, so the take ends within the call.
        activity.findViewById(R.id.imgEdge).performClick();
        shadowOf(getMainLooper()).idle();

        assertFalse(AppModel.instance().isRecordingState());
        // After the automatic end, the timer reads 00:00 and is hidden, and the mask is visible
        // again.
        assertEquals("00:00", ((TextView) activity.findViewById(R.id.tvTime)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tvTime).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgMask).getVisibility());
    }

    @Test
    public void aTakeStoppedWhilePausedCountsOnlyTheTimeBeforeThePause() throws Exception {
        View recordButton = activity.findViewById(R.id.imgEdge);
        recordButton.performClick();
        display.onDrawFrame(null);
        Thread.sleep(1100);
        // The pause goes to the record manager directly, not through the UI. The second click then
        // stops the take while it is paused.
        AppModel.instance().getRecordManager().pauseRecord();
        Thread.sleep(1000);
        recordButton.performClick();

        assertEquals(2, AppModel.instance().getRecordManager().getDuration());
        // As in recordClip, a frame after the stop and the wait for the preview let the take
        // finish before the test ends.
        display.onDrawFrame(null);
        Phone.waitFor(() -> activity.findViewById(R.id.changeVoice1) != null);
    }

    @Test
    public void voicesPlayChangedAudioAndTheClipEndsWithTheReplayButton() throws Exception {
        recordClip();
        RecordManager records = AppModel.instance().getRecordManager();
        // The voice changer writes one temporary file per mode, and modes 1, 2 and 4 are awaited
        // before comparing.
        Phone.waitFor(() -> new File(records.getTempChangePath(1)).exists() && new File(records.getTempChangePath(2)).exists()
                && new File(records.getTempChangePath(4)).exists());
        byte[] original = Files.readAllBytes(new File(FileUtils.getVoicePath()).toPath());
        for (int mode : new int[]{1, 2, 4}) {
            byte[] changed = Files.readAllBytes(new File(records.getTempChangePath(mode)).toPath());
            // Each changed file keeps the original's length but differs in content, so the change
            // alters samples without resizing.
            assertEquals(original.length, changed.length);
            assertFalse(Arrays.equals(original, changed));
        }

        click(R.id.changeVoice3);
        // Two seconds of looper time exceed the 1000 ms clip the player reports, so playback
        // completes and the replay button shows.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgReplay).getVisibility());
    }

    @Test
    public void saveMixesTheChangedVoiceIntoTheAlbum() throws Exception {
        recordClip();
        mixerFindsTracks();
        // Voice 4 is chosen so the save mixes record_chg.aac, whose non-empty file is checked
        // below.
        click(R.id.changeVoice4);
        click(R.id.tvSave);

        // Polls until the save button reads "Saved", with waitFor letting both real time and the
        // looper advance.
        Phone.waitFor(() -> "Saved".contentEquals(((TextView) activity.findViewById(R.id.tvSave)).getText()));
        String mixPath = AppModel.instance().getCurrentMixPath();
        assertTrue(new File(mixPath).exists());
        assertTrue(new File(new File(FileUtils.getVoicePath()).getParent(), "record_chg.aac").length() > 0);
        // The mix path handed to the media scanner, together with the success toast, shows that
        // the clip reached the album.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(mixPath));
        assertEquals(activity.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWhoseEncoderFailsEndsTheLoadingWithoutSaving() throws Exception {
        recordClip();
        // Every AAC encoder call throws, so the audio encoding inside the save fails.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            throw new IllegalStateException("encoder error");
        }));
        click(R.id.tvSave);

        // The loading view disappearing marks the end of the failed save. The failure toast is
        // shown and the button never reads "Saved".
        Phone.waitFor(() -> !activity.findViewById(R.id.tvLoad).isShown());
        assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        assertFalse("Saved".contentEquals(((TextView) activity.findViewById(R.id.tvSave)).getText()));
    }

    @Test
    public void shareSavesFirstThenSendsTheClipToTheChosenApp() throws Exception {
        recordClip();
        mixerFindsTracks();
        click(R.id.changeVoice2);
        // Share runs the save first, then inflates the panel with the app icons, and waitFor polls
        // for imgWeixin.
        click(R.id.tvShare);
        Phone.waitFor(() -> activity.findViewById(R.id.imgWeixin) != null);
        View panel = activity.findViewById(R.id.layoutFrameShare);
        assertTrue(panel.isShown());
        // The back key closes the panel first; the saved clip is then shared straight away.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
        assertFalse(panel.isShown());
        // A second tap on share reopens the panel at once, because the clip is already saved.
        click(R.id.tvShare);
        assertTrue(panel.isShown());

        click(R.id.imgWeixin);
        Intent share = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        assertEquals("com.tencent.mm", share.getComponent().getPackageName());
        assertEquals(Uri.fromFile(new File(AppModel.instance().getCurrentMixPath())),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(ShadowLog.getLogsForTag("MiStatInterface").stream()
                .anyMatch(log -> log.msg.endsWith("ShareClick_wechat_high")));
    }

    @Test
    public void backReturnsToTheLiveViewReadyForTheNextTake() throws Exception {
        recordClip();
        // Back from the preview restores the record bar and hides the voice options.
        click(R.id.tvBack);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordBottom).getVisibility());
        assertFalse(activity.findViewById(R.id.changeVoice1).isShown());
        // A new take can start straight away.
        activity.findViewById(R.id.imgEdge).performClick();
        assertTrue(AppModel.instance().isRecordingState());
        // The take runs its ten seconds out, so no recording outlives the test.
        shadowOf(getMainLooper()).idle();
        assertFalse(AppModel.instance().isRecordingState());
    }
}
