/*
 * Holds shared static path constants for the license file, the core and face-tracking models, and
 * a storage root.
 */
package com.sensetime.avatar;

public class STAvatarHelper {
    public static final String TAG = STAvatarHelper.class.getSimpleName();

    /**
     * 替换成自己的license
     */
    public static final String LICENSE_NAME = "models/SENSEMOJI_for_xiaomi_Testing.lic";


    public static final String AVATAR_CORE_MODEL = "models/core.model";


    /**
     * face tracker model
     */
    public static final String FACE_DETECT_MODEL_PATH = "models/M_Avatar_Lite_1.3.0_Unlimited.model.model";

    /**
     * Absolute storage root, ending in a slash so relative names can be appended.
     */
    public static final String headerFile = "/storage/emulated/0/";
}
