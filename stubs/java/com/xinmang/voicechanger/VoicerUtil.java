/*
 * Stand-in for the outside voice-changer library (com.xinmang.voicechanger), which can't be had
 * here. A small working voice changer on 16-bit PCM WAV files: mode 1 raises the voice, mode 2
 * lowers it, mode 4 makes it robotic; any other mode copies it. The output keeps the input's
 * format and length, cut to at most the given number of seconds.
 */
package com.xinmang.voicechanger;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VoicerUtil {
    private static final String TAG = "VoicerUtil";
    private static final double HIGHER = 1.5;
    private static final double LOWER = 0.7;
    private static final double ROBOT_HZ = 50;

    public static void save(String srcWav, int mode, String dstWav, int durationSeconds) {
        try {
            byte[] wav = readAll(srcWav);
            ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            if (buffer.getInt(0) != 0x46464952 || buffer.getInt(8) != 0x45564157) { // "RIFF", "WAVE"
                throw new IOException("not a WAV file");
            }
            int channels = 0, sampleRate = 0, bits = 0, dataStart = -1, dataSize = 0;
            for (int pos = 12; pos + 8 <= wav.length; ) {
                int id = buffer.getInt(pos);
                int size = buffer.getInt(pos + 4);
                if (id == 0x20746d66) { // "fmt "
                    channels = buffer.getShort(pos + 10);
                    sampleRate = buffer.getInt(pos + 12);
                    bits = buffer.getShort(pos + 22);
                } else if (id == 0x61746164) { // "data"
                    dataStart = pos + 8;
                    dataSize = Math.min(size, wav.length - dataStart);
                    break;
                }
                pos += 8 + size + (size & 1);
            }
            if (bits != 16 || channels <= 0 || dataStart < 0) {
                throw new IOException("only 16-bit PCM WAV is supported");
            }
            int frames = Math.min(dataSize / 2 / channels, Math.max(durationSeconds, 0) * sampleRate);
            short[] in = new short[frames * channels];
            buffer.position(dataStart);
            buffer.asShortBuffer().get(in);

            short[] out;
            if (mode == 1) {
                out = shiftPitch(in, channels, sampleRate, HIGHER);
            } else if (mode == 2) {
                out = shiftPitch(in, channels, sampleRate, LOWER);
            } else if (mode == 4) {
                out = robot(in, channels, sampleRate);
            } else {
                out = in;
            }
            write(dstWav, wav, dataStart, out);
        } catch (IOException e) {
            Log.e(TAG, "voice change of " + srcWav + " failed: " + e.getMessage());
        }
    }

    /**
     * Pitch shift that keeps the length: two read heads move through a short delay line at the
     * given speed, each faded in and out so that their jumps back are not heard.
     */
    private static short[] shiftPitch(short[] in, int channels, int sampleRate, double ratio) {
        int frames = in.length / channels;
        double window = sampleRate / 20.0;
        short[] out = new short[in.length];
        for (int c = 0; c < channels; c++) {
            double delay = 0;
            for (int i = 0; i < frames; i++) {
                double sum = 0;
                for (int head = 0; head < 2; head++) {
                    double d = (delay + head * window / 2) % window;
                    double gain = 1 - Math.abs(2 * d / window - 1);
                    sum += gain * sampleAt(in, channels, c, i - d);
                }
                out[i * channels + c] = clip(sum);
                delay = (delay + 1 - ratio) % window;
                if (delay < 0) {
                    delay += window;
                }
            }
        }
        return out;
    }

    private static short[] robot(short[] in, int channels, int sampleRate) {
        short[] out = new short[in.length];
        for (int i = 0; i < in.length; i++) {
            double t = (double) (i / channels) / sampleRate;
            out[i] = clip(in[i] * Math.sin(2 * Math.PI * ROBOT_HZ * t));
        }
        return out;
    }

    private static double sampleAt(short[] in, int channels, int channel, double frame) {
        if (frame < 0) {
            return 0;
        }
        int index = (int) frame;
        double fraction = frame - index;
        double a = in[index * channels + channel];
        double b = index + 1 < in.length / channels ? in[(index + 1) * channels + channel] : a;
        return a + (b - a) * fraction;
    }

    private static short clip(double value) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
    }

    private static byte[] readAll(String path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            byte[] data = new byte[(int) file.length()];
            file.readFully(data);
            return data;
        } finally {
            file.close();
        }
    }

    /**
     * Writes the source's header chunks with the sizes set for the new samples.
     */
    private static void write(String path, byte[] source, int dataStart, short[] samples) throws IOException {
        ByteBuffer wav = ByteBuffer.allocate(dataStart + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put(source, 0, dataStart);
        wav.putInt(4, wav.capacity() - 8);
        wav.putInt(dataStart - 4, samples.length * 2);
        for (short sample : samples) {
            wav.putShort(sample);
        }
        FileOutputStream out = new FileOutputStream(new File(path));
        try {
            out.write(wav.array());
        } finally {
            out.close();
        }
    }
}
