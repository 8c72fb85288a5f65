/*
 * Reads a whole WAV file into memory, walks its RIFF chunks to find the format and PCM data, and
 * feeds that PCM through a MediaCodec AAC encoder. Each encoded frame is written with a 7-byte
 * ADTS header, making a raw .aac stream beside the input. load() sets a static flag shared by
 * every converter. convert() checks that flag and the input file, then reports through
 * IConvertCallback on the calling thread. On any failure during encoding the partial output is
 * deleted before onFailure is called.
 */
package com.xiaomi.mimoji.model.convert;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Converts a 16-bit PCM WAV file with the phone's encoder, writing the result beside it under the
 * same name with the format's extension. load() must have found the encoder first.
 */
public class AudioConverter {
    /**
     * Wait in microseconds for each input or output buffer, so no single dequeue blocks longer
     * than 10 ms.
     */
    private static final long TIMEOUT_US = 10000;
    private static final int BIT_RATE = 128000;
    /**
     * Ordered by ADTS sampling-frequency index: a rate's position in this array is the index
     * written into the header, so 44100 gives 4.
     */
    private static final int[] ADTS_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};

    /**
     * Shared by all instances; it stays false until load() creates and releases an encoder
     * successfully.
     */
    private static boolean sLoaded;

    private File file;
    private AudioFormat format;
    private IConvertCallback callback;

    public interface IConvertCallback {
        void onSuccess(String convertedPath);

        void onFailure(Exception error);
    }

    public interface ILoadCallback {
        void onSuccess();

        void onFailure(Exception error);
    }

    /**
     * Checks once that the phone has an AAC encoder, and tells the callback when one is given.
     */
    public static void load(Context context, ILoadCallback callback) {
        try {
            // Creating and at once releasing an encoder proves that one exists without holding on
            // to it.
            MediaCodec.createEncoderByType(AudioFormat.AAC.getMimeType()).release();
            sLoaded = true;
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (IOException | IllegalArgumentException e) {
            sLoaded = false;
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    public static AudioConverter with(Context context) {
        return new AudioConverter();
    }

    public AudioConverter setFile(File file) {
        this.file = file;
        return this;
    }

    public AudioConverter setFormat(AudioFormat format) {
        this.format = format;
        return this;
    }

    public AudioConverter setCallback(IConvertCallback callback) {
        this.callback = callback;
        return this;
    }

    public void convert() {
        if (!sLoaded) {
            // Reports the failure and returns without touching the file system when load() has not
            // succeeded.
            callback.onFailure(new IllegalStateException("no " + format + " encoder loaded"));
            return;
        }
        if (file == null || !file.canRead()) {
            callback.onFailure(new IOException("cannot read " + file));
            return;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Swaps the last extension for the format's: "rec.wav" gives "rec.aac". A name with no
        // dot, or only a leading dot such as ".wav", keeps its whole name and gains ".aac".
        File converted = new File(file.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + "." + format.getExtension());
        try {
            encode(converted);
            callback.onSuccess(converted.getPath());
        } catch (IOException | RuntimeException e) {
            // Removes any partial output, so a failed run leaves no file under the converted name.
            converted.delete();
            callback.onFailure(e);
        }
    }

    private void encode(File converted) throws IOException {
        // The whole file is held in memory, and its length is cast to int, so the input must be
        // under 2 GiB.
        byte[] wav = new byte[(int) file.length()];
        RandomAccessFile input = new RandomAccessFile(file, "r");
        try {
            input.readFully(wav);
        } finally {
            input.close();
        }
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // The length check comes first so both magic words can be read.
        if (wav.length < 12 || header.getInt(0) != 0x46464952 || header.getInt(8) != 0x45564157) { // RIFF, WAVE
            throw new IOException(file + " is not a WAV file");
        }
        int channels = 0, sampleRate = 0, bits = 0, dataStart = -1, dataSize = 0;
        // Walks the RIFF chunks from byte 12. Each chunk has an 8-byte id/size header and a body
        // padded to even length. In the header PauseResumeAudioRecorder writes, "fmt " sits at 12
        // with size 16, which leads to "data" at 36, so the PCM starts at 44.
        for (int pos = 12; pos + 8 <= wav.length; ) {
            int id = header.getInt(pos);
            int size = header.getInt(pos + 4);
            if (id == 0x20746d66) { // "fmt "
                // Offsets inside "fmt ": audio format at +8, channels at +10, sample rate at +12,
                // bits per sample at +22.
                channels = header.getShort(pos + 10);
                sampleRate = header.getInt(pos + 12);
                bits = header.getShort(pos + 22);
            } else if (id == 0x61746164) { // "data"
                dataStart = pos + 8;
                // Clamped so a data size larger than the bytes actually present never reads past
                // the array.
                dataSize = Math.min(size, wav.length - dataStart);
                break;
            }
            pos += 8 + size + (size & 1);
        }
        // Only 16-bit audio with a data chunk is accepted; the encoder takes the channels and
        // sample rate as read.
        if (bits != 16 || channels <= 0 || dataStart < 0) {
            throw new IOException(file + " is not 16-bit PCM");
        }

        MediaFormat mediaFormat = MediaFormat.createAudioFormat(format.getMimeType(), sampleRate, channels);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        MediaCodec codec = MediaCodec.createEncoderByType(format.getMimeType());
        FileOutputStream output = new FileOutputStream(converted);
        try {
            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Bytes per sample frame: 2 for mono, 4 for stereo.
            int frameBytes = channels * 2;
            int offset = 0;
            boolean inputDone = false;
            boolean outputDone = false;
            // Feeds input and drains output in the same loop until the encoder marks an output
            // buffer with end of stream.
            while (!outputDone) {
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer in = codec.getInputBuffer(inIndex);
                        in.clear();
                        // Rounds the buffer's room down to whole frames so no sample is split:
                        // 8191 bytes of room with stereo input gives 8188.
                        int size = Math.min(in.remaining() / frameBytes * frameBytes, dataSize - offset);
                        in.put(wav, dataStart + offset, size);
                        // Timestamp from the frames already fed: for mono at 44100 Hz, offset
                        // 88200 bytes is 44100 frames, which gives 1,000,000 us.
                        long presentationUs = (long) (offset / frameBytes) * 1000000L / sampleRate;
                        offset += size;
                        // The buffer holding the last bytes carries end of stream. Empty PCM sends
                        // it with the first, zero-length buffer.
                        inputDone = offset >= dataSize;
                        codec.queueInputBuffer(inIndex, 0, size, presentationUs,
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex >= 0) {
                    // Codec-config buffers hold AAC setup data that ADTS frames do not carry, so
                    // they are released without being written.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        ByteBuffer out = codec.getOutputBuffer(outIndex);
                        out.position(info.offset);
                        out.limit(info.offset + info.size);
                        // Each packet is 7 header bytes followed by the encoded frame.
                        byte[] packet = new byte[info.size + 7];
                        writeAdtsHeader(packet, sampleRate, channels);
                        out.get(packet, 7, info.size);
                        output.write(packet);
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    // Checked after release. The flag may arrive on a buffer with no data, which
                    // is skipped above but still ends the loop.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            codec.stop();
        } finally {
            // The codec and the output stream are released even when encoding throws.
            codec.release();
            output.close();
        }
    }

    /**
     * The 7-byte ADTS header (AAC LC, no CRC) in front of each raw AAC frame of the packet.
     */
    private static void writeAdtsHeader(byte[] packet, int sampleRate, int channels) throws IOException {
        // An unlisted rate such as 44000 throws, and convert() turns that into deleting the file
        // and calling onFailure.
        int rateIndex = -1;
        for (int i = 0; i < ADTS_SAMPLE_RATES.length; i++) {
            if (ADTS_SAMPLE_RATES[i] == sampleRate) {
                rateIndex = i;
            }
        }
        if (rateIndex < 0) {
            throw new IOException("no ADTS sample rate index for " + sampleRate);
        }
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        int length = packet.length;
        // 0xFF and 0xF1 give the 12-bit sync word, the MPEG-4 id, layer 0 and protection absent
        // (no CRC).
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF1;
        // The profile is stored minus one (LC, 2, becomes 1), followed by the 4-bit rate index and
        // the top bit of the 3-bit channel configuration. For 44100 Hz mono this byte is 0x50.
        packet[2] = (byte) (((profile - 1) << 6) | (rateIndex << 2) | (channels >> 2));
        // The 13-bit frame length is the whole packet, header included; bytes 3 to 5 carry its
        // bits 12-11, 10-3 and 2-0.
        packet[3] = (byte) (((channels & 3) << 6) | (length >> 11));
        packet[4] = (byte) ((length & 0x7FF) >> 3);
        // The trailing ones set the 11-bit buffer fullness to all ones, and the last two bits of
        // 0xFC mark one raw data block per frame.
        packet[5] = (byte) (((length & 7) << 5) | 0x1F);
        packet[6] = (byte) 0xFC;
    }
}
