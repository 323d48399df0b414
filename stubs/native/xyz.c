/* Stand-in for libXyz (the native library behind Xyz): it holds no key, each getter returns an empty string. */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_lorrovia_sdk_android_Xyz_getDC(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_lorrovia_sdk_android_Xyz_getAlgo(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_lorrovia_sdk_android_Xyz_getPadding(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_lorrovia_sdk_android_Xyz_getAS(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "");
}
