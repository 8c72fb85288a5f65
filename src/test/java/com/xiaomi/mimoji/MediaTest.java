/*
 * Robolectric tests of the failure paths that recording and saving rest on: AudioConverter on
 * unusable input, VideoAudioMixer with missing inputs, and the asset copy with an unknown folder.
 * Only the mixer test registers this instance on the default EventBus. It collects MixFinished and
 * SaveFailed events into one list, so their count and kind can be asserted.
 */
package com.xiaomi.mimoji;

import android.content.Context;

import com.xiaomi.mimoji.event.Events;
import com.xiaomi.mimoji.model.convert.AudioConverter;
import com.xiaomi.mimoji.model.convert.AudioFormat;
import com.xiaomi.mimoji.model.videoplayer.VideoAudioMixer;
import com.xiaomi.mimoji.utils.FileUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The error paths that recording and saving rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both subscriber methods add to this one list, so its size counts events of either type.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onMixFinished(Events.MixFinished event) {
        events.add(event);
    }

    @Subscribe
    public void onSaveFailed(Events.SaveFailed event) {
        events.add(event);
    }

    @Test
    public void converterFailsOnAMissingFileAndOnOneThatIsNoWav() throws Exception {
        // The converter is loaded once before any with(...) builder is used.
        AudioConverter.load(context, null);
        final List<Exception> failures = new ArrayList<>();
        AudioConverter.IConvertCallback callback = new AudioConverter.IConvertCallback() {
            @Override
            public void onSuccess(String convertedPath) {
                // Any success fails the test, with the converted path as the failure message.
                fail(convertedPath);
            }

            @Override
            public void onFailure(Exception error) {
                failures.add(error);
            }
        };
        File notWav = folder.newFile("voice.wav");
        Files.write(notWav.toPath(), "no riff here".getBytes());

        // The first file is missing and the second has text instead of a RIFF header. Both must
        // reach onFailure, and no voice.aac output may be left beside the bad input.
        for (File file : new File[]{new File(folder.getRoot(), "missing.wav"), notWav}) {
            AudioConverter.with(context).setFile(file).setFormat(AudioFormat.AAC).setCallback(callback).convert();
        }
        assertEquals(2, failures.size());
        assertFalse(new File(folder.getRoot(), "voice.aac").exists());
    }

    @Test
    public void mixerWithAMissingInputPostsOnlySaveFailed() throws Exception {
        EventBus.getDefault().register(this);
        File out = new File(folder.getRoot(), "mix.mp4");

        // Neither input exists. run() executes on the calling thread, then the looper is idled so
        // main-thread posts arrive before the events are counted.
        VideoAudioMixer.createMixer(new File(folder.getRoot(), "none.mp4").getPath(),
                new File(folder.getRoot(), "none.aac").getPath(), out.getPath()).run();
        shadowOf(getMainLooper()).idle();
        // Exactly one event, and it is a SaveFailed, so no MixFinished is posted alongside the
        // failure.
        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof Events.SaveFailed);
        // Unregistering keeps this instance off the shared default bus for later tests.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void modelCopyFailsWithoutItsAssetFolder() {
        File dst = new File(folder.getRoot(), "unknown");

        // "unknown" is expected to have no asset folder: the copy returns false and the
        // destination is never created.
        assertFalse(FileUtils.copyAssetsToDst(context, "unknown", dst.getPath()));
        assertFalse(dst.exists());
    }
}
