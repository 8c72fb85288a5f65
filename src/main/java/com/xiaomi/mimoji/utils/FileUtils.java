package com.xiaomi.mimoji.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.xiaomi.mimoji.model.ModelConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * The working folder of the recordings, beside the model folders under ModelConfig.gBaseDir.
     */
    private static String getWorkDir() {
        File dir = new File(ModelConfig.gBaseDir, "work");
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * The video of the avatar, recorded by VideoRecord.
     */
    public static String getMp4Path() {
        return getWorkDir() + "record.mp4";
    }

    /**
     * The recorded voice. RecordManager derives its changed-voice files from the ".wav" ending.
     */
    public static String getVoicePath() {
        return getWorkDir() + "record.wav";
    }

    /**
     * A new file in the camera album for each saved clip.
     */
    public static String getMixPath() {
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        album.mkdirs();
        return new File(album, "AVATAR_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
    }

    /**
     * Copies the asset folder and everything below it into dstDir. True only when the folder
     * exists in the assets and all of it was copied.
     */
    public static boolean copyAssetsToDst(Context context, String assetFolder, String dstDir) {
        try {
            AssetManager assets = context.getAssets();
            String[] names = assets.list(assetFolder);
            if (names == null || names.length == 0) {
                LogUtils.logw(TAG, "no asset folder " + assetFolder);
                return false;
            }
            copyAssetFolder(assets, assetFolder, names, new File(dstDir));
            return true;
        } catch (IOException e) {
            LogUtils.loge(TAG, "copy " + assetFolder + " failed: " + e.getMessage());
            return false;
        }
    }

    private static void copyAssetFolder(AssetManager assets, String folder, String[] names, File dst) throws IOException {
        if (!dst.isDirectory() && !dst.mkdirs()) {
            throw new IOException("cannot create " + dst);
        }
        for (String name : names) {
            String path = folder + "/" + name;
            String[] children = assets.list(path);
            if (children != null && children.length > 0) {
                copyAssetFolder(assets, path, children, new File(dst, name));
            } else {
                InputStream in = assets.open(path);
                OutputStream out = new FileOutputStream(new File(dst, name));
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            }
        }
    }

    public static boolean renameFile(String src, String dst) {
        return new File(src).renameTo(new File(dst));
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static void deleteDirWithFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirWithFile(child);
            }
        }
        file.delete();
    }

    public static boolean isExist(String path) {
        return new File(path).exists();
    }
}
