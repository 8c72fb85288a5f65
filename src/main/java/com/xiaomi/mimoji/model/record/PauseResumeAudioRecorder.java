/*
 * Captures mono 16-bit 44.1 kHz microphone audio into memory on a background thread and writes it
 * as a WAV file once stopped. The pause, resume and stop calls only set volatile flags that the
 * capture loop reads. startRecording takes a copy of the target path, so a later setAudioFile
 * affects only the next recording. While paused, the loop keeps reading from the microphone but
 * drops what it reads, so paused time does not appear in the file.
 */
package com.xiaomi.mimoji.model.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.xiaomi.mimoji.event.Events;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.greenrobot.eventbus.EventBus;

/**
 * Records the microphone as mono 16-bit PCM on a thread of its own, leaving out the time it is
 * paused. stopRecording() ends the capture; the thread then writes the WAV file and posts
 * ConvertWavFinished.
 */
public class PauseResumeAudioRecorder {
    private static final String TAG = "AudioRecorder";
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_COUNT = 1;
    private static final int BYTES_PER_SAMPLE = 2;
    private static final int READ_SIZE = 4096;

    private String audioFile;
    private volatile boolean recording;
    private volatile boolean paused;

    public void setAudioFile(String wavPath) {
        audioFile = wavPath;
    }

    public void startRecording() {
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, READ_SIZE) * 2);
        recording = true;
        paused = false;
        // Copied so the running capture keeps its path even if setAudioFile is called again.
        final String wavPath = audioFile;
        new Thread(new Runnable() {
            @Override
            public void run() {
                capture(record, wavPath);
            }
        }, TAG).start();
    }

    public void pauseRecording() {
        paused = true;
    }

    public void resumeRecording() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public void stopRecording() {
        recording = false;
    }

    private void capture(AudioRecord record, String wavPath) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        byte[] buffer = new byte[READ_SIZE];
        record.startRecording();
        // Runs until stopRecording. Reads continue while paused, so the microphone keeps being
        // drained and that time is discarded.
        while (recording) {
            int count = record.read(buffer, 0, buffer.length);
            if (count > 0 && !paused) {
                // The whole recording stays in memory, at 88,200 bytes per second of unpaused
                // audio.
                pcm.write(buffer, 0, count);
            }
        }
        record.stop();
        record.release();
        try {
            // ConvertWavFinished is posted only after a successful write; a write failure is only
            // logged.
            writeWav(wavPath, pcm.toByteArray());
            EventBus.getDefault().post(new Events.ConvertWavFinished());
        } catch (IOException e) {
            Log.e(TAG, "write " + wavPath + " failed", e);
        }
    }

    private static void writeWav(String path, byte[] pcm) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the PCM.
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) CHANNEL_COUNT);
        // Byte rate 44100 * 1 * 2 = 88200, block align 2 and 16 bits per sample, the layout
        // AudioConverter accepts.
        header.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * CHANNEL_COUNT * BYTES_PER_SAMPLE);
        header.putShort((short) (CHANNEL_COUNT * BYTES_PER_SAMPLE)).putShort((short) (BYTES_PER_SAMPLE * 8));
        header.put("data".getBytes()).putInt(pcm.length);
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(header.array());
            out.write(pcm);
        } finally {
            out.close();
        }
    }
}
