/*
 * Stand-in for the game's native engine (libCrosswordBreaktime), which is not rebuilt here.
 * It exports every native method of MainActivityComplete and logs each call with its
 * arguments through android.util.Log, tag "Engine", so that runs and tests can read what the
 * engine was told. It does nothing else.
 */
#include <jni.h>
#include <stdio.h>

#define ENGINE(name) JNICALL Java_com_belletor_crosswordbreaktime_MainActivityComplete_##name

static void engine_log(JNIEnv *env, const char *msg)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "Engine");
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, log, i, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

JNIEXPORT void ENGINE(AppGetStartupOptions)(JNIEnv *env, jobject self, jobjectArray assets, jintArray sizes)
{
    char msg[512];
    jsize n = (*env)->GetArrayLength(env, assets);
    jint *sz = (*env)->GetIntArrayElements(env, sizes, NULL);
    for (jsize k = 0; k < n; k++) {
        jstring name = (jstring) (*env)->GetObjectArrayElement(env, assets, k);
        const char *utf = (*env)->GetStringUTFChars(env, name, NULL);
        snprintf(msg, sizeof msg, "AppGetStartupOptions %s %d", utf, (int) sz[k]);
        (*env)->ReleaseStringUTFChars(env, name, utf);
        (*env)->DeleteLocalRef(env, name);
        engine_log(env, msg);
    }
    (*env)->ReleaseIntArrayElements(env, sizes, sz, JNI_ABORT);
}

JNIEXPORT void ENGINE(AppEvent)(JNIEnv *env, jobject self, jint clsid, jint fnid, jint data)
{
    char msg[64];
    snprintf(msg, sizeof msg, "AppEvent %d %d %d", (int) clsid, (int) fnid, (int) data);
    engine_log(env, msg);
}

JNIEXPORT void ENGINE(ServiceCB)(JNIEnv *env, jobject self, jint clsid, jint fnid, jint status, jint data, jint data2)
{
    char msg[96];
    snprintf(msg, sizeof msg, "ServiceCB %d %d %d %d %d", (int) clsid, (int) fnid, (int) status, (int) data, (int) data2);
    engine_log(env, msg);
}

JNIEXPORT void ENGINE(AppInitialize)(JNIEnv *env, jobject self) { engine_log(env, "AppInitialize"); }
JNIEXPORT void ENGINE(AppUpdateAll)(JNIEnv *env, jobject self) { engine_log(env, "AppUpdateAll"); }
JNIEXPORT void ENGINE(AppRenderAll)(JNIEnv *env, jobject self) { engine_log(env, "AppRenderAll"); }
JNIEXPORT void ENGINE(AppShowSplash)(JNIEnv *env, jobject self) { engine_log(env, "AppShowSplash"); }
JNIEXPORT void ENGINE(CreateOpenGL)(JNIEnv *env, jobject self) { engine_log(env, "CreateOpenGL"); }
JNIEXPORT void ENGINE(DestroyOpenGL)(JNIEnv *env, jobject self) { engine_log(env, "DestroyOpenGL"); }
