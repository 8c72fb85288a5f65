package com.sensetime.avatar;

import android.content.Context;
import android.content.res.AssetManager;

public class STAvatarUtils {
    public static final int ST_PIX_FMT_GRAY8 = 0;  ///< Y    1        8bpp ( 1 Cr & Cb sample per 8x8 Y samples)
    public static final int ST_PIX_FMT_YUV420P = 1;  ///< YYYYYYYY UU VV    1.5bpp
    public static final int ST_PIX_FMT_NV12 = 2;  ///< YYYYYYYY UVUV     1.5bpp
    public static final int ST_PIX_FMT_NV21 = 3;  ///< YYYYYYYY VUVU     1.5bpp
    public static final int ST_PIX_FMT_BGRA8888 = 4;  ///< BGRA     8:8:8:8 32bpp, BGRABGRA...
    public static final int ST_PIX_FMT_BGR888 = 5;  ///< BGR      8:8:8 24bpp, BGRBGR...
    public static final int ST_PIX_FMT_RGBA8888 = 6;// android glReadPixels

    public static final int ST_CLOCKWISE_ROTATE_0 = 0;
    public static final int ST_CLOCKWISE_ROTATE_90 = 1;
    public static final int ST_CLOCKWISE_ROTATE_180 = 2;
    public static final int ST_CLOCKWISE_ROTATE_270 = 3;

    public enum FACE_EXPRESSION{
        ST_FACE3D_EYE_RIGHT_CLOSE,               ///< 闭右眼

        ST_FACE3D_EYE_RIGHT_DOWN,                ///< 向下看右眼
        ST_FACE3D_EYE_RIGHT_INWARD,              ///< 向里看右眼
        ST_FACE3D_EYE_RIGHT_OUTWARD,             ///< 向外看右眼
        ST_FACE3D_EYE_RIGHT_UP,                  ///< 向上看右眼
        ST_FACE3D_EYE_RIGHT_NARROW,              ///< 右侧脸颊向上拉，眯右眼
        ST_FACE3D_EYE_RIGHT_WIDE,                ///< 睁大右眼

        ST_FACE3D_EYE_LEFT_CLOSE,                ///< 闭左眼
        ST_FACE3D_EYE_LEFT_DOWN,                 ///< 向下看左眼
        ST_FACE3D_EYE_LEFT_INWARD,               ///< 向里看左眼
        ST_FACE3D_EYE_LEFT_OUTWARD,              ///< 向外看左眼
        ST_FACE3D_EYE_LEFT_UP,                   ///< 向上看左眼
        ST_FACE3D_EYE_LEFT_NARROW,               ///< 左侧脸颊向上拉，眯左眼
        ST_FACE3D_EYE_LEFT_WIDE,                 ///< 睁大左眼

        ST_FACE3D_JAW_FORWARD,                   ///< 下巴向前
        ST_FACE3D_JAW_RIGHT,                     ///< 下巴向右
        ST_FACE3D_JAW_LEFT,                      ///< 下巴向左
        ST_FACE3D_JAW_OPEN,                      ///< 下巴张开
        ST_FACE3D_MOUTH_CLOSE,                   ///< 嘴巴闭合
        ST_FACE3D_MOUTH_ROUND,                   ///< 噘嘴
        ST_FACE3D_MOUTH_PUCKER,                  ///< 撅嘴
        ST_FACE3D_MOUTH_BOTH_LIP_RIGHT,          ///< 双唇向右
        ST_FACE3D_MOUTH_BOTH_LIP_LEFT,           ///< 双唇向左
        ST_FACE3D_MOUTH_RIGHT_CORNER_UP,         ///< 嘴角向上微笑右边
        ST_FACE3D_MOUTH_LEFT_CORNER_UP,          ///< 嘴角向上微笑左边
        ST_FACE3D_MOUTH_RIGHT_CORNER_DOWN,       ///< 嘴角向下皱右边
        ST_FACE3D_MOUTH_LEFT_CORNER_DOWN,        ///< 嘴角向下皱左边
        ST_FACE3D_MOUTH_RIGHT_CORNER_BACKWARD,   ///< 嘴角向里收右边
        ST_FACE3D_MOUTH_LEFT_CORNER_BACKWARD,    ///< 嘴角向里收左边
        ST_FACE3D_MOUTH_RIGHT_CORNER_OUTWARD,    ///< 嘴角向外右边
        ST_FACE3D_MOUTH_LEFT_CORNER_OUTWARD,     ///< 嘴角向外左边
        ST_FACE3D_MOUTH_LOWER_LIP_INWARD,        ///< 下嘴唇向里收
        ST_FACE3D_MOUTH_UPPER_LIP_INWARD,        ///< 上嘴唇向里收
        ST_FACE3D_MOUTH_LOWER_LIP_OUTWARD,       ///< 下嘴唇向外
        ST_FACE3D_MOUTH_UPPER_LIP_OUTWARD,       ///< 上嘴唇向外

