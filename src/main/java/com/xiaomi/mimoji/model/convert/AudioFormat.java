package com.xiaomi.mimoji.model.convert;

/**
 * The formats AudioConverter writes, each with its file extension and MediaCodec type.
 */
public enum AudioFormat {
    AAC("aac", "audio/mp4a-latm");

    private final String extension;
    private final String mimeType;

    AudioFormat(String extension, String mimeType) {
        this.extension = extension;
        this.mimeType = mimeType;
    }

    public String getExtension() {
        return extension;
    }

    public String getMimeType() {
        return mimeType;
    }
}
