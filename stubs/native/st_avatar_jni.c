/*
 * Stand-in for the avatar SDK's JNI library (libst_avatar_jni.so), which can't be had here: the
 * native methods of com.sensetime.avatar.STAvatarUtils that the app calls, handed on to the
 * stand-in core library (st_avatar.h). The licence check always refuses.
 */
#include <jni.h>
#include "st_avatar.h"

#define JNI_NAME(name) Java_com_sensetime_avatar_STAvatarUtils_##name

JNIEXPORT jint JNICALL JNI_NAME(stCheckLicense)(JNIEnv *env, jclass clazz, jobject assetManager,
        jstring licensePath, jobject context, jstring fileDir, jstring activationKey) {
    return st_check_license();
}

JNIEXPORT jint JNICALL JNI_NAME(stCreateTrackerHandler)(JNIEnv *env, jclass clazz, jobjectArray modelPath) {
    return modelPath != NULL && (*env)->GetArrayLength(env, modelPath) > 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL JNI_NAME(stDetectFace)(JNIEnv *env, jclass clazz, jbyteArray imageData,
        jint imageFormat, jint rotation, jint imageHeight, jint imageWidth, jboolean front) {
    jbyte *data;
    jint result;
    if (imageData == NULL) {
        return 0;
    }
    data = (*env)->GetByteArrayElements(env, imageData, NULL);
    result = st_detect_face((const unsigned char *) data, (*env)->GetArrayLength(env, imageData),
            imageWidth, imageHeight);
    (*env)->ReleaseByteArrayElements(env, imageData, data, JNI_ABORT);
    return result;
}

JNIEXPORT void JNICALL JNI_NAME(stCreateAvatarObject)(JNIEnv *env, jclass clazz, jstring objectPath,
        jstring objectName, jstring objectID, jobjectArray fileNames, jobjectArray materialNames,
        jfloatArray affineMatrix, jfloat materialScale, jstring facePath, jobjectArray exps,
        jboolean useEyeTexture, jint mode, jfloat focalLength) {
    const char *path = (*env)->GetStringUTFChars(env, objectPath, NULL);
    const char *name = (*env)->GetStringUTFChars(env, objectName, NULL);
    st_set_avatar(path, name);
    (*env)->ReleaseStringUTFChars(env, objectName, name);
    (*env)->ReleaseStringUTFChars(env, objectPath, path);
}

JNIEXPORT void JNICALL JNI_NAME(stCreateExtraObject)(JNIEnv *env, jclass clazz, jstring resourcePath,
        jstring fileType, jobjectArray fileName) {
}

JNIEXPORT void JNICALL JNI_NAME(stDeleteAvatarObject)(JNIEnv *env, jclass clazz) {
    st_set_avatar("", "");
}

JNIEXPORT void JNICALL JNI_NAME(stSurfaceChangedNative)(JNIEnv *env, jclass clazz, jint width, jint height) {
    st_set_surface_size(width, height);
}

JNIEXPORT jint JNICALL JNI_NAME(stDrawFrameNative)(JNIEnv *env, jclass clazz, jint textureId, jint width,
        jint height, jint orientation, jintArray detectedFaces, jint imageFormat, jboolean isFrontCamera) {
    return st_draw_frame(width, height);
}

JNIEXPORT void JNICALL JNI_NAME(stSetLight)(JNIEnv *env, jclass clazz, jint index, jfloatArray color,
        jfloatArray lightDirection, jfloatArray lightPosition) {
}

JNIEXPORT void JNICALL JNI_NAME(stSetEnvironmentLight)(JNIEnv *env, jclass clazz, jfloatArray ambientColor) {
}
