/*
 * Stand-in for the maker's native library zqzn_faceu_auth (System.loadLibrary(Constant.getLibName())):
 * the JNI natives of ApiServiceAsyncTask and InternationApiServiceAsyncTask. The maker's hidden keys
 * are not provided: getAppKey/getSecretKey return NULL. Built by gcc during the Maven build.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_belleria_faceu_sdk_common_api_ApiServiceAsyncTask_getAppKey(JNIEnv *env, jclass cls) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_belleria_faceu_sdk_common_api_ApiServiceAsyncTask_getSecretKey(JNIEnv *env, jclass cls) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_belleria_faceu_sdk_common_internation_api_InternationApiServiceAsyncTask_getAppKey(JNIEnv *env, jclass cls) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_belleria_faceu_sdk_common_internation_api_InternationApiServiceAsyncTask_getSecretKey(JNIEnv *env, jclass cls) { return NULL; }