        ST_FACE3D_MOUTH_LOWER_LIP_RIGHT_UP,      ///< 下嘴唇右端向上收
        ST_FACE3D_MOUTH_LOWER_LIP_LEFT_UP,       ///< 下嘴唇左端向上收
        ST_FACE3D_MOUTH_LOWER_LIP_RIGHT_DOWN,    ///< 下嘴唇右端向下，用于张大嘴
        ST_FACE3D_MOUTH_LOWER_LIP_LEFT_DOWN,     ///< 下嘴唇左端向下，用于张大嘴
        ST_FACE3D_MOUTH_UPPER_LIP_RIGHT_UP,      ///< 上嘴唇右端向上
        ST_FACE3D_MOUTH_UPPER_LIP_LEFT_UP,       ///< 上嘴唇左端向上
        ST_FACE3D_MOUTH_LIP_PART,                ///< 双唇微张

        ST_FACE3D_EYEBROW_RIGHT_OUTER_DOWN,      ///< 向下皱右眉
        ST_FACE3D_EYEBROW_LEFT_OUTER_DOWN,       ///< 向下皱左眉
        ST_FACE3D_EYEBROW_BOTH_INNER_UP,         ///< 向上挑双眉内侧
        ST_FACE3D_EYEBROW_RIGHT_OUTER_UP,        ///< 向上挑右眉外侧
        ST_FACE3D_EYEBROW_LEFT_OUTER_UP,         ///< 向上挑左眉外侧

        ST_FACE3D_CHEEK_BOTH_OUTWARD,            ///< 鼓腮帮子
        ST_FACE3D_CHEEK_RIGHT_UP,                ///< 右侧脸颊向上拉
        ST_FACE3D_CHEEK_LEFT_UP,                 ///< 左侧脸颊向上拉

        ST_FACE3D_NOSE_RIGHT_UP,                 ///< 右侧鼻头向上拉
        ST_FACE3D_NOSE_LEFT_UP,                  ///< 左侧鼻头向上拉

        ST_FACE3D_NOSE_BOTH_WIDE,                ///< 撑大鼻孔


        ST_FACE3D_EXPRESSION_NUM
    }


    /**
     * @param assetManger   Android系统提供的assertManager
     * @param licensePath   资源文件夹中License的相对路径
     * @param ctx           上下文
     * @param fileDir       内部存储中创建License文件的存储路径
     * @param activationKey  激活码
     */
    public static native int stCheckLicense(AssetManager assetManger, String licensePath, Context ctx, String fileDir,String activationKey);



    /**
     * 创建分段模型对象
     * @param objectPath    对象目录(e.g: /sdcard/xxx)
     * @param objectName    对象名称(e.g: xxx.object)
     * @param fileNames     每个分段模型相对于objectPath的路径(e.g: {"xxx.b", "xxx.s", "xxx.a"})
     * @param materialNames 相应分段模型的材质名称(e.g: {"wolf", "teeth", "body"})
     * @param affineMatrix  4x4形变矩阵
     * @param materialScale 材质缩放比例
     * @param facePath      脸贴图路径
     * @param exps          相应形变动画名称(e.g: {"wolf.exp", "body.exp"})
     * @param useEyeTexture 控制眼球材质标志位
     * @param mode          控制眼球材质的参数
     * @param focal_length 镜头焦距
     */
    public static native void stCreateAvatarObject(String objectPath, String objectName,
                                                   String objectID, String[] fileNames, String[] materialNames,
                                                   float[] affineMatrix, float materialScale, String facePath, String[] exps,
                                                   boolean useEyeTexture, int mode, float focal_length);

    /**
     * 创建额外的resource
     */
    public static native void stCreateExtraObject(String resourcePath, String fileType, String[] fileName);

    /**
     * 创建人脸追踪的对象
     */
    public static native int stCreateTrackerHandler(String[] modelPath);

    /**
     * 删除
     */
    public static native void stDeleteAvatarObject();

    /**
     * 删除人脸追踪SDK的资源
     */
    public static native void stDestroyResourse();

    /**
     * 相机打开的宽高发生改变时调用
     */
    public static native void stSurfaceChangedNative(int width,int height);

    /**
     * openGL画avatar
     */
    public static native int stDrawFrameNative(int textureId, int width, int height, int orientation, int[] detectedFaces, int imageFormat, boolean isFrontCamera);
    /**
     *
     * @param imageData 图片数据
     * @param imageFormat 图片格式
     * @param rotation 图片旋转角度
     * @param imageHeight 图片的高
     * @param imageWidth 图片的宽
     * @param front 是否是前置摄像头
     * @return i32DetectedFace: TRUE 获取人脸
     */
    public static native int stDetectFace(byte[] imageData, int imageFormat, int rotation, int imageHeight, int imageWidth, boolean front);

    /**
     * 设置 avatar灯光
     * @param index 灯光编号
     * @param color 颜色彩值 RGBA
     */
    public static native void stSetLight(int index,float color[],float lightDirection[],float lightPosition[]);

    /**
     *
     * 设置环境light
     */
    public static native void  stSetEnvironmentLight(float MdAmbientColor[]);

    public static native void stRotateCamera(int rotate);

    public static native void stSetEyeTextureMode(int mode);

    public static native void stSetEyeRotate(float rotate[]);

    public static native void stSetCameraFov(float fov);

    public static native void stSetFollowMode(int mode);

    public static native void stTransformAvatar(float matrix[]);

    public static native void stGetFaceExpressionsNative(float exp_coeffs[]);
}
